/*
 * Scanner failures as exceptions: each data-class variant passes its reason as the exception
 * message, while Cancelled carries a fixed message.
 */
package id.obdaria.scanner

/**
 * Sealed class representing the errors reported by the scanner.
 */
sealed class ScannerError(message: String) : Exception(message) {
    data class ConnectionFailed(val reason: String) : ScannerError(reason)
    data class PermissionDenied(val reason: String) : ScannerError(reason)
    data class Timeout(val reason: String) : ScannerError(reason)
    data class ServerError(val reason: String) : ScannerError(reason)
    /**
     * One shared instance, since it holds no reason string.
     */
    object Cancelled : ScannerError("Scanner was cancelled by the user.")
}
