/*
 * Builds the scanner's WebView. It is a transparent ScannerWebView with JavaScript and DOM storage
 * enabled and caching off. The given bridge is exposed to scripts under the name ScannerBridge,
 * and the camera-granting chrome client is attached.
 */
package id.obdaria.scanner.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView

internal object WebViewFactory {
    const val BRIDGE_NAME = "ScannerBridge"
    private const val TAG = "ScannerWebView"

    @SuppressLint("SetJavaScriptEnabled")
    fun create(context: Context, bridge: ScannerBridge): WebView {
        return ScannerWebView(context, bridge).apply {
            setBackgroundColor(Color.TRANSPARENT)

            settings.apply {
                javaScriptEnabled = true
                // Lets the camera stream play without a user tap.
                mediaPlaybackRequiresUserGesture = false
                domStorageEnabled = true
                allowContentAccess = true
                cacheMode = WebSettings.LOAD_NO_CACHE
            }

            addJavascriptInterface(bridge, BRIDGE_NAME)
            webChromeClient = CameraPermissionChromeClient()
        }
    }
}
