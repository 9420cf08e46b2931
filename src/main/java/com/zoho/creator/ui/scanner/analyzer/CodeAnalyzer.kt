package com.zoho.creator.ui.scanner.analyzer

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.zoho.creator.ui.scanner.model.ScanMode
import com.zoho.creator.ui.scanner.util.supportedBarCodeFormats
import java.util.concurrent.ExecutorService

/**
 * Analyzer Class to analyse the preview image
 */
class CodeAnalyzer private constructor(
    private val scanMode: ScanMode,
    private val resultCallBack: ResultCallBack
) : ImageAnalysis.Analyzer {

    /**
     * The flag lives in the companion, so every analyzer instance shares it; a Code 39/93/128 read
     * must be seen on two frames before it is reported.
     */
    companion object {
        private var isRevalidated = false

        /**
         * Returns the instance of the analyzer fot the code scanner class
         * @param cameraExecutor camera executor class
         * @param resultCallBack ResultCallBack
         */
        fun getAnalyzerInstance(
            cameraExecutor: ExecutorService,
            resultCallBack: ResultCallBack,
            scanMode: ScanMode
        ): ImageAnalysis {
            // Keeping only the latest frame drops frames that arrive while a scan is in flight, so
            // the executor never queues a backlog.
            val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            imageAnalysis.setAnalyzer(cameraExecutor, CodeAnalyzer(scanMode, resultCallBack))
            return imageAnalysis
        }

        /**
         * Method to read the scan code from the file path
         * @param uri uri of the scanned image
         */
        fun readFormFilePath(
            context: Context,
            scanMode: ScanMode,
            uri: Uri,
            resultCallBack: ResultCallBack
        ) = CodeAnalyzer(scanMode, resultCallBack).readFromURI(context, uri)

        fun setRevalidated(isRevalidated: Boolean) {
            this.isRevalidated = isRevalidated
        }

        fun resetValidator() = setRevalidated(false)

        /**
         * These three linear formats need a second matching detection before success is reported;
         * every other format is accepted on the first hit.
         */
        fun isRevalidationRequired(format: Int): Boolean =
            format == Barcode.FORMAT_CODE_39 || format == Barcode.FORMAT_CODE_93 || format == Barcode.FORMAT_CODE_128

    }

    interface ResultCallBack {
        fun onSuccess(readCode: String?)
        fun onFailure(errorMessage: String)
        fun onInvalidData(errorMessage: String)
    }

    /**
     * The analzye method
     * To read the barcode format
     */
    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(imageProxy: ImageProxy) {
        // When the proxy holds no image nothing is processed and the proxy is not closed here.
        imageProxy.image?.let {
            /**
             * Convert the media image from proxy image here
             * To include the rotational lock
             */
            val image = InputImage.fromMediaImage(it, imageProxy.imageInfo.rotationDegrees)
            // A new scanner client is built for every frame, using options derived from the
            // current mode.
            val scanner = BarcodeScanning.getClient(buildBarCodeScanOptions(scanMode))
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    if (barcodes.size == 0) {
                        // Closing the proxy on an empty result releases the frame so the analyzer
                        // receives the next one.
                        imageProxy.close()
                        return@addOnSuccessListener
                    }
                    /**
                     * Read barcode values only for allowed format types
                     * Which is defined as supported formats
                     */
                    when (scanMode) {
                        ScanMode.QR_CODE_MODE -> {
                            for (barcode in barcodes) {
                                // Barcodes without a display value are skipped rather than
                                // reported as null.
                                barcode.displayValue ?: continue
                                resultCallBack.onSuccess(barcode.displayValue)
                            }
                        }
                        ScanMode.BAR_CODE_MODE, ScanMode.ALL_FORMAT_MODE -> {
                            for (barcode in barcodes) {
                                // A non-revalidated format clears the pending flag so a later Code
                                // 39/93/128 read starts its two-frame check from scratch.
                                if (!isRevalidationRequired(barcode.format)) {
                                    resetValidator()
                                    barcode.displayValue ?: continue
                                    resultCallBack.onSuccess(barcode.displayValue)
                                    continue
                                }
                                // Second consecutive sighting of a revalidated format: clear the
                                // flag and report it.
                                if (isRevalidated) {
                                    resetValidator()
                                    barcode.displayValue ?: continue
                                    resultCallBack.onSuccess(barcode.displayValue)
                                    continue
                                }
                                // First sighting only arms the flag; the value is reported on the
                                // next frame that sees such a code.
                                isRevalidated = true
                                // The proxy is closed on the empty path, this arming path and the
                                // failure listener; success paths leave it open.
                                imageProxy.close()
                            }
                        }
                    }

                    //Image processing is done.
                }
                .addOnFailureListener {
                    //Called when the Barcode reader is failed
                    imageProxy.close()
                    resultCallBack.onFailure("Failed to scan")
                }
        }
    }

    /**
     * Still images are scanned once, so no two-frame check applies and the raw value is reported
     * instead of the display value.
     */
    private fun readFromURI(context: Context, uri: Uri) {
        val image = InputImage.fromFilePath(context, uri)
        val scanner = BarcodeScanning.getClient(buildBarCodeScanOptions(scanMode))
        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                if (barcodes.size == 0) {
                    // An image with no detectable code is reported as invalid data, unlike live
                    // frames, which are silently skipped.
                    resultCallBack.onInvalidData("Invalid image scan")
                    return@addOnSuccessListener
                }
                /**
                 * Read barcode values only for allowed format types
                 * Which is defined as supported formats
                 */
                for (barcode in barcodes) {
                    barcode.rawValue ?: continue
                    resultCallBack.onSuccess(barcode.rawValue)
                }

                //Image processing is done.
            }
            .addOnFailureListener {
                //Called when the Barcode reader is failed
                resultCallBack.onFailure("Failed to scan")
            }
    }

    /**
     * Method to build barcode scanner options
     * @param scanMode holds the bar code scan mode
     * return BarcodeScannerOptions barcode scanner options
     */
    private fun buildBarCodeScanOptions(scanMode: ScanMode): BarcodeScannerOptions {
        // setBarcodeFormats takes a first format plus varargs; passing the first element again in
        // the array only repeats it.
        val builder = BarcodeScannerOptions.Builder()
        when (scanMode) {
            ScanMode.BAR_CODE_MODE -> {
                builder.setBarcodeFormats(
                    supportedBarCodeFormats[0],
                    *supportedBarCodeFormats.toIntArray()
                )
            }
            ScanMode.QR_CODE_MODE -> {
                builder.setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE
                )
            }
            // Example: if supportedBarCodeFormats holds three formats, this list holds four, with
            // QR code last.
            ScanMode.ALL_FORMAT_MODE -> {
                val barCodeList = ArrayList<Int>()
                barCodeList.addAll(supportedBarCodeFormats)
                barCodeList.add(Barcode.FORMAT_QR_CODE)
                builder.setBarcodeFormats(
                    barCodeList[0],
                    *barCodeList.toIntArray()
                )
            }
        }
        return builder.build()
    }


}
