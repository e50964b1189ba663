package id.obdaria.scanner

import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import id.obdaria.scanner.internal.ScannerBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Helpers by which the tests play the scanner page's part.

/** A ScannerView shown by a resumed ComponentActivity, as an app shows it. */
internal fun scannerViewInActivity(): ScannerView {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    return ScannerView(activity).also { activity.setContentView(it) }
}

/** The bridge object that the page calls, as the WebView holds it. */
internal val ScannerView.page: ScannerBridge
    get() = shadowOf(webView).getJavascriptInterface("ScannerBridge") as ScannerBridge

/** ScannerView's own WebViewClient. */
internal val ScannerView.client: WebViewClient
    get() = shadowOf(webView).webViewClient

internal fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

internal fun resultJson(data: String) = """{"data":"$data","format":"qr_code"}"""
