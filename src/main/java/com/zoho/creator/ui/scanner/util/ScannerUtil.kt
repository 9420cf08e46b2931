package com.zoho.creator.ui.scanner.util

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * The bar code (linear) formats the scanner reads in BAR_CODE_MODE; ALL_FORMAT_MODE adds QR code.
 */
val supportedBarCodeFormats: List<Int> = listOf(
    Barcode.FORMAT_CODE_128,
    Barcode.FORMAT_CODE_39,
    Barcode.FORMAT_CODE_93,
    Barcode.FORMAT_CODABAR,
    Barcode.FORMAT_EAN_13,
    Barcode.FORMAT_EAN_8,
    Barcode.FORMAT_ITF,
    Barcode.FORMAT_UPC_A,
    Barcode.FORMAT_UPC_E
)
