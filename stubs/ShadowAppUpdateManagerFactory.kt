// Stand-in for the Play Store's in-app update service, which these machines lack: a Robolectric
// shadow of AppUpdateManagerFactory whose create hands on to the library's own FakeAppUpdateManager,
// which answers that no update is available. Only test code sets `manager`, to offer an update.
package com.elralia.stubs

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(AppUpdateManagerFactory::class)
class ShadowAppUpdateManagerFactory {
     companion object {
          var manager: AppUpdateManager? = null

          /**
           * Unlike the library factory's Play Store manager, this returns manager or a
           * FakeAppUpdateManager.
           */
          @JvmStatic
          @Implementation
          fun create(context: Context): AppUpdateManager = manager ?: FakeAppUpdateManager(context)
     }
}
