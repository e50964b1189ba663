package id.obdaria.scanner

/**
 * Configuration for scan sessions.
 */
data class ScannerConfig(
    /** Abort the scan after this many milliseconds (suspend overload only). */
    val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    /** Vendor-specific configuration. */
    val vendorConfig: VendorConfig = VendorConfig(),
) {
    init {
        // Zero or negative would make withTimeout in scan expire immediately.
        require(timeoutMs > 0) { "timeoutMs must be positive, was $timeoutMs" }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS = 30_000L
    }
}
