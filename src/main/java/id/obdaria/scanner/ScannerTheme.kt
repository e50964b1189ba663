package id.obdaria.scanner

/** Visual theme options */
enum class ScannerTheme(val value: Int) { DARK(0), LIGHT(1) }
