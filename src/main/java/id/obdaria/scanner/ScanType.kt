package id.obdaria.scanner

/** 0: QR Code · 1: Standard Barcode · 2: PDF417 · 3: Aztec · 4: Data Matrix */

enum class ScanType(val value: Int) {
    /**
     * Each value is stated explicitly, so reordering entries leaves the numeric codes unchanged.
     */
    QR(0),
    BARCODE(1),
    PDF417(2),
    AZTEC(3),
    DATA_MATRIX(4);
}
