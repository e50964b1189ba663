package id.obdaria.scanner

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import id.obdaria.scanner.internal.ScannerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerViewTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val view = ScannerView(activity).also { activity.setContentView(it) }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun theRequestedPageIsServedFromTheLibraryAssets() {
        view.load(ScannerConfig(), ScanType.PDF417, ScannerBridge())
        val webView = view.webView!!
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals(
            "https://appassets.androidplatform.net/assets/scanner/index.html?type=2&mode=sdk&skip_tutorial=1",
            url,
        )

        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url))!!

        assertEquals("text/html", response.mimeType)
        assertTrue(response.data.reader().readText().contains("window.ScannerInit"))
    }
}
