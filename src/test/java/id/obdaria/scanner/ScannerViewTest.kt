/*
 * Tests the ScannerView side of a session: which asset page the WebView loads and how that page is
 * served. They also cover the overlay that hides the page until it is ready, and how load errors,
 * detachment and the system back button end the session. Each session begins through Scanner.start
 * with callbacks that record errors and closes. The tests then call the WebView's own client
 * directly or advance the main looper. The loaded URL and the ScannerInit script are compared as
 * exact strings, so any change to parameter order or JSON key order breaks these tests.
 */
package id.obdaria.scanner

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerViewTest {

    private val view = scannerViewInActivity()
    private val errors = mutableListOf<ScannerError>()
    private var closed = false

    /**
     * Results are ignored; only errors and closes are recorded for the asserts.
     */
    private fun start(type: ScanType = ScanType.QR, config: ScannerConfig = ScannerConfig()) =
        Scanner(config).start(view, type, {}, { errors += it }, { closed = true })

    /**
     * A minimal request, enough to feed client callbacks a URL and whether it is for the main
     * frame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Read from the shadow of the current WebView, so it reflects the last loadUrl that WebView
     * received.
     */
    private val loadedUrl get() = shadowOf(view.webView).lastLoadedUrl

    @Test
    fun theRequestedPageIsServedFromTheLibraryAssets() {
        start(ScanType.PDF417)
        assertEquals(
            "https://appassets.androidplatform.net/assets/scanner/index.html?type=2&mode=sdk&skip_tutorial=1",
            loadedUrl,
        )

        // The client's interception answers the loaded URL from the library's bundled assets.
        val response = view.client.shouldInterceptRequest(view.webView!!, request(loadedUrl))!!

        assertEquals("text/html", response.mimeType)
        // The served page must define the ScannerInit entry point that onPageFinished later calls.
        assertTrue(response.data.reader().readText().contains("window.ScannerInit"))
    }

    @Test
    fun theOverlayHidesThePageUntil500msAfterReady() {
        start()
        val webView = view.webView!!
        // Two children: the WebView and the overlay covering it.
        assertEquals(2, view.childCount)

        view.page.onReady()
        // 490 ms after ready the page is still transparent; by 890 ms the 500 ms delay has passed,
        // the page is shown and the overlay is removed, leaving one child.
        idle(490)
        assertEquals(0f, webView.alpha)
        idle(400)
        assertEquals(1f, webView.alpha)
        assertEquals(1, view.childCount)
    }

    @Test
    fun theOverlayHidesThePageFor15sWithoutReady() {
        start()
        // Without onReady the page is still hidden at 14.9 s and is shown by 15.4 s, which places
        // the fallback at 15 s.
        idle(14_900)
        assertEquals(0f, view.webView!!.alpha)
        idle(500)
        assertEquals(1f, view.webView!!.alpha)
    }

    @Test
    fun detachingTheViewTearsItDown() {
        start()
        (view.parent as ViewGroup).removeView(view)
        assertNull(view.webView)
    }

    @Test
    fun theFinishedPageGetsScannerInitWithTypeAndVendorConfig() {
        // The positional arguments appear in the script below as vendorId, textHintScan, theme,
        // locale and skipTutorial.
        val vendor = VendorConfig("vendor-7", "Aim here", ScannerTheme.LIGHT, ScannerLocale.EN, false)
        start(ScanType.AZTEC, ScannerConfig(vendorConfig = vendor))

        // Calling onPageFinished by hand stands in for the page finishing its load.
        view.client.onPageFinished(view.webView!!, loadedUrl)

        // Theme and locale are expected as the numbers shown, and the whole script is compared
        // character for character.
        assertEquals(
            "window.ScannerInit({\"type\":3,\"config\":{\"vendorId\":\"vendor-7\",\"textHintScan\":\"Aim here\"," +
                "\"theme\":1,\"locale\":1,\"skipTutorial\":false}});",
            shadowOf(view.webView).lastEvaluatedJavascript,
        )
    }

    @Test
    fun aMainFrameHttpErrorFailsTheConnectionAndSkipsScannerInit() {
        start()
        val webView = view.webView!!
        val client = view.client
        val url = loadedUrl

        // A 404 for the main frame is reported as ConnectionFailed, and the later onPageFinished
        // must then skip ScannerInit.
        client.onReceivedHttpError(webView, request(url), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        client.onPageFinished(webView, url)

        assertEquals(listOf(ScannerError.ConnectionFailed("Failed to load scanner (HTTP 404)")), errors)
        // Null means no script was evaluated at all after the failed load.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun onlyMainFrameLoadErrorsFailTheConnection() {
        start()
        val webView = view.webView!!
        val client = view.client
        val gone = WebResourceResponse("text/css", "utf-8", 500, "Error", emptyMap(), null)

        // Errors for a subresource, whether HTTP or network, must not be reported.
        client.onReceivedHttpError(webView, request("https://appassets.androidplatform.net/x.css", false), gone)
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "host lookup", "https://appassets.androidplatform.net/x.css")
        assertTrue(errors.isEmpty())

        @Suppress("DEPRECATION")
        client.onReceivedError(webView, -2, "host lookup", loadedUrl)
        assertEquals(listOf(ScannerError.ConnectionFailed("Page load failed: host lookup")), errors)
    }

    @Test
    fun systemBackClosesTheScanAndTheWebViewNeverGoesBack() {
        start()
        val webView = view.webView!!
        // Even with two history entries the WebView reports that it cannot go back, so a back
        // press cannot turn into in-page navigation.
        shadowOf(webView).pushEntryToHistory(loadedUrl)
        shadowOf(webView).pushEntryToHistory("https://appassets.androidplatform.net/assets/scanner/other.html")
        assertFalse(webView.canGoBack())

        (view.context as ComponentActivity).onBackPressedDispatcher.onBackPressed()

        // The back press through the activity's dispatcher closes the scan and removes the
        // WebView.
        assertTrue(closed)
        assertNull(view.webView)
    }
}
