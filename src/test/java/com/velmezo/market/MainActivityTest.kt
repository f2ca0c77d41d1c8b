/*
 * Runs MainActivity under Robolectric and calls its WebView clients through the shadow WebView,
 * then checks panel visibility, started intents, toasts and DownloadManager requests. start builds
 * the activity with an optional VIEW intent. The extension helpers read the WebView, its shadow,
 * view visibility and the latest toast. request builds a minimal WebResourceRequest in which only
 * the URL and the main-frame flag change between tests.
 */
package com.velmezo.market

import android.app.Activity.*
import android.app.DownloadManager
import android.app.DownloadManager.*
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs onCreate, so the first loadUrl has already happened by the time a test gets the
     * activity.
     */
    private fun start(url: String? = null) = Robolectric.buildActivity(
        MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) },
    ).setup().get()

    private val MainActivity.view get() = findViewById<WebView>(R.id.web_view)
    private val MainActivity.web get() = shadowOf(view)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Only the latest toast is compared, so each check has to come straight after the action that
     * should cause it.
     */
    private fun MainActivity.toasted(id: Int) = assertEquals(getString(id), ShadowToast.getTextOfLatestToast())

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartLoadsTheMarketBehindTheSplash() = start().run {
        assertEquals(OFFICIAL_BASE_URL, web.lastLoadedUrl)
        assertTrue(view.settings.run { javaScriptEnabled && domStorageEnabled })
        // At progress 40 both the bar and the splash are visible; the bar hides at 100, but the
        // splash hides only on onPageFinished.
        web.webChromeClient.onProgressChanged(view, 40)
        assertTrue(shown(R.id.page_progress) && shown(R.id.splash_panel))
        web.webChromeClient.onProgressChanged(view, 100)
        web.webViewClient.onPageFinished(view, OFFICIAL_BASE_URL)
        assertFalse(shown(R.id.page_progress) || shown(R.id.splash_panel))
    }

    @Test
    fun viewIntentOpensOnlyMarketLinks() {
        val item = "https://market.velmezo.com/item/42"
        assertEquals(item, start(item).web.lastLoadedUrl)
        // A link outside the market is not loaded; the base URL is loaded instead.
        assertEquals(OFFICIAL_BASE_URL, start("https://other.example/item/42").web.lastLoadedUrl)
    }

    @Test
    fun linksStayOpenElsewhereOrAreBlocked() = start().run {
        val urls = listOf(OFFICIAL_BASE_URL, "https://other.example/", "javascript:alert(1)")
        assertEquals(listOf(false, true, true), urls.map { web.webViewClient.shouldOverrideUrlLoading(view, request(it)) })
        assertEquals(Intent.ACTION_VIEW + urls[1], shadowOf(this).nextStartedActivity.run { action + data })
        // Only one activity was started, so the javascript: URL launched nothing and showed the
        // blocked toast instead.
        assertNull(shadowOf(this).nextStartedActivity)
        toasted(R.string.blocked_url)
    }

    @Test
    fun backGoesThroughHistoryThenExitsOnASecondPress() = start().run {
        // Two entries give one step of history, so the first press goes back and the second
        // reaches the guard, which only shows a toast.
        repeat(2) { web.pushEntryToHistory(OFFICIAL_BASE_URL) }
        onBackPressed()
        onBackPressed()
        assertEquals(1, web.goBackInvocations)
        toasted(R.string.back_to_exit)
        assertFalse(isFinishing)
        // The clock does not move between presses, so this press falls inside the guard's window
        // and finishes the activity.
        onBackPressed()
        assertTrue(isFinishing)
    }

    @Test
    fun mainFrameErrorShowsThePanelAndRetryReloads() = start().run {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // A subresource error (mainFrame false) must leave the panel hidden.
        web.webViewClient.onReceivedError(view, request("https://a.example/a.js", false), error)
        assertFalse(shown(R.id.error_panel))
        web.webViewClient.onReceivedError(view, request(OFFICIAL_BASE_URL), error)
        assertTrue(shown(R.id.error_panel))
        findViewById<View>(R.id.retry_button).performClick()
        assertFalse(shown(R.id.error_panel))
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun downloadsFromTheMarketAreQueuedAndReported() = start().run {
        val manager = shadowOf(getSystemService(DownloadManager::class.java))
        // A Content-Disposition of "filename=a" produces the name "a", which is used for both the
        // title and the destination.
        val download = { url: String -> web.downloadListener.onDownloadStart(url, "", "filename=a", "text/plain", 1) }
        // A URL outside the allowed set shows the blocked toast and queues nothing, as
        // requestCount confirms.
        download("https://a.example/")
        toasted(R.string.blocked_url)
        assertEquals(0, manager.requestCount)
        download(OFFICIAL_BASE_URL)
        toasted(R.string.download_started)
        val request = shadowOf(manager.getRequest(0))
        // takeLast(11) keeps only "/Download/a", so the check does not depend on the storage root.
        val made = listOf("${request.uri}", request.title, request.mimeType, request.destination.path!!.takeLast(11))
        assertEquals(listOf(OFFICIAL_BASE_URL, "a", "text/plain", "/Download/a"), made)
        for ((status, toast) in mapOf(STATUS_FAILED to R.string.download_failed, STATUS_SUCCESSFUL to R.string.download_complete)) {
            // The status set on the request is what the receiver's query reads back, so it decides
            // which toast appears.
            request.status = status
            sendBroadcast(Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 0L))
            // The broadcast is delivered on the main looper, so idling it runs onReceive before
            // the toast check.
            shadowOf(Looper.getMainLooper()).idle()
            toasted(toast)
        }
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() = start().run {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val file = Uri.parse("content://files/1")
        val picked = mutableListOf<List<Uri>?>()
        // The cancelled round still attaches data to its result, which shows that RESULT_CANCELED
        // on its own makes the page receive null.
        for (code in listOf(RESULT_OK, RESULT_CANCELED)) {
            // Each round opens a new chooser because the activity clears its callback after every
            // result.
            web.webChromeClient.onShowFileChooser(view, { picked.add(it?.toList()) }, params)
            val chooser = shadowOf(this).nextStartedActivityForResult.intent
            assertEquals(getString(R.string.file_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(this).receiveResult(chooser, code, Intent().setData(file))
        }
        assertEquals(listOf(listOf(file), null), picked)
    }
}
