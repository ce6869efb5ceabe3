/*
 * Shows the app's pages in a single WebView, starting at the launch intent's "url" extra made full
 * by Utils.getFullUrl, and loads any URL passed to onButtonClick into that same WebView.
 */
package com.aldedex.ralnerel

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.aldedex.ralnerel.classes.GetContext
import com.aldedex.ralnerel.utils.NotificationUtils
import com.aldedex.ralnerel.utils.Utils

class MainActivity : AppCompatActivity(), NotificationUtils.OnButtonClickListenerInterface {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // In-app push dialogs show over the running MainActivity.
        activity = this
        GetContext(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        // A missing extra is passed on as an empty path.
        webView.loadUrl(Utils.getFullUrl(this, intent.getStringExtra("url") ?: ""))
    }

    override fun onButtonClick(url: String) {
        webView.loadUrl(url)
    }

    companion object {
        /**
         * Overwritten on each onCreate, so it names the most recently created instance.
         */
        @SuppressLint("StaticFieldLeak")
        var activity: MainActivity? = null
    }
}
