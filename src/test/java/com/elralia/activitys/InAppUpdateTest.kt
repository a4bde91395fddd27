/*
 * Tests how MainActivity drives in-app updates, with the update manager put in through
 * ShadowAppUpdateManagerFactory. The library's FakeAppUpdateManager shows whether the immediate
 * flow appears. A Mockito mock answering one AppUpdateInfo shows which manager calls follow from
 * an availability and install status. Each test sets the factory's manager before building the
 * activity, and the @After hook clears it, so later tests get the fake that offers no update.
 */
package com.elralia.activitys

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.elralia.stubs.ShadowAppUpdateManagerFactory
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.argThat
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
     /**
      * JUnit makes a fresh instance per test, so these mocks and their stubbing never carry over
      * between tests.
      */
     private val info = mock(AppUpdateInfo::class.java)
     private val manager = mock(AppUpdateManager::class.java)

     @After
     fun noUpdateServiceAfter() {
          ShadowAppUpdateManagerFactory.manager = null
     }

     private fun start(manager: AppUpdateManager): ActivityController<MainActivity> {
          ShadowAppUpdateManagerFactory.manager = manager
          // setup() moves the activity through create, start, postCreate, resume and visible, and
          // idling the main looper then runs listeners posted meanwhile, so every check has
          // happened before a test verifies.
          val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
          shadowOf(Looper.getMainLooper()).idle()
          return controller
     }

     private fun startWith(availability: Int, status: Int): ActivityController<MainActivity> {
          `when`(info.updateAvailability()).thenReturn(availability)
          `when`(info.installStatus()).thenReturn(status)
          // Tasks.forResult gives an already complete task, so the activity receives info with no
          // background work.
          `when`(manager.appUpdateInfo).thenReturn(Tasks.forResult(info))
          return start(manager)
     }

     private fun fake(updateAvailable: Boolean) = FakeAppUpdateManager(RuntimeEnvironment.getApplication()).apply {
          // 2 is passed as the available version code; without this call the fake reports no
          // update.
          if (updateAvailable) setUpdateAvailable(2, AppUpdateType.IMMEDIATE)
     }

     @Test
     fun anAvailableImmediateUpdateStartsTheImmediateFlow() {
          val store = fake(updateAvailable = true)
          start(store)
          assertTrue(store.isImmediateFlowVisible)
     }

     @Test
     fun noAvailableUpdateStartsNoFlow() {
          val store = fake(updateAvailable = false)
          start(store)
          assertFalse(store.isImmediateFlowVisible)
     }

     @Test
     fun resumeRestartsAnImmediateUpdateInProgress() {
          // An in-progress update with a PENDING status is expected to restart the flow; argThat
          // checks that the options passed carry the IMMEDIATE type.
          startWith(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, InstallStatus.PENDING)
          verify(manager).startUpdateFlowForResult(
               any(), any<ActivityResultLauncher<IntentSenderRequest>>(), argThat { it.appUpdateType() == AppUpdateType.IMMEDIATE }
          )
     }

     @Test
     fun resumeCompletesADownloadedUpdate() {
          // A DOWNLOADED status is expected to complete the update and remove the listener, even
          // though availability reports no update.
          startWith(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.DOWNLOADED)
          verify(manager).completeUpdate()
          verify(manager).unregisterListener(any())
     }

     @Test
     fun resumeChecksAgainAfterACancelledInstall() {
          val controller = startWith(UpdateAvailability.UPDATE_NOT_AVAILABLE, InstallStatus.CANCELED)
          // Once at start and once more after the install that did not finish; the first
          // registration is removed before the second, and the last one at destroy.
          verify(manager, times(2)).registerListener(any())
          verify(manager).unregisterListener(any())
          // Runs the rest of the lifecycle so the removal at destroy can be counted.
          controller.pause().stop().destroy()
          verify(manager, times(2)).unregisterListener(any())
     }

     @Test
     fun resultOkFromTheUpdateFlowCompletesTheUpdate() {
          // The answer acts as the manager would by launching an IntentSenderRequest through the
          // launcher it got as argument 1, so Robolectric records the request on the activity.
          `when`(manager.startUpdateFlowForResult(any(), any<ActivityResultLauncher<IntentSenderRequest>>(), any())).thenAnswer {
               // Any immutable PendingIntent serves here; only the request code recorded for it is
               // used later.
               val flow = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
               it.getArgument<ActivityResultLauncher<IntentSenderRequest>>(1).launch(IntentSenderRequest.Builder(flow).build())
               // Reports that the flow started.
               true
          }
          val activity = startWith(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, InstallStatus.PENDING).get()
          // Nothing completes before the flow's result arrives.
          verify(manager, times(0)).completeUpdate()
          // Delivers RESULT_OK under the request code the launcher used, which the result registry
          // routes back to the activity's callback.
          shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)
          verify(manager).completeUpdate()
     }
}
