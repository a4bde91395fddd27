/*
 * Inflates activity_main with no parent and keeps its views: the root SwipeRefreshLayout serves as
 * both root and swipeRefreshLayout, and the WebView is found by id.
 */
package com.elralia.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elralia.R

// The view binding of res/layout/activity_main.xml, written in the form that view binding generates.
class ActivityMainBinding private constructor(
     val root: SwipeRefreshLayout,
     val swipeRefreshLayout: SwipeRefreshLayout,
     val webview: WebView
) {
     companion object {
          @JvmStatic
          fun inflate(inflater: LayoutInflater): ActivityMainBinding {
               val root = inflater.inflate(R.layout.activity_main, null, false) as SwipeRefreshLayout
               // The !! makes inflation throw if the layout has no webview id.
               return ActivityMainBinding(root, root, root.findViewById<WebView>(R.id.webview)!!)
          }
     }
}
