/*
 * Shows the current image of an image form field full-screen, lets the user replace it from the
 * gallery or the camera, and hands the chosen bitmap back to the caller. Input arrives through
 * ZCBaseUtil user objects ("BITMAPIMAGE", "CAMERA_FIELD", optionally "FORMACTIVITY") and intent
 * extras. onCreate shows the passed bitmap, then either takes a sharper copy from the form
 * fragment's bitmap cache or starts OriginalBitmapDownloadTask to fetch it, and the task fills
 * that cache. Camera and gallery results come back to onActivityResult by request code, where they
 * are decoded within 900x900, rotated and shown. The `bitmap` field is the shared state: every
 * result path overwrites it, and the done button stores it back under "BITMAPIMAGE".
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCUserInput
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.ImageFieldProperties
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * Each result path replaces `bitmap` and redraws `imgViewer`, so the last image produced before
 * the done button is pressed is the one returned.
 */
class ImageViewerForFileUploadActivity : ZCBaseActivity() {
    /**
     * cameraIntent and cameraRequestCode are stored by storeCameraDetails so
     * onRequestPermissionsResult can relaunch the same camera intent once permission is granted.
     */
    private var cameraIntent: Intent? = null
    private var cameraRequestCode = 0
    private var zcFieldDisplayName: String? = null
    private var imgViewer: ImageView? = null
    private var bitmap: Bitmap? = null
    private var recvalue: ZCRecordValue? = null
    private var zcUserInput: ZCUserInput? = null
    /**
     * Starts from the IS_CANCEL_REQUIRED extra, becomes true once an image is picked in the 998 or
     * 999 branch, and is returned as IS_IMAGE_SET_PROCESS; the menu callbacks read it with !!, so
     * onCreate must assign it first.
     */
    private var isCancelBtnRequired: Boolean? = null
    /**
     * Kept so onBackPressed can cancel a download that is still running.
     */
    private var orgBitmapDownloadTask: OriginalBitmapDownloadTask? = null
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {}
    /**
     * Only reapplies the cancel button state and inflates no items, because the toolbar uses its
     * own done and cancel layouts.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        setCancelButtonVisibility(isCancelBtnRequired!!)
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        setCancelButtonVisibility(isCancelBtnRequired!!)
        return true
    }

    @SuppressLint("NewApi")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        var userObject: Any?
        Settings.System.getFloat(contentResolver, "font_scale", 1.0f)
        // When this returns true, onCreate stops before any view or field is set up.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }
        ZCBaseUtil.setTheme(ZOHOCreator.currentApplication!!.themeColor, this)
        setContentView(R.layout.activity_image_viewer_for_file_upload)
        val toolBar = findViewById<View>(R.id.toolBar) as Toolbar
        toolBar.title = ""
        setSupportActionBar(toolBar)
        ZCBaseUtil.setTitleBarFromTheme(this, toolBar, 2, "")
        // Must run before any setCancelButtonVisibility call, because it assigns cancelLayout;
        // until then that method does nothing.
        setListenerForToolbarButtons(toolBar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setDisplayUseLogoEnabled(false)
        supportActionBar!!.setDisplayShowHomeEnabled(false)
        LayoutInflater.from(this)
        this.zcFieldDisplayName = intent.getStringExtra("ZCFIELD_DISPLAY_NAME")
        // Defaults to false when the launching intent has no such extra.
        this.isCancelBtnRequired = intent.getBooleanExtra("IS_CANCEL_REQUIRED", false)
        val findViewById = findViewById<View>(R.id.actionBarTitle) as ZCCustomTextView
        findViewById.text = this.zcFieldDisplayName
        findViewById.setTextStyle(ZCCustomTextStyle.SEMI_BOLD)
        // The caller must have stored a Bitmap under "BITMAPIMAGE"; the non-null cast fails
        // otherwise. This is the image shown until a cached or downloaded copy replaces it.
        userObject = ZCBaseUtil.getUserObject("BITMAPIMAGE") as Bitmap
        this.bitmap = userObject
        var gotImageFromCache = false
        // The caller must store the field's ZCRecordValue under "CAMERA_FIELD"; its field supplies
        // the user input settings used for the camera button below.
        this.recvalue = ZCBaseUtil.getUserObject("CAMERA_FIELD") as ZCRecordValue
        this.zcUserInput = this.recvalue!!.field.zcUserInput
        // "FORMACTIVITY" is optional. When present and its fragment_place holds a FormFragment,
        // that fragment's cache may already hold the full image.
        userObject = ZCBaseUtil.getUserObject("FORMACTIVITY")
        if (userObject != null && this.recvalue != null) {
            userObject = (userObject as AppCompatActivity).supportFragmentManager
                .findFragmentById(R.id.fragment_place)
            if (userObject is FormFragment) {
                this.formFragmentInstance = userObject as FormFragment?
                @Suppress("INACCESSIBLE_TYPE")
                if (this.formFragmentInstance!!.getCacheKeyForBitmap(this.recvalue!!.field) != null) {
                    val tempBitmap = this.formFragmentInstance!!.getBitmapFromCache(
                        this.formFragmentInstance!!.getCacheKeyForBitmap(
                            this.recvalue!!.field
                        )
                    )
                    if (tempBitmap != null) {
                        gotImageFromCache = true
                        this.bitmap = tempBitmap
                    }
                }
            }
        }
        // The image may use the screen height minus 170 dp and the status bar. Example: 1920 px
        // height, xdpi 320 gives dpToPx(170) = 340, and a 48 px status bar leaves a maximum of
        // 1532 px.
        val displayMetrics = getResources().displayMetrics
        val height : Int = displayMetrics.heightPixels
        this.imgViewer = findViewById<View>(R.id.imgViewer) as ImageView
        this.imgViewer!!.setVisibility(View.VISIBLE)
        this.imgViewer!!.setImageBitmap(this.bitmap)
        this.imgViewer!!.setAdjustViewBounds(true)
        val actionBarHeight = getStatusBarHeight()
        this.imgViewer!!.setMaxHeight(height - (dpToPx(170) + actionBarHeight))

        val textViewGallery = findViewById<View>(R.id.textViewGallery) as ZCCustomTextView
        val textViewCamera = findViewById<View>(R.id.textViewCamera) as ZCCustomTextView
        // The gallery pick uses request code 999, which onActivityResult handles.
        textViewGallery.setOnClickListener {
            startActivityForResult(
                Intent(
                    "android.intent.action.PICK",
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                ), 999
            )
        }
        // With a configured user input, the camera button opens the in-app camera from CameraUtil,
        // and the gallery option and its separator are hidden when gallery images are not allowed.
        // Otherwise the camera button uses the system capture intent.
        if (ZCFormUtil.isImageFieldZCUserInputConfigured(this.zcUserInput)) {
            if (!this.zcUserInput!!.isImageFromGalleryAllowed) {
                (findViewById<View>(R.id.seperatorView) as View).setVisibility(View.GONE)
                textViewGallery.setVisibility(View.GONE)
            }
            textViewCamera.setOnClickListener {
                // The record value is stored both under "CAMERA_FIELD" and under its field name,
                // so the 997 and 996 branches can look it up by the FIELD_ID extra.
                ZCBaseUtil.setUserObject("CAMERA_FIELD", recvalue)
                ZCBaseUtil.setUserObject(this@ImageViewerForFileUploadActivity.recvalue!!.field.fieldName, this@ImageViewerForFileUploadActivity.recvalue)
                // fieldId is set whether or not zcUserInput is null; the other camera options are
                // copied from the field's user input only when it exists.
                val imageFieldProperties = ImageFieldProperties()
                imageFieldProperties.fieldId = this@ImageViewerForFileUploadActivity.recvalue!!.field.fieldName
                if (this@ImageViewerForFileUploadActivity.zcUserInput != null) {
                    imageFieldProperties.defaultCamera = this@ImageViewerForFileUploadActivity.zcUserInput!!.defaultCamera
                    imageFieldProperties.compDisplayName = this@ImageViewerForFileUploadActivity.zcFieldDisplayName
                    imageFieldProperties.isCameraSwitchEnabled = this@ImageViewerForFileUploadActivity.zcUserInput!!.isCameraSwitchAllowed
                    imageFieldProperties.isImageFromGalleryEnabled = this@ImageViewerForFileUploadActivity.zcUserInput!!.isImageFromGalleryAllowed
                    imageFieldProperties.isTimerEnabled = this@ImageViewerForFileUploadActivity.zcUserInput!!.isTimerEnabled
                }
                var cameraIntent2 = CameraUtil.getCameraIntent(this@ImageViewerForFileUploadActivity, imageFieldProperties)
                // Stored before the storage check so that, if a permission prompt intervenes,
                // onRequestPermissionsResult can start this same intent with code 997.
                storeCameraDetails(cameraIntent2, 997)
                ZCFormUtil.startActivityForResultAfterCameraStorageCheck(this@ImageViewerForFileUploadActivity,null, cameraIntent2, 997, 995) // No I18N

            }
        } else {
            textViewCamera.setOnClickListener {
                // The system camera writes to image.jpg in the app's cache folder, given to it
                // through the FileProvider, and result 998 reads that same path back, so the two
                // paths must match.
                val intent = Intent("android.media.action.IMAGE_CAPTURE")
                // FileProvider.getUriForFile throws unless a provider with this authority is
                // declared and covers the cache path, so the authority string and the file
                // location have to match that provider.
                intent.putExtra(
                    "output", FileProvider.getUriForFile(this, packageName + ".provider",
                        File(
                            cacheDir.toString()
                                    + File.separator
                                    + "image.jpg"
                        )
                    )
                )
                startActivityForResult(intent, 998)
            }
        }
        // The network fetch happens only when the form fragment's cache had no copy.
        if (!gotImageFromCache && this.recvalue != null) {
            this.orgBitmapDownloadTask = OriginalBitmapDownloadTask(
                this.recvalue!!.field,
                this.imgViewer,
                this.formFragmentInstance
            )
            // Started with an empty argument array; doInBackground ignores its parameters.
            this.orgBitmapDownloadTask!!.execute(*arrayOfNulls(0))
        }
    }

    /**
     * Set in onCreate only when the form activity's fragment is a FormFragment; otherwise it stays
     * null and the download task skips caching.
     */
    private var formFragmentInstance: FormFragment? = null


    /**
     * Dispatches on the request code: 997 is the in-app camera, 996 the preview screen, 998 the
     * system camera and 999 the gallery. attributeInt stays 0 when no EXIF orientation could be
     * read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        var value: ZCRecordValue? = null
        var attributeInt = 0
        when (requestCode) {
            // Result of PreviewActivity, which the 997 branch starts when preview is enabled.
            996 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    var fieldId = intent.extras!!.getString("FIELD_ID")
                    value = ZCBaseUtil.getUserObject(fieldId) as ZCRecordValue
                    var field = value.field
                    var zcUserInput = field.zcUserInput
                    if (zcUserInput != null) {
                        // A retake rebuilds the camera options from the field, with isOnLoadCall
                        // false, relaunches the camera with 997 and returns without touching the
                        // current bitmap.
                        if (intent.getBooleanExtra("IS_RETAKE", false)) {
                            var imageFieldProperties = ImageFieldProperties()
                            imageFieldProperties!!.fieldId = fieldId
                            imageFieldProperties!!.defaultCamera = zcUserInput.defaultCamera
                            imageFieldProperties!!.compDisplayName = field.displayName
                            imageFieldProperties!!.isCameraSwitchEnabled = zcUserInput.isCameraSwitchAllowed
                            imageFieldProperties!!.isImageFromGalleryEnabled = zcUserInput.isImageFromGalleryAllowed
                            imageFieldProperties!!.isTimerEnabled = zcUserInput.isTimerEnabled
                            imageFieldProperties!!.isOnLoadCall = false
                            var cameraIntent = CameraUtil.getCameraIntent(this, imageFieldProperties)
                            storeCameraDetails(cameraIntent, 997)
                            ZCFormUtil.startActivityForResultAfterCameraStorageCheck(this,null, cameraIntent, 997, 995) // No I18N
                            return
                        }

                        // Reads the bitmap the 997 branch stored under "CapturedImage" plus the
                        // field name before it opened the preview.
                        this.bitmap = ZCBaseUtil.getUserObject("CapturedImage" + value.field.fieldName) as Bitmap
                        this.imgViewer!!.setImageBitmap(this.bitmap)
                    }
                }
            }

            // In-app camera result: decode the file, correct rotation for the source, then either
            // preview it or show it.
            997 -> {

                val capturedImagePath: String?
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // The path defaults to an empty string when the extra is missing.
                    capturedImagePath = intent.extras!!.getString("CAPTURED_IMAGE_FILE_PATH", "")
                    val fieldId = intent.extras!!.getString("FIELD_ID")
                    // Each of these is -1 when its extra is absent; -1 orientation means no
                    // rotation is applied in the branches below.
                    val cameraFacing = if (intent.hasExtra("CAMERA_FACING")) intent.getIntExtra(
                        "CAMERA_FACING",
                        -1
                    ) else -1
                    var cameraOrientation = if (intent.hasExtra("CAMERA_ORIENTATION")) intent.getIntExtra(
                        "CAMERA_ORIENTATION",
                        100
                    ) else -1
                    // Decoded within 900 by 900 to limit memory before any rotation.
                    this.bitmap = ZCFormUtil.decodeBitmapFromFile(capturedImagePath, 900, 900)
                    val recordValue = ZCBaseUtil.getUserObject(fieldId) as ZCRecordValue
                    val input = recordValue.field.zcUserInput

                    // input is dereferenced with !!, so the field's user input must exist on this
                    // path.
                    val preViewDuration = input!!.preViewDuration
                    val preViewEnabled = input.isPreViewEnabled
                    // Images marked IS_FROM_CAMERA are rotated by their EXIF orientation; if
                    // reading EXIF fails, attributeInt stays 0.
                    if (intent.getBooleanExtra("IS_FROM_CAMERA", false)) {
                        try {
                            attributeInt = ExifInterface(capturedImagePath).getAttributeInt("Orientation", 0)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        this.bitmap = ZCFormUtil.rotateBitmap(this.bitmap!!, attributeInt)
                    } else if (cameraFacing == 0) {
                        if (cameraOrientation != -1) {
                            if (cameraOrientation != 100) {
                                if (cameraOrientation == 102) {
                                    var matrix = Matrix()
                                    matrix.postRotate(180f)
                                    this.bitmap = Bitmap.createBitmap(
                                        this.bitmap!!,
                                        0,
                                        0,
                                        this.bitmap!!.getWidth(),
                                        this.bitmap!!.getHeight(),
                                        matrix,
                                        false
                                    )
                                }
                            } else {
                                var matrix = Matrix()
                                matrix.postRotate(90f)
                                this.bitmap = Bitmap.createBitmap(
                                    this.bitmap!!,
                                    0,
                                    0,
                                    this.bitmap!!.getWidth(),
                                    this.bitmap!!.getHeight(),
                                    matrix,
                                    false
                                )
                            }
                        }
                        // One specific manufacturer and model pair gets a further 180 degree turn
                        // on top of the orientation handling above.
                        if (Build.MANUFACTURER == "LGE" && Build.MODEL == "Nexus 5X") {
                            var matrix = Matrix()
                            matrix.postRotate(180f)
                            this.bitmap = Bitmap.createBitmap(
                                this.bitmap!!,
                                0,
                                0,
                                this.bitmap!!.getWidth(),
                                this.bitmap!!.getHeight(),
                                matrix,
                                true
                            )
                        }
                    } else {
                        // Facing 1 (or any value other than 0): orientation 100 turns the image
                        // 270 degrees, 102 turns it 180 degrees, and other values leave it as is.
                        if (cameraFacing == 1 && cameraOrientation != -1) {
                            when (cameraOrientation) {
                                100 -> {
                                    var matrix = Matrix()
                                    matrix.postRotate(270f)
                                    this.bitmap = Bitmap.createBitmap(
                                        this.bitmap!!,
                                        0,
                                        0,
                                        this.bitmap!!.getWidth(),
                                        this.bitmap!!.getHeight(),
                                        matrix,
                                        false
                                    )
                                }
                                102 -> {
                                    var matrix = Matrix()
                                    matrix.postRotate(180f)
                                    this.bitmap = Bitmap.createBitmap(
                                        this.bitmap!!,
                                        0,
                                        0,
                                        this.bitmap!!.getWidth(),
                                        this.bitmap!!.getHeight(),
                                        matrix,
                                        false
                                    )
                                }
                                else -> {
                                }
                            }
                        }
                    }

                    // With preview enabled, the record and the rotated bitmap are stored under the
                    // keys the 996 branch reads, and the image is not shown here until the preview
                    // returns; otherwise it is shown at once.
                    if (preViewEnabled) {
                        ZCBaseUtil.setUserObject(fieldId, recordValue)
                        ZCBaseUtil.setUserObject("CapturedImage" + recordValue.field.fieldName, this.bitmap)
                        var previewActivity = Intent(this, PreviewActivity::class.java)
                        previewActivity.putExtra("FIELD_ID", fieldId)
                        previewActivity.putExtra("PREVIEW_DURATION", preViewDuration)
                        previewActivity.putExtra("IS_ONLOAD_PERVIEW", false)
                        startActivityForResult(previewActivity, 996)
                    } else {
                        this.imgViewer!!.setImageBitmap(this.bitmap)
                    }
                }

            }
            // The system camera wrote image.jpg into the cache folder, the same path onCreate
            // passed as its output.
            998 -> // Result of the camera button in camera field
                if (resultCode == Activity.RESULT_OK) {
                    val imageFile = File(
                        cacheDir.toString() + File.separator + "image.jpg"
                    )
                    // Once an image has been taken, the cancel button is shown and
                    // IS_IMAGE_SET_PROCESS will be returned as true.
                    isCancelBtnRequired = true
                    setCancelButtonVisibility(isCancelBtnRequired!!)
                    this.bitmap = ZCFormUtil.decodeBitmapFromFile(imageFile.absolutePath, 900, 900)
                    try {
                        var exif: ExifInterface? = null
                        exif = ExifInterface(imageFile.absolutePath)
                        var matrix = Matrix()
                        // A missing tag defaults to ORIENTATION_NORMAL, so no turn is applied.
                        // Only the three rotation values are handled, and flipped or transposed
                        // orientations are left as they are.
                        when (exif.getAttributeInt(
                            "Orientation",
                            ExifInterface.ORIENTATION_NORMAL
                        ))
                        {
                            ExifInterface.ORIENTATION_ROTATE_180 -> {
                                matrix.postRotate(180f)
                                this.bitmap =
                                        Bitmap.createBitmap(
                                                this.bitmap!!,
                                                0,
                                                0,
                                                this.bitmap!!.getWidth(),
                                                this.bitmap!!.getHeight(),
                                                matrix,
                                                true
                                        )
                            }
                            ExifInterface.ORIENTATION_ROTATE_90 -> {
                                matrix.postRotate(90f)
                                this.bitmap =
                                        Bitmap.createBitmap(
                                                this.bitmap!!,
                                               0,
                                                0,
                                                this.bitmap!!.getWidth(),
                                                this.bitmap!!.getHeight(),
                                                matrix,
                                                true
                                        )
                            }
                            ExifInterface.ORIENTATION_ROTATE_270 -> {
                                matrix.postRotate(270f)
                                this.bitmap =
                                        Bitmap.createBitmap(
                                                this.bitmap!!,
                                                0,
                                                0,
                                                this.bitmap!!.getWidth(),
                                                this.bitmap!!.getHeight(),
                                                matrix,
                                                true
                                        )
                            }
                        }
                    } catch (e: IOException) {
                        // On an EXIF read failure the decoded bitmap is shown unrotated.
                        e.printStackTrace()
                    }
                    this.imgViewer!!.setImageBitmap(this.bitmap)
                }
            // Gallery result: the picked content URI is resolved to a file path through the
            // "_data" column, then decoded and rotated like a camera image.
            999 -> {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    val selectedImage = intent.data
                    isCancelBtnRequired = true
                    setCancelButtonVisibility(isCancelBtnRequired!!)
                    val filePathColumn = arrayOf("_data")
                    val cursor = contentResolver.query(
                        selectedImage!!,
                        filePathColumn,
                        null as String?,
                        null as Array<String?>?,
                        null as String?
                    )
                    cursor!!.moveToFirst()
                    val picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]))
                    cursor.close()
                    // With no file path the method returns and the current bitmap stays, although
                    // the cancel button has already been made visible above.
                    if (picturePath == null) return
                    var exif: ExifInterface? = null
                    try {
                        exif = ExifInterface(picturePath)
                        attributeInt = exif.getAttributeInt(
                                "Orientation",
                                0
                        )
                    } catch (imagebitmap: IOException) {
                        imagebitmap.printStackTrace()
                    }

                    // If decoding fails, the elvis returns from onActivityResult and the previous
                    // bitmap stays on screen.
                    this.bitmap = ZCFormUtil.rotateBitmap(
                            ZCFormUtil.decodeBitmapFromFile(
                                    picturePath,
                                    900,
                                    900
                            ) ?: return, attributeInt
                    )

                    this.imgViewer!!.setImageBitmap(this.bitmap)
                }
            }
        }
    }

    /**
     * Scales by the horizontal xdpi over the 160 dpi baseline, not by the density bucket. Example:
     * xdpi 480 gives factor 3, so 170 dp becomes 510 px.
     */
    fun dpToPx(dp: Int): Int {
        return Math.round(dp.toFloat() * (getResources().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateSizeInfo()
    }

    private fun updateSizeInfo() {
        (findViewById<View>(R.id.imageViewActivityParent) as RelativeLayout).getHeight()
    }

    /**
     * A zero identifier means the platform defines no such dimension, and the height is then taken
     * as 0.
     */
    private fun getStatusBarHeight(): Int {
        if (getResources().getIdentifier("status_bar_height", "dimen", "android") > 0) {
            return getResources().getDimensionPixelSize(
                getResources()
                    .getIdentifier("status_bar_height", "dimen", "android")
            )
        }
        return 0
    }

    /**
     * Recomputes the image's maximum height for the new screen size with the same formula as
     * onCreate, since the activity handles the change itself rather than being recreated.
     */
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        val displayMetrics: DisplayMetrics = getResources().displayMetrics
        val statusBarHeight: Int = getStatusBarHeight()
        val height: Int = displayMetrics.heightPixels
        this.imgViewer!!.setMaxHeight(height - (dpToPx(170) + statusBarHeight))
    }

    /**
     * Remembers the intent and the request code that onRequestPermissionsResult replays.
     */
    fun storeCameraDetails(cameraIntent: Intent?, cameraRequestCode: Int) {
        this.cameraIntent = cameraIntent
        this.cameraRequestCode = cameraRequestCode
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 100 with its first permission granted relaunches the stored intent;
        // any other code or a denial does nothing, and storeCameraDetails must have run first
        // because cameraIntent is read with !!.
        when (requestCode) {
            100 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(this.cameraIntent!!, this.cameraRequestCode)
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    private var cancelLayout: RelativeLayout? = null
    /**
     * Done returns RESULT_OK with PICTURE_PATH copied from the launching intent and
     * IS_IMAGE_SET_PROCESS, and stores the current bitmap under "BITMAPIMAGE" for the caller to
     * read. Cancel returns RESULT_CANCELED with an empty intent.
     */
    private fun setListenerForToolbarButtons(toolBar: Toolbar?) {
        if (toolBar != null) {
            val doneLayout = toolBar.findViewById<View>(R.id.doneActionLayout) as RelativeLayout
            this.cancelLayout = toolBar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            val doneImageView = (this.cancelLayout!!.findViewById<View>(R.id.backCancelActionTextView) as ZCCustomTextView)
            doneLayout.setOnClickListener {
                val resultIntent = Intent()
                resultIntent.putExtra("PICTURE_PATH", intent.extras!!.getString("PICTURE_PATH"))
                resultIntent.putExtra("IS_IMAGE_SET_PROCESS", this.isCancelBtnRequired)
                ZCBaseUtil.setUserObject("BITMAPIMAGE", this.bitmap)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            this.cancelLayout!!.setOnClickListener {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        }
    }


    /**
     * INVISIBLE rather than GONE keeps the button's space in the toolbar, so the layout does not
     * shift when the button appears.
     */
    private fun setCancelButtonVisibility(isVisible: Boolean) {
        if (this.cancelLayout != null) {
            if (isVisible) {
                this.cancelLayout!!.visibility = View.VISIBLE
            } else {
                this.cancelLayout!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Cancelling a running download makes AsyncTask skip onPostExecute, so no bitmap is set and
     * nothing is cached after leaving.
     */
    override fun onBackPressed() {
        if (this.orgBitmapDownloadTask != null && this.orgBitmapDownloadTask!!.getStatus() != AsyncTask.Status.FINISHED) {
            this.orgBitmapDownloadTask!!.cancel(true)
        }
        super.onBackPressed()
    }

    /**
     * Returning false leaves every menu item unhandled here; toolbar actions go through the click
     * listeners instead.
     */
    @SuppressLint("NewApi")
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return false
    }

    /**
     * Downloads the full image for the field's stored display value, shows it through a weak
     * reference to the image view, and adds it to the form fragment's bitmap cache.
     */
    class OriginalBitmapDownloadTask(zcField: ZCField, imageView: ImageView?, formFragment: FormFragment?) : AsyncTask<Any, Any, Any>() {

        /**
         * A weak reference so the task does not keep the image view, and with it the activity,
         * alive; if the view is gone, the bitmap is not shown.
         */
        private var imageViewReference: WeakReference<ImageView?>? = null
        private var formFragmentInstance: FormFragment? = null
        private var value: String? = null
        private var zcField: ZCField? = null
        private var zcReport: ZCReport? = null

        /**
         * The display value and the current view are captured when the task is built; the field's
         * recordValue must be non-null at that point.
         */
        init {
            this.zcField = zcField
            this.imageViewReference = WeakReference(imageView)
            this.formFragmentInstance = formFragment
            value = zcField.recordValue!!.displayValue
            this.zcReport = ZOHOCreator.currentView
        }

        override fun doInBackground(vararg params: Any?): Any? {
            var bitmap: Bitmap? = null
            try {
                // No URL is built for a null or empty value, or for one that contains "/" without
                // starting with "/". Otherwise the last "/" segment is used: "/a/b/photo.jpg"
                // gives "photo.jpg", "photo.jpg" is used whole, and "a/b.jpg" gives null.
                val url =
                        if (this.value == null || this.value!!.length <= 0 || (!this.value!!.startsWith(
                                        "/"
                                ) && this.value!!.contains("/"))
                        ) null
                        else Regex("/").split(this.value!!, 0).toTypedArray().let {
                            URL(ZOHOCreator.getFileDownloadURL(it[it.size - 1], this.zcReport!!.appOwner, this.zcReport!!.appLinkName, this.zcReport!!.componentLinkName, true, this.zcField!!.fieldName, "1310", null))
                        }
                if (url != null) {
                    bitmap = ZCBaseUtil.downloadBitmapFromUrl(
                        URLPair(url.toString(), null),
                        true,
                        false,
                        this.zcReport!!.componentName,
                        true,
                        true
                    )
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (error: OutOfMemoryError) {
                error.printStackTrace()
            }
            return bitmap
        }

        /**
         * The cache key joins the current view's owner, app link name, component link name, field
         * name and the value's last "/" segment with "_". For example, owner "o", app "a",
         * component "c", field "Photo" and value "/x/p.jpg" give "o_a_c_Photo_p.jpg".
         */
        override fun onPostExecute(result: Any?) {
            if (result != null) {
                if (this.imageViewReference != null) {
                    val bitmap = result as Bitmap
                    this.imageViewReference!!.get()?.setImageBitmap(bitmap)
                    // The key is built from ZOHOCreator.currentView as it is now, while the URL
                    // came from the view captured in init; caching happens only when a form
                    // fragment was passed in.
                    if (ZOHOCreator.currentView != null && this.zcField != null) {
                        val parts =
                            Regex("/").split(this.value!!, 0).toTypedArray()
                        val key = ZOHOCreator.currentView!!.appOwner +
                                "_" + ZOHOCreator.currentView!!.appLinkName +
                                "_" + ZOHOCreator.currentView!!.componentLinkName +
                                "_" + this.zcField!!.fieldName +
                                "_" + parts[parts.size - 1]
                        if (this.formFragmentInstance != null) {
                            this.formFragmentInstance!!.addBitmapToCache(key, bitmap)
                        }
                    }
                }
            }
        }
    }
}
