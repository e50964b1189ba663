package id.obdaria.scanner.internal

import android.annotation.SuppressLint
import android.content.Context
import android.view.KeyEvent
import android.webkit.WebView

/**
 * WebView yang men-trap Back key untuk mencegah user keluar dari web app
 * dengan tombol Back sistem.
 */
@SuppressLint("ViewConstructor")
internal class ScannerWebView(
    context: Context,
    @Suppress("UNUSED_PARAMETER") bridge: ScannerBridge,
) : WebView(context) {

    /**
     * Always false, so page history is never stepped back through.
     */
    override fun canGoBack(): Boolean = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back key events never reach the WebView's own handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return false
        return super.dispatchKeyEvent(event)
    }
}
