/*
 * Carries scan-input settings for a form field: three flags are fixed at construction, while the
 * camera, gallery, NFC, preview and submit options are mutable and default to false or 0.
 */
package com.zoho.creator.framework.model.components.form

class ZCUserInput(val isManualEntryDisabled: Boolean, val isBarCode: Boolean, val isQRCode: Boolean) {
    var isCameraSwitchAllowed: Boolean = false
    var isImageFromGalleryAllowed: Boolean = false
    var defaultCamera: Int = 0
    var isNfcEnabled: Boolean = false
    var isPreViewEnabled: Boolean = false
    var isPreViewTimerEnabled: Boolean = false
    var isShowOnLoad: Boolean = false
    var isSubmitAfterScan: Boolean = false
    var preViewDuration: Int = 0
    var isTimerEnabled: Boolean = false
}
