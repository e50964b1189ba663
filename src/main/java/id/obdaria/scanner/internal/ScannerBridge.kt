/*
 * Receives calls from the page's JavaScript and forwards them to Kotlin listeners on the main
 * thread. Each script-facing method logs the event, then posts the matching listener call through
 * a main-looper Handler, because JavaScript interface methods run on a WebView background thread.
 * Result JSON is decoded into ScanResult first, and a decode failure is reported through onError
 * as a ServerError. tearDown clears every listener, so later posts do nothing.
 */
package id.obdaria.scanner.internal

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import id.obdaria.scanner.ScanResult
import id.obdaria.scanner.ScannerError
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class ScannerBridge {

    @Volatile var onResult: ((ScanResult) -> Unit)? = null
    @Volatile var onError: ((ScannerError) -> Unit)? = null
    @Volatile var onReady: (() -> Unit)? = null
    @Volatile var onClose: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * ignoreUnknownKeys lets the page send extra fields without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @JavascriptInterface
    fun onResult(jsonString: String) {
        if (Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, "onResult: $jsonString")
        else Log.i(TAG, "onResult received (${jsonString.length} bytes)")
        try {
            val scanResult = json.decodeFromString<ScanResult>(jsonString)
            // The listener is read when the runnable runs, not when it is posted, so a tearDown in
            // between drops the result.
            mainHandler.post { onResult?.invoke(scanResult) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse result: ${e.message}")
            mainHandler.post {
                onError?.invoke(ScannerError.ServerError("Failed to parse result: ${e.message}"))
            }
        }
    }

    @JavascriptInterface
    fun onError(message: String) {
        Log.e(TAG, "onError: $message")
        mainHandler.post { onError?.invoke(ScannerError.ServerError(message)) }
    }

    @JavascriptInterface
    fun onReady() {
        Log.d(TAG, "onReady")
        mainHandler.post { onReady?.invoke() }
    }

    @JavascriptInterface
    fun onClose() {
        Log.d(TAG, "onClose")
        mainHandler.post { onClose?.invoke() }
    }

    fun tearDown() {
        onResult = null
        onError = null
        onReady = null
        onClose = null
    }

    private companion object {
        const val TAG = "ScannerBridge"
    }
}
