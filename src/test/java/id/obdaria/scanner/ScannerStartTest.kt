package id.obdaria.scanner

import androidx.activity.ComponentActivity
import id.obdaria.scanner.internal.ScannerBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScannerStartTest {

    @Test
    fun startDeliversThePageResultToOnResult() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ScannerView(activity)
        activity.setContentView(view)
        val results = mutableListOf<ScanResult>()

        Scanner(ScannerConfig()).start(view, ScanType.QR, { results += it }, { error("unexpected $it") })
        val bridge = shadowOf(view.webView).getJavascriptInterface("ScannerBridge") as ScannerBridge
        bridge.onResult("""{"data":"hello","format":"qr_code","bounding_box":{"x":1,"y":2,"width":3,"height":4}}""")
        ShadowLooper.idleMainLooper()

        assertEquals(listOf(ScanResult("hello", "qr_code", BoundingBox(1, 2, 3, 4))), results)
        assertNotNull(view.webView)
    }
}
