/*
 * Hosts a scanner web page inside a black FrameLayout, keeping the page invisible behind a spinner
 * overlay until it is ready. load() builds a WebView and serves the page from the app's assets
 * through WebViewAssetLoader. After each successful page finish it sends a ScannerInit payload,
 * and it wraps the bridge's onReady so the reveal happens 500 ms later. A 15000 ms timeout, or any
 * main-frame load error, reveals the page anyway. tearDown() releases everything and is reached
 * from onDetachedFromWindow, from the system back callback, or directly; it cancels every pending
 * task on the shared main-thread handler.
 */
package id.obdaria.scanner

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.webkit.WebViewAssetLoader

import id.obdaria.scanner.internal.ScannerBridge
import id.obdaria.scanner.internal.WebViewFactory

import org.json.JSONObject

/**
 * Embeddable Scanner Ocean widget.
 *
 * Consumers add this to their layout XML; [load] wires the bridge and loads the scanner page.
 * Alpha-hidden until core's `onReady` callback (or the loading timeout).
 *
 * ```xml
 * <id.obdaria.scanner.ScannerView
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent" />
 * ```
 */
@SuppressLint("SetJavaScriptEnabled")
class ScannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Stays at alpha 0 from creation until revealWebView fades it in; it is null before load and
     * after tearDown.
     */
    internal var webView: WebView? = null
        private set

    private var bridge: ScannerBridge? = null
    private var backCallback: OnBackPressedCallback? = null
    /**
     * Runs both the loading timeout and the delayed post-onReady reveal, so tearDown can cancel
     * both with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var loadingOverlay: FrameLayout? = null
    /**
     * Kept so revealWebView can cancel the timeout once the page is shown by another path.
     */
    private var loadingTimeoutRunnable: Runnable? = null

    init {
        // Matches the overlay colour and the injected page background, so no white frame shows
        // between them.
        setBackgroundColor(Color.BLACK)
    }

    // ── Public API ─────────────────────────────────────────────────────

    /**
     * Configure callbacks, create WebView, and load the Scanner Ocean page.
     */
    internal fun load(config: ScannerConfig, scanType: ScanType, bridge: ScannerBridge) {
        Log.d(TAG, "load() — type=${scanType.value}")

        // Stored so tearDown can release this bridge later.
        this.bridge = bridge

        // Tear down previous WebView if load() called more than once (defensive)
        webView?.let {
            // Clears a WebView left by an earlier load() call before a new one replaces it.
            it.stopLoading()
            it.removeJavascriptInterface(WebViewFactory.BRIDGE_NAME)
            it.destroy()
            removeView(it)
        }

        val wv = WebViewFactory.create(context, bridge)
        wv.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
        // Hidden until revealWebView; the overlay added next sits above it because later children
        // draw on top.
        wv.alpha = 0f
        addView(wv)
        this.webView = wv

        // Show loading overlay immediately to mask WebView load time
        showLoadingOverlay()

        // ── WebViewAssetLoader ──────────────────────────────────────────
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()

        // Local to this load() call and captured by the client below, so each new WebView starts
        // with the flag cleared.
        var receivedHttpError = false

        wv.webViewClient = object : WebViewClient() {
            // Requests under the asset loader's host and /assets/ path are answered from the APK's
            // assets. For any other URL the loader returns null, and WebView loads it normally.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Set body background to black so default white flash is a dark frame
                view.evaluateJavascript(BLACK_BG_JS, null)
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
            ) {
                // Subresource failures are ignored; only the page itself counts as a load failure.
                if (request.isForMainFrame) {
                    val code = errorResponse.statusCode
                    Log.e(TAG, "HTTP error: $code")
                    receivedHttpError = true
                    // Shows the WebView at once so the error page is visible instead of the
                    // spinner.
                    revealWebView()
                    bridge.onError?.invoke(ScannerError.ConnectionFailed("Failed to load scanner (HTTP $code)"))
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.d(TAG, "onPageFinished: $url")

                // ScannerInit is only sent to a page that loaded without a main-frame HTTP error.
                if (receivedHttpError) {
                    Log.d(TAG, "Skipping ScannerInit — HTTP error page")
                    return
                }

                // ScannerInit pattern: object with "type" + "config" keys
                val initJs = buildInitJs(config, scanType)
                // Runs on every onPageFinished of this client, so a reload or navigation sends the
                // payload again.
                view.evaluateJavascript(initJs) { result ->
                    Log.d(TAG, "ScannerInit eval result: $result")
                }
            }

            override fun onReceivedError(
                view: WebView, errorCode: Int, description: String, failingUrl: String,
            ) {
                // Only handle main frame errors (not subresources)
                if (failingUrl != view.url) return
                Log.e(TAG, "onReceivedError: $errorCode $description ($failingUrl)")
                revealWebView()
                bridge.onError?.invoke(
                    ScannerError.ConnectionFailed("Page load failed: $description")
                )
            }
        }

        // Wrap onReady so the WebView is revealed shortly after core is ready
        val originalOnReady = bridge.onReady
        // The reveal is posted 500 ms after onReady, and the consumer's own onReady still runs
        // immediately afterwards.
        bridge.onReady = {
            mainHandler.postDelayed({ revealWebView() }, LOADING_DELAY_MS)
            originalOnReady?.invoke()
        }

        registerBackCallback(bridge)

        // Load via WebViewAssetLoader URL (not file://)
        val url = "$ASSET_BASE_URL?type=${scanType.value}&mode=sdk&skip_tutorial=1"
        Log.d(TAG, "Loading URL: $url")
        wv.loadUrl(url)
    }

    // ── Back Button ────────────────────────────────────────────────────

    private fun registerBackCallback(bridge: ScannerBridge) {
        // Drops the callback from any earlier registration, so repeated load() calls don't stack
        // back handlers.
        backCallback?.remove()
        backCallback = null

        // Try resolving ComponentActivity from Context, then from the view tree
        val activityDispatcher = (context as? ComponentActivity)?.onBackPressedDispatcher
            ?: ViewTreeLifecycleOwner.get(this)
                ?.let { it as? ComponentActivity }
                ?.onBackPressedDispatcher

        // Without a dispatcher, back presses are not intercepted and cleanup relies on detachment
        // alone.
        if (activityDispatcher == null) {
            Log.w(TAG, "Context is not ComponentActivity — back press will not trigger onClose. " +
                "Camera will still be released via onDetachedFromWindow.")
            return
        }

        // Resolve full ComponentActivity for lifecycle-aware callback
        val activity = (context as? ComponentActivity)
            ?: (ViewTreeLifecycleOwner.get(this) as? ComponentActivity)

        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d(TAG, "System back intercepted, calling onClose")
                bridge.onClose?.invoke()
                // tearDown also removes this callback, so the next back press goes to the
                // activity's other handlers.
                tearDown()
            }
        }

        backCallback = callback
        if (activity != null) {
            // Registering with a lifecycle owner lets androidx remove the callback automatically
            // when that owner is destroyed.
            activityDispatcher.addCallback(activity, callback)
        } else {
            activityDispatcher.addCallback(callback)
        }
        Log.d(TAG, "Back callback registered")
    }

    // ── Lifecycle cleanup ──────────────────────────────────────────────

    override fun onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow — auto tearDown")
        // Cleanup runs before super so the WebView is destroyed while still attached to this view.
        tearDown()
        super.onDetachedFromWindow()
    }

    // ── Teardown ───────────────────────────────────────────────────────

    /**
     * Release all resources: stop page load, reset WebView client, destroy WebView,
     * remove back callback, cleanup handler, and remove child views.
     *
     * Idempotent — safe to call multiple times.
     */
    internal fun tearDown() {
        Log.d(TAG, "tearDown()")

        // Cancel all Handler callbacks
        mainHandler.removeCallbacksAndMessages(null)

        // The overlay is removed immediately here, with no fade.
        loadingOverlay?.let { removeView(it) }
        loadingOverlay = null
        loadingTimeoutRunnable = null

        webView?.let { wv ->
            wv.stopLoading()
            wv.removeJavascriptInterface(WebViewFactory.BRIDGE_NAME)
            // Swaps in a plain client so the anonymous one from load, which captures this view,
            // the bridge and the config, is detached before destroy.
            wv.webViewClient = WebViewClient()
            wv.webChromeClient = null
            wv.destroy()
            removeView(wv)
        }
        // A null webView makes later revealWebView or tearDown calls skip the WebView steps.
        webView = null

        backCallback?.remove()
        backCallback = null

        // Called once per stored bridge; it is set to null afterwards, so a repeated tearDown does
        // not call it again.
        bridge?.tearDown()
        bridge = null
    }

    // ── Loading Overlay ─────────────────────────────────────────────

    private fun showLoadingOverlay() {
        // Keeps at most one overlay when load() runs more than once.
        loadingOverlay?.let { removeView(it) }

        val overlay = FrameLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.BLACK)
        }

        val spinner = ProgressBar(overlay.context).apply {
            val lp = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            )
            lp.gravity = android.view.Gravity.CENTER
            layoutParams = lp
        }
        overlay.addView(spinner)

        loadingOverlay = overlay
        addView(overlay)
        Log.d(TAG, "Loading overlay shown")

        val timeout = Runnable {
            // A null overlay means the page was already revealed, so a late timeout does nothing.
            if (loadingOverlay != null) {
                Log.w(TAG, "Loading overlay timeout — revealing after ${LOADING_TIMEOUT_MS}ms")
                revealWebView()
            }
        }
        loadingTimeoutRunnable = timeout
        // If onReady fires 2 s after load, the reveal happens at 2.5 s and this is cancelled; if
        // onReady never fires, the reveal happens at 15 s.
        mainHandler.postDelayed(timeout, LOADING_TIMEOUT_MS)
    }

    private fun revealWebView() {
        loadingTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        loadingTimeoutRunnable = null

        // The early return makes revealing happen once per overlay. A second trigger, such as an
        // error after onReady, only clears the timeout.
        val overlay = loadingOverlay ?: return
        loadingOverlay = null

        // The WebView fades in over 250 ms while the overlay fades out over the same span.
        webView?.animate()?.alpha(1f)?.setDuration(250)?.start()
        overlay.animate()
            .alpha(0f)
            .setDuration(250)
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    // The overlay is detached only after its fade ends; until then it is no longer
                    // tracked in loadingOverlay.
                    removeView(overlay)
                }
            })
            .start()
        Log.d(TAG, "Revealing WebView, hiding overlay")
    }

    // ── ScannerInit builder ────────────────────────────────────────────

    /**
     * Build `window.ScannerInit(payload)` matching the Scanner Ocean protocol.
     *
     * Payload shape:
     * ```json
     * {
     *   "type": "...",
     *   "config": {
     *     "vendorId": "...",
     *     "textHintScan": "...",
     *     "theme": "...",
     *     "locale": "...",
     *     "skipTutorial": true
     *   }
     * }
     * ```
     */
    private fun buildInitJs(config: ScannerConfig, scanType: ScanType): String {
        // Every vendor setting is read from config.vendorConfig; the payload contains no other
        // ScannerConfig field.
        val vc = config.vendorConfig
        val payload = JSONObject().apply {
            put("type", scanType.value)
            put("config", JSONObject().apply {
                put("vendorId", vc.vendorId)
                put("textHintScan", vc.textHintScan)
                put("theme", vc.theme.value)
                put("locale", vc.locale.value)
                put("skipTutorial", vc.skipTutorial)
            })
        }
        // JSONObject.toString escapes the string values, so the JSON text is placed directly as a
        // JavaScript object literal argument.
        return "window.ScannerInit($payload);"
    }

    private companion object {
        const val TAG = "ScannerView"
        /**
         * The host and /assets/ prefix match the asset loader's path handler, which maps this URL
         * to scanner/index.html in the app's assets.
         */
        const val ASSET_BASE_URL =
            "https://appassets.androidplatform.net/assets/scanner/index.html"
        /**
         * Delay between the bridge's onReady and the reveal.
         */
        const val LOADING_DELAY_MS = 500L
        /**
         * Longest time the overlay stays up if onReady never fires and no main-frame error occurs.
         */
        const val LOADING_TIMEOUT_MS = 15000L
        /**
         * Injected in onPageStarted, so the page background is black before its own styles load.
         */
        const val BLACK_BG_JS =
            "document.documentElement.style.background='#000';" +
            "document.body.style.background='#000';"
    }
}
