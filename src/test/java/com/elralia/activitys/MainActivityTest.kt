/*
 * Tests MainActivity's WebView screen under Robolectric. Each test gets a freshly set-up activity,
 * its WebView and the WebChromeClient the activity installed, then calls that client, the swipe
 * listener, back presses, file chooser results, resource loads and permission results directly and
 * checks the intents, dialogs and WebView calls recorded. File chooser answers are gathered in
 * answers, so a test can count how often and with what the page was called back. Idling the main
 * looper lets posted result and click handlers run before assertions.
 */
package com.elralia.activitys

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebSettings
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
     /**
      * Built per test instance; several tests read the loaded page, the progress dialog and the
      * permission request without causing them, so these come from setup().
      */
     private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
     private val webView = activity.binding.webview
     /**
      * The !! fails every test at construction if the activity installed no chrome client.
      */
     private val chromeClient = webView.webChromeClient!!

     @Test
     fun opensThePortalWithItsSettingsAndShowsProgress() {
          assertEquals("https://www.webportal.example/", shadowOf(webView).lastLoadedUrl)
          assertTrue(webView.settings.javaScriptEnabled)
          assertTrue(webView.settings.domStorageEnabled)
          assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
          assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
          assertTrue(chromeClient is MainActivity.MyWebChromeClient)
          assertEquals("MyWebViewClient", webView.webViewClient.javaClass.simpleName)
          assertTrue(ShadowDialog.getLatestDialog().isShowing)
     }

     @Test
     fun progressDialogIsDismissedOnlyAt100() {
          // Both calls go straight to the client, with no page actually loading.
          chromeClient.onProgressChanged(webView, 99)
          assertTrue(ShadowDialog.getLatestDialog().isShowing)
          chromeClient.onProgressChanged(webView, 100)
          assertFalse(ShadowDialog.getLatestDialog().isShowing)
     }

     @Test
     fun pullToRefreshReloadsAndClearsTheSpinner() {
          val swipe = activity.binding.swipeRefreshLayout
          // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
          // mListener field to fire onRefresh as a pull would.
          val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
          field.isAccessible = true
          // Set first so the assertion below proves the handler turned it off.
          swipe.isRefreshing = true
          (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
          assertEquals(1, shadowOf(webView).reloadInvocations)
          assertFalse(swipe.isRefreshing)
     }

     @Test
     fun backWalksHistoryThenFinishes() {
          shadowOf(webView).setCanGoBack(true)
          // While canGoBack is true a press goes back one page; once it is false the press
          // finishes the activity.
          activity.onBackPressed()
          assertEquals(1, shadowOf(webView).goBackInvocations)
          assertFalse(activity.isFinishing)
          shadowOf(webView).setCanGoBack(false)
          activity.onBackPressed()
          assertTrue(activity.isFinishing)
     }

     /**
      * Filled in call order by the callbacks from showFileChooser; a null entry is an answer of
      * null.
      */
     private val answers = mutableListOf<Array<Uri>?>()

     private fun showFileChooser(): Intent {
          val callback = ValueCallback<Array<Uri>> { answers.add(it) }
          // Returning true means the client took charge of calling the callback.
          assertTrue(chromeClient.onShowFileChooser(webView, callback, mock(FileChooserParams::class.java)))
          // The chooser intent the activity started for a result, used below to route a result
          // back to it.
          return shadowOf(activity).nextStartedActivityForResult.intent
     }

     @Test
     fun fileChooserAnswersThePageOnceWithThePickedImage() {
          val picker = showFileChooser()
          assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
          assertEquals("image/*", picker.type)
          val picked = Uri.parse("content://media/image/7")
          // receiveResult matches the picker to its pending request, and ShadowFileChooserParams
          // turns the RESULT_OK intent into an array holding only picked.
          shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
          shadowOf(Looper.getMainLooper()).idle()
          assertEquals(1, answers.size)
          assertArrayEquals(arrayOf(picked), answers[0])
     }

     @Test
     fun fileChooserAnswersNullOnCancelAndForAPendingCallback() {
          showFileChooser()
          // Opening a second chooser answers the first, still pending callback with null before
          // the new one takes its place.
          val picker = showFileChooser()
          assertEquals(listOf<Array<Uri>?>(null), answers)
          // A cancel then answers the second callback with null as well.
          shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
          shadowOf(Looper.getMainLooper()).idle()
          assertEquals(listOf<Array<Uri>?>(null, null), answers)
     }

     @Test
     fun onActivityResultWithCode1AnswersThePage() {
          showFileChooser()
          val picked = Uri.parse("content://media/image/8")
          // Request code 1 reaches onActivityResult directly, not through the launcher, and
          // single() proves the page was answered exactly once.
          shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(picked))
          assertArrayEquals(arrayOf(picked), answers.single())
     }

     @Test
     fun externalPhotoLinkOpensOutsideTheApp() {
          // Drops intents started during setup so the next read sees only this test's.
          shadowOf(activity).clearNextStartedActivities()
          val url = "https://www.webportal.example/manage-photo-external.php?id=3"
          // A manage-photo-external URL is expected to open in an ACTION_VIEW intent, while an
          // ordinary resource starts nothing.
          webView.webViewClient.onLoadResource(webView, url)
          val view = shadowOf(activity).nextStartedActivity
          assertEquals(Intent.ACTION_VIEW, view.action)
          assertEquals(Uri.parse(url), view.data)
          webView.webViewClient.onLoadResource(webView, "https://www.webportal.example/app.js")
          assertNull(shadowOf(activity).nextStartedActivity)
     }

     @Test
     fun startAsksForTheCameraWithCode99() {
          // Read without any action, so this request was made during setup.
          val request = shadowOf(activity).lastRequestedPermission
          assertEquals(99, request.requestCode)
          assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
     }

     @Test
     fun aDenialShowsTheDialogWhoseOkOpensTheAppSettings() {
          // Calls the result handler directly with a denial under request code 99.
          activity.onRequestPermissionsResult(99, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
          val dialog = ShadowAlertDialog.getLatestAlertDialog()
          assertEquals("You need to allow access to some permissions.", shadowOf(dialog).message)
          dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
          // The dialog's button handler is posted, so the looper must run it before the started
          // intent is read.
          shadowOf(Looper.getMainLooper()).idle()
          val settings = shadowOf(activity).nextStartedActivity
          assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
          // package: followed by the application id, which names the screen of this app in system
          // settings.
          assertEquals(Uri.parse("package:com.elralia"), settings.data)
     }

     @Test
     fun aGrantOrAnEmptyResultShowsNoDialog() {
          // Counted first because setup already showed the progress dialog.
          val shown = ShadowDialog.getShownDialogs().size
          activity.onRequestPermissionsResult(99, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
          // An empty result, as when the request is interrupted, must not count as a denial.
          activity.onRequestPermissionsResult(99, arrayOf(), intArrayOf())
          assertEquals(shown, ShadowDialog.getShownDialogs().size)
     }
}
