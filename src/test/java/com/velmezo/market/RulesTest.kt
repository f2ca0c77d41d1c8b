/*
 * Plain JUnit examples that pin down the URL policy, the back-exit guard and download file naming.
 */
package com.velmezo.market

import com.velmezo.market.NavigationAction.BLOCK
import com.velmezo.market.NavigationAction.EXTERNAL_APP
import com.velmezo.market.NavigationAction.IN_APP
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun debugOriginAndClassify() {
        val origins = listOf("http://127.0.0.1:8080", "https://a.b", "http://192.168.0.2", "https://me:pw@a.b")
        val starts = origins.map { AppUrlPolicy(true, it).initialUrl(null) }
        // A loopback http origin and an https origin are accepted as debug start pages; a LAN http
        // address and an origin with credentials fall back to the official base.
        assertEquals(origins.take(2) + OFFICIAL_BASE_URL + OFFICIAL_BASE_URL, starts)
        // With the debug flag off, the debug origin is ignored.
        assertEquals(OFFICIAL_BASE_URL, AppUrlPolicy(false, origins[0]).initialUrl(null))

        val urls = listOf("http://localhost:8080/a", "https://market.velmezo.com:8443/", "http://market.velmezo.com/",
            "http://localhost:9090/", "/a", "https://a b/")
        val actions = urls.map { AppUrlPolicy(true, "http://localhost:8080").classify(it).action }
        // Only the debug origin loads in the app; the official host on another port goes to
        // another app; plain http, another local port, a relative path and a malformed host are
        // all blocked.
        assertEquals(listOf(IN_APP, EXTERNAL_APP, BLOCK, BLOCK, BLOCK, BLOCK), actions)
    }

    @Test
    fun backExitsOnlyWithinTheWindow() {
        val guard = BackExitGuard()
        // Times are in ms: a press 2,001 ms after the first is too late and starts a new window, a
        // press 2,000 ms after that exits, and the press following an exit starts over.
        assertEquals(listOf(false, false, true, false), listOf(0L, 2_001L, 4_001L, 4_500L).map(guard::shouldExit))
    }

    @Test
    fun downloadNames() {
        val headers = listOf("filename=\"report 2024.pdf\"", "FILENAME*=UTF-8''%C3%A9t%C3%A9.txt; filename=\"x.txt\"",
            "filename=\"a<b>:c?.txt\"", "filename=\"../../.profile\"")
        val names = headers.map { DownloadFileNames.choose("attachment; $it", null, null) } +
            DownloadFileNames.choose(null, "https://a.b/files/a+price%20list", "application/pdf") +
            DownloadFileNames.choose(null, "https://a.b/", "image/webp")
        // Quoted names keep their spaces, filename* takes priority and is percent-decoded, unsafe
        // characters become underscores, path parts and leading dots are removed, the last URL
        // segment is decoded with + kept and gets the MIME extension, and an empty path falls back
        // to download.
        assertEquals(listOf("report 2024.pdf", "été.txt", "a_b__c_.txt", "profile", "a+price list.pdf", "download.webp"), names)
    }
}
