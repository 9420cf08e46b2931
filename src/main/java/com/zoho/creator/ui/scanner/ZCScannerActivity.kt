/*
 * A CameraX screen that scans QR codes or barcodes from a live preview or from a picked gallery
 * image and returns the decoded text to the calling activity. Setup runs in a fixed order:
 * onCreate inflates the layout, init waits for the camera provider, initialiseUI reads the
 * ScannerProperties extra and wires the buttons, and bindAnalyzerUseCaseWithCamera binds a preview
 * and a CodeAnalyzer use case. Live and gallery results reach the same callbacks, which either
 * return the scanned value, return a cancelled result with flags, or show a toast and finish. The
 * lens, torch and on-load state are kept in fields that the click handlers and result builders
 * share.
 */
package com.zoho.creator.ui.scanner

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.interfaces.AppPermissionRequestCallback
import com.zoho.creator.ui.form.base.FormUtilBase
import com.zoho.creator.ui.scanner.analyzer.CodeAnalyzer
import com.zoho.creator.ui.scanner.databinding.ActivityZcscannerNewBinding
import com.zoho.creator.ui.scanner.model.ScanMode
import com.zoho.creator.ui.scanner.model.ScannerCameraFacing
import com.zoho.creator.ui.scanner.model.ScannerProperties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

public class ZCScannerActivity : AppCompatActivity() {

    private lateinit var viewBinder : ActivityZcscannerNewBinding
    private var preview : Preview? = null
    /**
     * Starts on the back lens; initialiseUI may replace it from the properties extra, and the
     * switch button toggles it before each rebind.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var cameraSelector: CameraSelector? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private  var camera:Camera?=null
    private lateinit var cameraExecutor : ExecutorService
    private var scannerProperties : ScannerProperties? = null
    private var fieldId : String? = null
    /**
     * Copied from the properties and echoed back in both the success and cancelled results, so the
     * caller can tell which request the result belongs to.
     */
    private var isOnLoadCall : Boolean = false
    /**
     * Tracks the torch state only through this activity's own taps; it is never read back from the
     * camera.
     */
    private var isFlashOn : Boolean = false

    private fun init(){
        cameraExecutor = Executors.newSingleThreadExecutor()
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // Posting to the preview view delays the work until the view is attached, because binding
        // later reads previewView.display.rotation.
        viewBinder.previewView.post {
            // The listener runs on the main executor, so the UI setup and the camera binding
            // happen on the UI thread once the provider future completes.
            cameraProviderFuture.addListener({
                cameraProvider = cameraProviderFuture.get()
                initialiseUI()
                bindAnalyzerUseCaseWithCamera()
            }, ContextCompat.getMainExecutor(this))
        }
    }

    private fun initialiseUI() {
        // If the extra is absent, the whole let block is skipped: no title, hints or button
        // handlers are set, and scanning falls back to ALL_FORMAT_MODE with the back lens.
        scannerProperties = intent?.getParcelableExtra("SCANNER_PROPERTIES")
        scannerProperties?.let {
            viewBinder.titleTextView.text = it.fieldDisplayName
            isOnLoadCall = it.isOnLoadCall
            fieldId = it.fieldId
            // Only the barcode and QR modes get a hint; any other mode leaves the hint text from
            // the layout.
            if (scannerProperties?.scannerMode == ScanMode.BAR_CODE_MODE) {
                viewBinder.hintTextView.text =
                    getString(R.string.form_qrandbarcodescanner_label_barcode)
            } else if (scannerProperties?.scannerMode == ScanMode.QR_CODE_MODE) {
                viewBinder.hintTextView.text =
                    getString(R.string.form_qrandbarcodescanner_label_qrcode)
            }

            if (it.defaultCameraFacing.equals(ScannerCameraFacing.CAMERA_FACING_BACK))
                lensFacing = CameraSelector.LENS_FACING_BACK
            else if (it.defaultCameraFacing.equals(ScannerCameraFacing.CAMERA_FACING_FRONT))
                lensFacing = CameraSelector.LENS_FACING_FRONT

            if (it.toolTipMessage.isNotEmpty()) {
                viewBinder.toolTipTextView.visibility = View.VISIBLE
                viewBinder.toolTipTextView.text = (it.toolTipMessage)
            }
            viewBinder.cameraSwitchIcon.visibility =
                if (it.isCameraSwitchingAllowed) View.VISIBLE else View.GONE
            viewBinder.cameraSwitchIcon.setOnClickListener {

                // The buttons stay disabled until bindAnalyzerUseCaseWithCamera finishes, so
                // repeated taps cannot start overlapping rebinds.
                enableButtons(false)

                lensFacing = if (CameraSelector.LENS_FACING_BACK == lensFacing)
                    CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
                // The flag is cleared because the newly bound camera is a different object; the
                // next flash tap then calls enableTorch(true) on it.
                if (isFlashOn)
                    isFlashOn = !isFlashOn
                bindAnalyzerUseCaseWithCamera()
            }
            viewBinder.flashIcon.setOnClickListener {
                if (isFlashOn) camera?.cameraControl?.enableTorch(false)
                else camera?.cameraControl?.enableTorch(true)
                isFlashOn = !isFlashOn
            }
            viewBinder.galleryIcon.visibility =
                if (it.isImageFromGalleryAllowed) View.VISIBLE else View.GONE
            viewBinder.galleryIcon.setOnClickListener {
                val appPermissionRequestCallback = object : AppPermissionRequestCallback {
                    override fun onPermissionGranted() {
                        val galleryIntent = Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        )
                        // Request code 1001 is the value onActivityResult checks to recognise the
                        // returned gallery image.
                        startActivityForResult(galleryIntent, 1001)
                    }
                    override fun onPermissionRequestDenied() {
                    }
                }

                // Permission request codes: 108 on SDK 29 and above, 103 otherwise; 211 for reading storage
                if (AppPermissionsUtil.checkAppPermission(this, null,
                        if (FormUtilBase.isSDK29andAbove()) 108
                        else 103,
                        211, true,
                        false, null, appPermissionRequestCallback)
                ) {
                    // checkAppPermission returning true is treated as permission already held, so
                    // the picker opens at once instead of waiting for the callback.
                    appPermissionRequestCallback.onPermissionGranted()
                }
            }


        }
        initScanAnimation()
    }

    private fun bindAnalyzerUseCaseWithCamera() {

        if( cameraProvider == null){
            finishWithErrorToast()
        }
        val cameraSelectorBuilder = CameraSelector.Builder()
        cameraSelectorBuilder.requireLensFacing(lensFacing)
        cameraSelector = cameraSelectorBuilder.build()

        // Setting the target rotation from the display keeps preview frames upright for the
        // current screen orientation.
        val rotation = viewBinder.previewView.display.rotation

        val previewBuilder = Preview.Builder()
        previewBuilder.setTargetRotation(rotation)

        preview = previewBuilder.build()
        preview!!.setSurfaceProvider(viewBinder.previewView.surfaceProvider)

        val imageAnalysis = CodeAnalyzer.getAnalyzerInstance(cameraExecutor,object: CodeAnalyzer.ResultCallBack{
            override fun onSuccess(result: String?) {
                // A null result returns early without finishing, so the scanner stays open and
                // keeps analysing frames.
                setResultAndFinish(result ?: return)
            }

            override fun onFailure(errorMessage: String) {
                finishWithErrorToast()
            }

            override fun onInvalidData(errorMessage: String) {
                setErrorResultAndFinish(errorMessage)
            }

        },scannerProperties?.scannerMode?:ScanMode.ALL_FORMAT_MODE)

        try {
            // Unbinding first removes the use cases from any earlier bind, so a lens switch
            // replaces the old camera instead of adding a second one.
            cameraProvider!!.unbindAll()
            camera = cameraProvider!!.bindToLifecycle(
                    this as AppCompatActivity, cameraSelector!!, preview, imageAnalysis)
            // Flash visibility is decided per bound camera; switching to a lens without a flash
            // unit hides the button.
            updateFlashButtonAvailability()
        }catch (exception :Exception){
            finishWithErrorToast()
        }
        enableButtons(true)
    }

    private fun enableButtons(isEnable: Boolean) {
        val buttons=arrayOf(viewBinder.cameraSwitchIcon,viewBinder.galleryIcon,viewBinder.flashIcon)
        buttons.forEach {
            it.isEnabled = isEnable
        }
    }

    private fun setResultAndFinish(scannedValue : String){
        val intent = Intent()
        intent.putExtra("SCAN_RESULT",scannedValue)
        intent.putExtra("FIELD_ID",fieldId)
        intent.putExtra("IS_ONLOAD_CALL",isOnLoadCall)
        setResult(Activity.RESULT_OK,intent)
        finish()
    }

    private fun setErrorResultAndFinish(errorMessage :String){
        setErrorResult(errorMessage)
        finish()
    }

    /**
     * The result is RESULT_CANCELED in every case; extras are attached only when needed. For
     * example, with isOnLoadCall false and "Invalid image scan", the intent holds only
     * INVALID_IMAGE_SCAN=true; with isOnLoadCall true and "", it holds only IS_ONLOAD_CALL=true;
     * with both false, no intent is sent.
     */
    private fun setErrorResult(errorMessage :String = ""){
        if (isOnLoadCall || errorMessage == "Invalid image scan") {
            val intent = Intent()
            if (isOnLoadCall) {
                intent.putExtra("IS_ONLOAD_CALL", isOnLoadCall)
            }
            if (errorMessage == "Invalid image scan") {
                intent.putExtra("INVALID_IMAGE_SCAN", true)
            }
            setResult(Activity.RESULT_CANCELED, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
    }
    /**
     * The default empty message means a back press never sets INVALID_IMAGE_SCAN, only
     * IS_ONLOAD_CALL when this was an on-load scan.
     */
    override fun onBackPressed() {
        setErrorResult()
        super.onBackPressed()
    }

    /**
     * Unlike setErrorResult, this sends a bare cancelled result, so IS_ONLOAD_CALL is not included
     * even for on-load scans.
     */
    private fun finishWithErrorToast(){
        ZCToast.makeText(applicationContext,resources.getString(R.string.form_error_failedtoscan),Toast.LENGTH_SHORT
        ).show()
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinder = ActivityZcscannerNewBinding.inflate(layoutInflater)
        setContentView(viewBinder.root)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The executor created in init runs the image analyzer, so it is shut down together with
        // the activity.
        cameraExecutor.shutdown()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns null data, which leaves the live scanner running.
        if (requestCode == 1001 && data != null) {
            val selectedImageUri: Uri? = data.data

            // These callbacks match the live analyzer's handlers, so a gallery image and a camera
            // frame produce the same result extras.
            val callback = object : CodeAnalyzer.ResultCallBack {

                override fun onSuccess(result: String?) {
                    setResultAndFinish(result ?: return)
                }

                override fun onFailure(errorMessage: String) {
                    finishWithErrorToast()
                }

                override fun onInvalidData(errorMessage: String) {
                    setErrorResultAndFinish(errorMessage)
                }

            }
            selectedImageUri?.let {
                // The gallery decode uses the same scan mode as the live analyzer, defaulting to
                // ALL_FORMAT_MODE when no properties were given.
                CodeAnalyzer.readFormFilePath(this,scannerProperties?.scannerMode?: ScanMode.ALL_FORMAT_MODE,
                    it,callback)
            }
        }
    }

    private fun updateFlashButtonAvailability() {
        if (camera?.cameraInfo?.hasFlashUnit() == true){
            viewBinder.flashIcon.visibility = View.VISIBLE
        }else {
            viewBinder.flashIcon.visibility = View.GONE
        }
    }

    private fun initScanAnimation(){
        val redColor =  -0x10000
        val backgroundColor= 0
        // The values run from one color to the other and back; ArgbEvaluator blends each channel
        // separately, so the indicator fades instead of passing through unrelated integer values.
        val colorAnimation: ObjectAnimator = ObjectAnimator.ofInt(
            viewBinder.scanIndicator,"backgroundColor",*intArrayOf(redColor,backgroundColor,redColor)
        )
        colorAnimation.duration=500
        colorAnimation.setEvaluator(ArgbEvaluator())
        // With REVERSE and INFINITE repeats, each 500 ms pass plays forward and then backward for
        // the lifetime of the view.
        colorAnimation.repeatMode=ValueAnimator.REVERSE
        colorAnimation.repeatCount=ValueAnimator.INFINITE
        colorAnimation.start()
    }


}
