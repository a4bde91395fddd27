/*
 * Shows a fixed web portal in a full-screen WebView, asks for camera permission (and storage
 * permission below API 33), and runs Google Play immediate in-app updates. onCreate sets up the
 * base activity state, requests permissions, starts the update check, shows a progress indicator
 * and configures the WebView before loading the URL; MyWebChromeClient dismisses the progress at
 * 100%. File uploads from the page keep their pending callback in mUploadMessage until the image
 * picker returns. For updates, checkInAppUpdate creates the manager and starts the flow, onResume
 * re-queries through immediateUpdate, and a RESULT_OK from the flow reaches notifyUser, which
 * completes the install.
 */
package com.elralia.activitys

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.elralia.databinding.ActivityMainBinding
import com.elralia.utils.StoreUserData

class MainActivity : BaseActivity() {
     /**
      * Pending WebView upload callback; at most one is held, a replaced one is answered with null
      * first, and it is set back to null once answered so a later chooser starts empty.
      */
     private var mUploadMessage: ValueCallback<Array<Uri>>? = null

     /**
      * onActivityResult answers mUploadMessage only for this request code.
      */
     private val FILECHOOSER_RESULTCODE = 1
     val REQUEST_CODE_FLEXIBLE_UPDATE = 598
     private var appUpdateManager: AppUpdateManager? = null
     /**
      * Registered as a field initializer because activity result launchers must be registered
      * before the activity reaches STARTED; it carries the Play update flow, and RESULT_OK leads
      * to notifyUser.
      */
     private val activityResultLauncher =
          registerForActivityResult(
               ActivityResultContracts.StartIntentSenderForResult()
          ) { result ->
               if (result.resultCode == Activity.RESULT_OK) {
                    notifyUser()
               }
          }

     /**
      * Set to true when the user taps Ok in the denied-permission dialog and is sent to the app's
      * settings screen.
      */
     var askOnceAgain =false
     /**
      * Registered on each new manager in checkInAppUpdate and removed in notifyUser and onDestroy.
      */
     val listener = InstallStateUpdatedListener { state ->
          if (state.installStatus() == InstallStatus.DOWNLOADING) {
               val bytesDownloaded = state.bytesDownloaded()
               val totalBytesToDownload = state.totalBytesToDownload()
          }
     }
     /**
      * True from the moment an immediate update is requested until notifyUser completes it.
      */
     var isUpdateAvailable =false
     lateinit var binding : ActivityMainBinding
     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          binding = ActivityMainBinding.inflate(layoutInflater)
          setContentView(binding.root)
          // setActivity(this) runs before the calls below that pass activity, so StoreUserData and
          // the permission and update checks receive this activity.
          setActivity(this)
          setStoreUserData(StoreUserData(activity))
          checkPermissions()
          checkInAppUpdate()
          // Stays visible until MyWebChromeClient reports progress 100.
          showProgress()
          binding.webview.settings.javaScriptEnabled = true
          binding.webview.settings.useWideViewPort = true
          binding.webview.settings.setGeolocationEnabled(true)
          binding.webview.settings.javaScriptCanOpenWindowsAutomatically = true
          binding.webview.settings.domStorageEnabled = true
          binding.webview.settings.databaseEnabled = true
          binding.webview.settings.pluginState = WebSettings.PluginState.ON
          // Every load goes to the network instead of the HTTP cache, so pull-to-refresh always
          // fetches fresh content.
          binding.webview.settings.cacheMode    = WebSettings.LOAD_NO_CACHE
          binding.webview.settings.loadWithOverviewMode = true
          binding.webview.settings.allowFileAccess = true
          binding.webview.webViewClient = MyWebViewClient()
          binding.webview.webChromeClient = MyWebChromeClient()
          binding.webview.settings.allowContentAccess = true
          // Pages loaded from file URLs cannot read other file URLs or any other origin, even
          // though file access itself is allowed above.
          binding.webview.settings.allowFileAccessFromFileURLs = false
          binding.webview.settings.allowUniversalAccessFromFileURLs = false
          val url = "https://www.webportal.example/"

          binding.webview.loadUrl(url)
          // The spinner is cleared at once rather than when the reload finishes; page progress is
          // shown only by the progress indicator.
          binding.swipeRefreshLayout.setOnRefreshListener {
               binding.webview.reload()
               binding.swipeRefreshLayout.isRefreshing = false
          }

     }



     /**
      * Back walks the WebView history first and closes the activity only when no earlier page
      * remains.
      */
     override fun onBackPressed() {
          if (binding.webview.canGoBack()) {
               binding.webview.goBack()
          } else {
               finish()
          }
     }
     override fun onActivityResult(requestCode: Int, resultCode: Int, resultIntent: Intent?) {
          super.onActivityResult(requestCode, resultCode, resultIntent)
          // parseResult turns the result code and intent into the chosen Uri array, or null on
          // cancel, which the page receives as "no file".
          if (requestCode == FILECHOOSER_RESULTCODE) {
               mUploadMessage!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                         resultCode,
                         resultIntent
                    )
               )
               mUploadMessage = null
          }
     }

     inner class MyWebChromeClient : WebChromeClient() {
          override fun onShowFileChooser(
               webView: WebView,
               filePathCallback: ValueCallback<Array<Uri>>,
               fileChooserParams: FileChooserParams
          ): Boolean {
               // Answering the older callback with null keeps the page from waiting forever on an
               // upload it will never get.
               if (mUploadMessage != null) {
                    mUploadMessage!!.onReceiveValue(null)
               }
               mUploadMessage = filePathCallback
               val intent = Intent(Intent.ACTION_GET_CONTENT)
               intent.addCategory(Intent.CATEGORY_OPENABLE)
               intent.type = "image/*"

                    activityLauncher.launch(intent){
                         // Always answer the WebView, also on cancel, with the picker's result data
                         val resultData = it.data
                         mUploadMessage?.onReceiveValue(
                              FileChooserParams.parseResult(
                                   it.resultCode,
                                   resultData
                              )
                         )
                         mUploadMessage = null
                    }



               return true
          }

          /**
           * Progress rises in steps such as 10, 70, 100, and only the call with 100 dismisses the
           * indicator.
           */
          override fun onProgressChanged(view: WebView?, newProgress: Int) {
               if (newProgress == 100) {
                    dismissProgress()
               }
               Log.d("TAG", "onProgressChanged: $newProgress")
          }
     }

     /**
      * Code 99 matches the request made in checkPermissions. Only results equal to
      * PERMISSION_DENIED count as denied; an empty result array, as in an interrupted request,
      * shows no dialog.
      */
     override fun onRequestPermissionsResult(
          requestCode: Int,
          permissions: Array<String>,
          grantResults: IntArray
     ) {
          if (requestCode == 99) {
               var someDenied = false
               for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                         Log.d("Permissions", "Permission Granted: " + permissions[i])
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                         Log.d("Permissions", "Permission Denied: " + permissions[i])
                         someDenied = true
                    }
               }
               if (someDenied) {
                    showCustomDialog(
                         "You need to allow access to some permissions.",
                         DialogInterface.OnClickListener { dialog, id ->
                              val intent = Intent(
                                   Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                   Uri.fromParts("package", packageName, null)
                              )
                              // The settings screen is started in its own task, apart from this
                              // activity's back stack.
                              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                              startActivity(intent)
                              askOnceAgain = true
                         })
               }
          } else {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults)
          }
     }

     // Check the status of storage and camera Permission
     private fun checkPermissions(): Boolean {
          // The starting value -9 is no grant state; the API check at 206 is repeated so storage
          // is never requested on API 33 or higher. For example, on API 30 with storage denied and
          // camera granted the list is [WRITE_EXTERNAL_STORAGE]; on API 34 with camera granted it
          // is empty and the method returns true.
          var storagePerm = -9
          if (Build.VERSION.SDK_INT < 33) {
               storagePerm = ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
               )
          }
          val cameraPerm =
               ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
          val listPermissionsNeeded: MutableList<String> = ArrayList<String>()
          if (Build.VERSION.SDK_INT < 33 && storagePerm != PackageManager.PERMISSION_GRANTED) {
               listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          }
          if (cameraPerm != PackageManager.PERMISSION_GRANTED) {
               listPermissionsNeeded.add(Manifest.permission.CAMERA)
          }
          // True only when nothing is missing; false means a request is in flight and its answer
          // comes to onRequestPermissionsResult with code 99.
          return if (listPermissionsNeeded.isNotEmpty()) {
               ActivityCompat.requestPermissions(
                    activity,
                    listPermissionsNeeded.toTypedArray(),
                    99
               )
               false
          } else true
     }
     // Show the Permission Not Granted Dialog
     private fun showCustomDialog(
          message: String?,
          okListener: DialogInterface.OnClickListener?
     ) {
          // Not cancelable, so the dialog closes only through Ok, which runs okListener.
          AlertDialog.Builder(activity)
               .setMessage(message)
               .setPositiveButton("Ok", okListener)
               .setCancelable(false)
               .create()
               .show()
     }

     /**
      * Apart from onLoadResource, each override calls super or has an empty body, so page and HTTP
      * errors get no handling in the activity.
      */
     private inner class MyWebViewClient : WebViewClient() {

          override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
               super.onPageStarted(view, url, favicon)
          }

          override fun onPageFinished(view: WebView, url: String?) {
               super.onPageFinished(view, url)

          }


          override fun onReceivedError(
               view: WebView,
               request: WebResourceRequest,
               error: WebResourceError
          ) {
          }

          override fun onReceivedHttpError(
               view: WebView,
               request: WebResourceRequest,
               errorResponse: WebResourceResponse
          ) {
          }

          /**
           * onLoadResource only notifies, so the WebView still loads the resource; a URL
           * containing "manage-photo-external.php" is also handed to another app through
           * ACTION_VIEW, and every other URL goes to the default handling.
           */
          override fun onLoadResource(view: WebView, url: String?) {
               Log.i("TAG", url.toString())
               if (url!!.contains("manage-photo-external.php")) {
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
               } else {
                    super.onLoadResource(view, url)
               }
          }

          override fun onReceivedSslError(
               view: WebView?,
               handler: SslErrorHandler,
               error: SslError
          ) {
               // The default WebViewClient handling cancels the load on an SSL error.
               super.onReceivedSslError(view, handler, error)
          }
     }

     override fun onDestroy() {
          // Removes the listener from whichever manager checkInAppUpdate created last; nothing
          // happens when no manager exists.
          appUpdateManager?.unregisterListener(listener)
          super.onDestroy()
     }

     override fun onResume() {
          super.onResume()
          // checkInAppUpdate in onCreate assigns the manager before the first onResume, so
          // normally every resume, the first included, queries the update state again.
          if (appUpdateManager != null) {
               immediateUpdate()
          }
     }

     /**
      * Resumes an immediate update the app already started, finishes an install whose download is
      * complete, or restarts the check after a cancel or failure; any other state is only logged.
      * Exceptions thrown while setting up the query are logged, not rethrown.
      */
     private fun immediateUpdate() {
          try {
               appUpdateManager?.let { appUpdateManager ->
                    appUpdateManager.appUpdateInfo.addOnCompleteListener {
                         Log.i("TAG", "immediateUpdate: complete")
                    }
               }
               appUpdateManager?.appUpdateInfo?.addOnFailureListener {
                    Log.i("TAG", "immediateUpdate: fail")
               }

               appUpdateManager?.appUpdateInfo?.addOnSuccessListener { appUpdateInfo ->
                    Log.i("TAG", "immediateUpdate: success")
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                         // Relaunching the immediate flow brings the blocking update screen back
                         // after the user left the app during an update.
                         appUpdateManager!!.startUpdateFlowForResult(
                              appUpdateInfo,
                              activityResultLauncher,
                              AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                         )
                    } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                         notifyUser()
                    } else if (appUpdateInfo.installStatus() == InstallStatus.CANCELED || appUpdateInfo.installStatus() == InstallStatus.FAILED) {
                         // A canceled or failed install starts over with a fresh manager, which
                         // asks for the immediate update again if one is still allowed.
                         checkInAppUpdate()
                    } else {
                         Log.d("TAG", "immediateUpdate: else" + appUpdateInfo.installStatus())
                    }
               }


          } catch (e: Exception) {
               Log.d("TAG", "immediateUpdate: " + e.message)
               e.printStackTrace()
          }
     }

     /**
      * completeUpdate installs the downloaded update and restarts the app; the listener is removed
      * first from this manager's view of the flow. If no manager exists, nothing happens.
      */
     private fun notifyUser() {
          appUpdateManager?.let { appUpdateManager ->
          isUpdateAvailable = false
          appUpdateManager.completeUpdate()
          appUpdateManager.unregisterListener(listener)
          }
     }

     private fun checkInAppUpdate() {
          try {
               // Each call replaces the previous manager: the listener leaves the old one and is
               // registered on the new one.
               appUpdateManager?.unregisterListener(listener)
               appUpdateManager = AppUpdateManagerFactory.create(activity)
               appUpdateManager?.let { appUpdateManager ->
               appUpdateManager.registerListener(listener)
               // The immediate flow starts only when an update is available and immediate updates
               // are allowed; in every other case only "not available" is logged.
               val appUpdateInfoTask = appUpdateManager.appUpdateInfo
               appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                         && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                    ) {
                         isUpdateAvailable = true
                         requestUpdate(appUpdateInfo)
                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                         Log.i("TAG", "checkInAppUpdate: update not available")
                    }
               }
               }
          } catch (e: Exception) {
               Log.d("TAG", "checkInAppUpdate: "+e.message)
               e.printStackTrace()
          }
     }

     /**
      * A null info starts nothing; the manager is read with !! because this is reached only from
      * checkInAppUpdate's success listener after the manager is assigned.
      */
     private fun requestUpdate(appUpdateInfo: AppUpdateInfo?) {
          if (appUpdateInfo != null) {
               appUpdateManager!!.startUpdateFlowForResult(
                    appUpdateInfo,
                    activityResultLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
               )
          }
     }

     }
