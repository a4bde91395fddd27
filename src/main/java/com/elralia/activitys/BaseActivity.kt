/*
 * Gives screens a shared base: a loading dialog made once on the activity passed to setActivity,
 * not cancelable and reused, and an ActivityLauncher that hands one activity result to the
 * callback given with its launch. setActivity must come first, as the activity getter throws while
 * unset. The launcher is a property initializer, so it registers with the result API while the
 * activity object is built.
 */
package com.elralia.activitys

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.elralia.utils.StoreUserData

open class BaseActivity : ComponentActivity() {
     private var mActivity: Activity? = null
     private var storeUserData: StoreUserData? = null
     private var progressDialog: ProgressDialog? = null

     val activity: Activity
          get() = mActivity!!

     // Starts an intent for its result and hands that result to the given callback once.
     val activityLauncher = ActivityLauncher()

     fun setActivity(activity: Activity) {
          mActivity = activity
     }

     fun setStoreUserData(storeUserData: StoreUserData) {
          this.storeUserData = storeUserData
     }

     fun showProgress() {
          if (progressDialog == null) {
               progressDialog = ProgressDialog(activity)
               progressDialog!!.setMessage("Loading...")
               progressDialog!!.setCancelable(false)
          }
          progressDialog!!.show()
     }

     fun dismissProgress() {
          progressDialog?.dismiss()
     }

     inner class ActivityLauncher {
          private var onResult: ((ActivityResult) -> Unit)? = null
          private val launcher =
               registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                    val callback = onResult
                    // Cleared before the call, so a callback that launches again keeps its new
                    // handler, and a result with no launch reaches nothing.
                    onResult = null
                    callback?.invoke(result)
               }

          fun launch(intent: Intent, onResult: (ActivityResult) -> Unit) {
               this.onResult = onResult
               launcher.launch(intent)
          }
     }
}
