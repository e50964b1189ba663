/*
 * Drives Scanner's three entry points by playing the page through its bridge and advancing
 * Robolectric's main looper. The entry points are the callback-based start, the stream flow and
 * the suspending scan. Each test checks which results arrive and in what order. It also checks
 * that the WebView is gone once the session ends by error, close, timeout, cancellation or stop.
 * Coroutines are launched on Dispatchers.Main, so idle() is what lets collectors and scan calls
 * progress, and every page call is followed by idle() before asserting.
 */
package id.obdaria.scanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    private val view = scannerViewInActivity()
    /**
     * A one-second timeout keeps the timeout test short: after 900 ms the scan must still be
     * pending, and the next 100 ms must end it.
     */
    private val scanner = Scanner(ScannerConfig(timeoutMs = 1_000))
    // Scanner's calls are made on the main thread, as an app's lifecycleScope makes them.
    private val main = CoroutineScope(Dispatchers.Main)

    private val results = mutableListOf<ScanResult>()
    private var failure: Throwable? = null
    private var closed = false
    /**
     * Written only by launchScan; null means the launched scan has neither returned nor thrown
     * yet.
     */
    private var outcome: Result<ScanResult>? = null

    @Test
    fun startPassesEveryResultOnAndKeepsTheViewRunning() {
        scanner.start(view, ScanType.QR, { results += it }, { failure = it })

        view.page.onResult("""{"data":"a","format":"qr_code","bounding_box":{"x":1,"y":2,"width":3,"height":4}}""")
        // The unknown key is expected to be ignored, and without bounding_box the two-argument
        // ScanResult is expected.
        view.page.onResult("""{"data":"b","format":"ean_13","extra":true}""")
        idle()

        assertEquals(
            listOf(ScanResult("a", "qr_code", BoundingBox(1, 2, 3, 4)), ScanResult("b", "ean_13")),
            results,
        )
        assertNull(failure)
        // Results do not end a start session, so the WebView must still be present.
        assertNotNull(view.webView)
    }

    @Test
    fun startTearsDownBeforeReportingAnErrorOrAClose() {
        // Unit means the callback never ran, which keeps it distinct from the null that a
        // torn-down view gives.
        var webViewAtCallback: Any? = Unit
        scanner.start(view, ScanType.QR, { results += it }, {
            failure = it
            webViewAtCallback = view.webView
        })
        view.page.onError("camera broke")
        idle()
        assertEquals(ScannerError.ServerError("camera broke"), failure)
        // Null here shows that teardown had already happened when the error callback ran.
        assertNull(webViewAtCallback)

        // Reset so the close case proves its own ordering independently of the error case.
        webViewAtCallback = Unit
        scanner.start(view, ScanType.QR, { results += it }, { failure = it }, {
            closed = true
            webViewAtCallback = view.webView
        })
        view.page.onClose()
        idle()
        assertTrue(closed)
        assertNull(webViewAtCallback)
    }

    @Test
    fun streamEmitsResultsInOrderAndCompletesOnClose() {
        // The lambda passed to stream is what sets closed; idle() lets the collector start before
        // the page is called.
        val job = main.launch { scanner.stream(view, ScanType.QR) { closed = true }.collect { results += it } }
        idle()

        view.page.onResult(resultJson("a"))
        view.page.onResult(resultJson("b"))
        idle()
        assertEquals(listOf("a", "b"), results.map { it.data })

        view.page.onClose()
        idle()
        assertTrue(closed)
        // Close completes the flow normally, so the collecting job finishes without an exception.
        assertTrue(job.isCompleted)
        assertNull(view.webView)
    }

    @Test
    fun streamThrowsThePageErrorAndTearsDownWhenCancelled() {
        main.launch {
            try {
                scanner.stream(view, ScanType.QR).collect { results += it }
            } catch (e: ScannerError) {
                failure = e
            }
        }
        idle()
        view.page.onError("boom")
        idle()
        assertEquals(ScannerError.ServerError("boom"), failure)
        assertNull(view.webView)

        val job = main.launch { scanner.stream(view, ScanType.QR).collect { results += it } }
        idle()
        assertNotNull(view.webView)
        // Here it is cancelling the collector, not any page event, that must remove the WebView.
        job.cancel()
        idle()
        assertNull(view.webView)
    }

    private fun launchScan() {
        outcome = null
        // runCatching captures either the returned ScanResult or the thrown ScannerError into
        // outcome, so tests can inspect both kinds of ending.
        main.launch { outcome = runCatching { scanner.scan(view, ScanType.QR) { closed = true } } }
        idle()
    }

    @Test
    fun scanReturnsTheFirstResultAndTearsDown() {
        launchScan()
        // The bridge is captured first because the second result arrives after teardown has
        // cleared view.webView.
        val page = view.page
        page.onResult(resultJson("first"))
        // This arrives after the first result has finished the scan and must not replace it.
        page.onResult(resultJson("second"))
        idle()

        assertEquals("first", outcome!!.getOrThrow().data)
        assertNull(view.webView)
    }

    @Test
    fun scanThrowsOnPageErrorCloseAndTimeout() {
        launchScan()
        view.page.onError("boom")
        idle()
        assertEquals(ScannerError.ServerError("boom"), outcome!!.exceptionOrNull())

        launchScan()
        view.page.onClose()
        idle()
        // Close ends scan with Cancelled, and the onClose lambda still runs.
        assertEquals(ScannerError.Cancelled, outcome!!.exceptionOrNull())
        assertTrue(closed)

        launchScan()
        // At 900 of the 1000 ms the scan is still pending; the following 100 ms reaches the
        // timeout.
        idle(900)
        assertNull(outcome)
        idle(100)
        assertTrue(outcome!!.exceptionOrNull() is ScannerError.Timeout)
        assertNull(view.webView)
    }

    @Test
    fun stopDestroysTheWebViewAndSilencesThePage() {
        scanner.start(view, ScanType.QR, { results += it }, { failure = it })
        val webView = view.webView!!
        val page = view.page

        scanner.stop(view)
        // A second stop on an already stopped view must not throw.
        scanner.stop(view)
        // The old bridge is called after stop, and the empty results show it no longer forwards
        // anything.
        page.onResult(resultJson("late"))
        idle()

        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(view.webView)
        // Zero children shows the WebView was removed from the view as well as destroyed.
        assertEquals(0, view.childCount)
        assertTrue(results.isEmpty())
    }
}
