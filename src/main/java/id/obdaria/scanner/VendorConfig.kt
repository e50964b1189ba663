package id.obdaria.scanner

/**
 * Vendor integration config forwarded to the scanner page.
 * All optional — each field has a default value.
 *
 * - `vendorId` — vendor identifier
 * - `textHintScan` — text hint passed to the scanner page
 * - `theme` — UI theme variant
 * - `locale` — language for UI/errors
 * - `skipTutorial` — bypass first-use tutorial overlay
 */
data class VendorConfig(
    val vendorId: String = "",
    val textHintScan: String = "",
    val theme: ScannerTheme = ScannerTheme.DARK,
    val locale: ScannerLocale = ScannerLocale.ID,
    val skipTutorial: Boolean = true,
)
