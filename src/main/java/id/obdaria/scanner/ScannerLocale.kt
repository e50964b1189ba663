package id.obdaria.scanner

/** Localization options */
enum class ScannerLocale(val value: Int) { ID(0), EN(1) }
