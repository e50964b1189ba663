/*
 * Sets how the scanner WebView handles page permission requests and console output. Only camera
 * capture is granted; any other requested resource is left out, and a request with no camera
 * resource is denied. JavaScript console messages go to Logcat at a level matching their severity.
 */
package id.obdaria.scanner.internal

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ConsoleMessage.MessageLevel
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

internal class CameraPermissionChromeClient : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        val resources = request.resources
        Log.d(TAG, "onPermissionRequest: ${resources.joinToString()}")

        // For a request of camera plus microphone, only the camera entry is granted.
        val granted = resources.filter { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }

        if (granted.isNotEmpty()) {
            request.grant(granted.toTypedArray())
        } else {
            request.deny()
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val level = consoleMessage.messageLevel()
        val msg = "[JS] ${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})"
        when (level) {
            MessageLevel.ERROR -> Log.e(TAG, msg)
            MessageLevel.WARNING -> Log.w(TAG, msg)
            else -> Log.d(TAG, msg)
        }
        // Returning true marks the message as handled by this client.
        return true
    }

    private companion object {
        const val TAG = "ScannerWebView"
    }
}
