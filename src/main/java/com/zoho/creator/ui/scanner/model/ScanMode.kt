package com.zoho.creator.ui.scanner.model

/**
 * The mode selects both the formats the scanner is built for and whether the two-frame check runs.
 */
enum class ScanMode {
    BAR_CODE_MODE/**
     * Bar Scan mode
     * To enable the barcode reader
     **/
    , QR_CODE_MODE/**
     * Barcode scan mode
     * To enable the QR code reader
     * @see Barcode#FORMAT_QR_CODE
     */
    , ALL_FORMAT_MODE/**
     * To enable the All format reader
     * QR Code and all the selective Bar code from [supportedBarCodeFormats]
     */
}
