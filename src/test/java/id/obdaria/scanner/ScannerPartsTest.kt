/*
 * Checks three separate pieces of the scanner under Robolectric. A result payload that has no data
 * field must end a started scan with a ServerError and remove the WebView. The camera permission
 * client must grant video capture and nothing else. A zero timeout must be rejected when the
 * config is built.
 */
package id.obdaria.scanner

import android.net.Uri
import android.webkit.PermissionRequest
import id.obdaria.scanner.internal.CameraPermissionChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannerPartsTest {

    @Test
    fun malformedResultJsonIsAServerError() {
        val view = scannerViewInActivity()
        var failure: ScannerError? = null
        Scanner(ScannerConfig()).start(view, ScanType.QR, { error("no result expected") }, { failure = it })

        // The payload has a format but no data, and the test expects it to reach the error
        // callback instead of the result callback.
        view.page.onResult("""{"format":"qr_code"""")
        idle()

        assertTrue(failure is ScannerError.ServerError)
        assertNull(view.webView)
    }

    /**
     * A fake request that records whether the client granted or denied it, so no real WebView is
     * needed.
     */
    private class Request(private val asked: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = asked
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun thePageGetsVideoCaptureAloneAndNothingWithoutIt() {
        val client = CameraPermissionChromeClient()
        val both = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))

        client.onPermissionRequest(both)
        client.onPermissionRequest(audio)

        // From a video-plus-audio request only video is granted, while a request without video is
        // denied outright rather than granted an empty set.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted)
        assertFalse(both.denied)
        assertNull(audio.granted)
        assertTrue(audio.denied)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aTimeoutOfZeroIsRefused() {
        // The check runs in the constructor, so building the config is enough to throw.
        ScannerConfig(timeoutMs = 0)
    }
}
