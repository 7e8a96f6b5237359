/*
 * Opens a single page inside the app with JavaScript on; when the extra is missing, onCreate
 * returns before loading and the screen stays blank.
 */
package ru.eldario.onlinerplauncher.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import ru.eldario.onlinerplauncher.R

// Payment page named by the EXTRA_WEB_VIEW_URL extra
class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps links and redirects inside this view instead of handing them
        // to a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("EXTRA_WEB_VIEW_URL") ?: return)
    }
}
