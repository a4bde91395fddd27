// Stand-in for the host's WebView provider, which Robolectric lacks: a Robolectric shadow of
// WebChromeClient.FileChooserParams whose parseResult does the provider's work, the picked Uri of a
// RESULT_OK intent, else null.
package com.elralia.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
     companion object {
          @JvmStatic
          @Implementation
          fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
               val uri = data?.data
               return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
          }
     }
}
