package id.obdaria.scanner

import android.util.Log
import id.obdaria.scanner.internal.ScannerBridge
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Entry point for all scanning operations.
 *
 * Four entry points:
 *   - [stream]   → Flow<ScanResult> (continuous)
 *   - [scan]     → suspend ScanResult (single result, timeout enforced)
 *   - [start]    → callback-based
 *   - [stop]     → tears down the view
 *
 * Holds no mutable state.
 */
class Scanner(internal val config: ScannerConfig) {

    /**
     * Start a scan with result, error and close callbacks.
     * Use this when you don't have a coroutine scope (e.g. Activity, XML).
     */
    fun start(
        view: ScannerView,
        type: ScanType,
        onResult: (ScanResult) -> Unit,
        onError: (ScannerError) -> Unit,
        onClose: (() -> Unit)? = null,
    ) {
        Log.d(TAG, "start(callback) — type=${type.value}")
        // Results pass straight through and leave the view running; only an error or a close tears
        // the view down before the caller's callback runs.
        val bridge = ScannerBridge().apply {
            this.onResult = onResult
            this.onError = { error ->
                view.tearDown()
                onError(error)
            }
            this.onClose = {
                view.tearDown()
                onClose?.invoke()
            }
        }
        view.load(config, type, bridge)
    }

    /**
     * Start a scan as a cold [Flow].
     * Collect inside your coroutine scope; collection triggers the scan.
     */
    fun stream(
        view: ScannerView,
        type: ScanType,
        onClose: (() -> Unit)? = null,
    ): Flow<ScanResult> = callbackFlow {
        Log.d(TAG, "stream() — type=${type.value}")
        val bridge = ScannerBridge().apply {
            // trySend does not suspend, so the bridge callback never waits on the collector.
            this.onResult = { result -> this@callbackFlow.trySend(result) }
            // Closing with the error makes collection throw it; teardown happens once, in
            // awaitClose.
            this.onError = { error -> this@callbackFlow.close(error) }
            this.onClose = {
                onClose?.invoke()
                this@callbackFlow.close()
            }
        }
        view.load(config, type, bridge)
        // Suspends until the channel closes or the collector cancels, keeping the bridge live for
        // repeated results.
        awaitClose {
            Log.d(TAG, "stream() — flow closed, tearing down")
            view.tearDown()
        }
    }

    /**
     * Suspend until a scan completes, throws on timeout or error.
     */
    suspend fun scan(
        view: ScannerView,
        type: ScanType,
        onClose: (() -> Unit)? = null,
    ): ScanResult = try {
        withTimeout(config.timeoutMs) {
            suspendCancellableCoroutine { cont ->
                Log.d(TAG, "scan(suspend) — type=${type.value}")
                val bridge = ScannerBridge().apply {
                    // Only the first of result, error or close resumes; isActive drops later
                    // callbacks, since resuming twice throws.
                    this.onResult = { result ->
                        if (cont.isActive) {
                            view.tearDown()
                            cont.resume(result)
                        }
                    }
                    this.onError = { error ->
                        if (cont.isActive) {
                            view.tearDown()
                            cont.resumeWithException(error)
                        }
                    }
                    this.onClose = {
                        onClose?.invoke()
                        if (cont.isActive) {
                            view.tearDown()
                            cont.resumeWithException(ScannerError.Cancelled)
                        }
                    }
                }
                view.load(config, type, bridge)
                // Covers timeout and caller cancellation, where no bridge callback tears the view
                // down.
                cont.invokeOnCancellation {
                    Log.d(TAG, "scan() — cancelled, tearing down")
                    view.tearDown()
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        // Rethrown as a ScannerError so a timeout is not mistaken for cancellation of the caller's
        // scope.
        throw ScannerError.Timeout("Scan timed out after ${config.timeoutMs}ms")
    }

    /** Stop the current scan immediately. */
    fun stop(view: ScannerView) {
        Log.d(TAG, "stop()")
        view.tearDown()
    }

    private companion object {
        const val TAG = "Scanner"
    }
}
