/*
 * Shows the market site in a single WebView and connects its links, file picks and downloads to
 * native services. Every link is passed to AppUrlPolicy.classify, which decides whether it loads
 * in the app, opens in another app, or is blocked. Downloads are checked with isAllowedWebUrl
 * before DownloadManager queues them. The receiver registered in onCreate and removed in onDestroy
 * turns completion broadcasts into toasts. fileCallback holds one pending chooser request from
 * onShowFileChooser until onActivityResult, and BackExitGuard decides whether a back press with no
 * web history left closes the activity.
 */
package com.velmezo.market

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

class MainActivity : Activity() {
    private val urlPolicy = AppUrlPolicy(BuildConfig.DEBUG, BuildConfig.DEBUG_BASE_URL)
    private val backExitGuard = BackExitGuard()
    private lateinit var webView: WebView
    /**
     * Set while a chooser is open and cleared once its result is delivered, so a later result
     * cannot reach an old callback.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // A missing id falls back to the default -1, and a query that finds no row gives
            // status -1, which is reported as a failure; only STATUS_SUCCESSFUL shows the
            // completion toast.
            val status = getSystemService(DownloadManager::class.java)
                .query(DownloadManager.Query().setFilterById(id))
                .use { if (it.moveToFirst()) it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else -1 }
            toast(if (status == DownloadManager.STATUS_SUCCESSFUL) R.string.download_complete else R.string.download_failed)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        WebView.setWebContentsDebuggingEnabled(BuildConfig.WEBVIEW_DEBUGGING)
        val errorPanel = findViewById<View>(R.id.error_panel)
        val pageProgress = findViewById<ProgressBar>(R.id.page_progress)
        webView = findViewById(R.id.web_view)
        webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets WebView load the URL itself; the other two actions are
                // handled here and fall through to return true, so WebView never loads them.
                when (urlPolicy.classify(request.url.toString()).action) {
                    NavigationAction.IN_APP -> return false
                    NavigationAction.EXTERNAL_APP -> startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    NavigationAction.BLOCK -> toast(R.string.blocked_url)
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Runs on every finished page, so the splash hides after the first load even if
                // that load ended in an error.
                findViewById<View>(R.id.splash_panel).visibility = View.GONE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed images, scripts and other subresources leave the page as it is; only a
                // failed main document shows the error panel.
                if (request.isForMainFrame) errorPanel.visibility = View.VISIBLE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                pageProgress.progress = newProgress
                // The bar stays visible for any value below 100, such as 40, and hides at 100.
                pageProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // Returning true promises WebView an answer later; it arrives through
                // onActivityResult, which does not check request code 0.
                fileCallback = callback
                startActivityForResult(Intent.createChooser(params.createIntent(), getString(R.string.file_chooser_title)), 0)
                return true
            }
        }
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            if (!urlPolicy.isAllowedWebUrl(url)) return@setDownloadListener toast(R.string.blocked_url)
            // The same name is used for the notification title and for the file in the public
            // Downloads directory.
            val name = DownloadFileNames.choose(contentDisposition, url, mimeType)
            getSystemService(DownloadManager::class.java).enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setMimeType(mimeType)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name),
            )
            toast(R.string.download_started)
        }
        findViewById<View>(R.id.retry_button).setOnClickListener {
            errorPanel.visibility = View.GONE
            webView.reload()
        }
        registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
        // dataString is null on a launcher start; the tests expect initialUrl to return the
        // official base for null or for a link outside the market.
        webView.loadUrl(urlPolicy.initialUrl(intent.dataString))
    }

    override fun onDestroy() {
        unregisterReceiver(downloadReceiver)
        super.onDestroy()
    }

    /**
     * Web history is used up first; only when it is empty does the guard see the press.
     */
    override fun onBackPressed() {
        when {
            webView.canGoBack() -> webView.goBack()
            backExitGuard.shouldExit(SystemClock.elapsedRealtime()) -> finish()
            else -> toast(R.string.back_to_exit)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick, or OK without data, passes null, which the page treats as no file; a
        // picked URI is wrapped in a one-element array.
        fileCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        fileCallback = null
    }

    /**
     * text is a string resource id.
     */
    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
