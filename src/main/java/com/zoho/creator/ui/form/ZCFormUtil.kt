/*
 * Mostly stateless helpers, plus three kinds of shared state: the open popup and the bulk-submit
 * button, held as long as the process runs until they are set again, and keyboard heights kept in
 * SharedPreferences. The picker helpers write the chosen value straight into the field's text and
 * record value. The scanner and camera helpers return their results through onActivityResult. The
 * image helpers decode with power-of-two sampling, rotate by EXIF orientation and copy sources
 * into app-owned files whose paths callers keep.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCUserInput
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.OfflineHelper
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ar.model.ARViewerConfig
import com.zoho.creator.ui.base.ar.model.ARViewerType
import com.zoho.creator.ui.form.base.FormUtilBase
import com.zoho.creator.ui.scanner.ZCScannerActivity
import com.zoho.creator.ui.scanner.model.ScanMode
import com.zoho.creator.ui.scanner.model.ScannerCameraFacing
import com.zoho.creator.ui.scanner.model.ScannerProperties
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Helpers the form screen and its field layouts share: pickers, scanner and camera launch, image
 * files and bitmaps, phone numbers and the keyboard heights the form measured.
 */
object ZCFormUtil {

    /** The choice popup now showing, reopened by FormActivity after a configuration change. */
    @JvmStatic
    var currentPopupWindow: PopupWindow? = null

    /**
     * Shared between screens through the getter and setter below; it stays null until something is
     * set.
     */
    private var bulkSubmitEntryEditSubmitBtn: ZCButton? = null

    /** Request code of the scanner opened for a bar code or scan text field. */
    const val SCANNER_REQUEST_CODE = 13

    /**
     * Preference file holding two heights, under the keys "TEXT" and "NUMBER", both written by
     * setKeyboardHeight.
     */
    private const val KEYBOARD_PREFS = "ZCFormKeyboard"

    @JvmStatic
    fun getBulkSubmitEntryEditSubmitBtn(): ZCButton? = bulkSubmitEntryEditSubmitBtn

    @JvmStatic
    fun setBulkSubmitEntryEditSubmitBtn(button: ZCButton?) {
        bulkSubmitEntryEditSubmitBtn = button
    }

    /** Height of the text keyboard last seen over the form, 0 until it has been shown once. */
    @JvmStatic
    fun getKeyboardHeight(context: Context): Int =
        context.getSharedPreferences(KEYBOARD_PREFS, Context.MODE_PRIVATE).getInt("TEXT", 0)

    /** Height of the number pad last seen over the form, 0 until it has been shown once. */
    @JvmStatic
    fun getKeyboardHeightForNumberPad(context: Context): Int =
        context.getSharedPreferences(KEYBOARD_PREFS, Context.MODE_PRIVATE).getInt("NUMBER", 0)

    @JvmStatic
    fun setKeyboardHeight(context: Context, height: Int, isNumberPad: Boolean) {
        // apply() writes to disk in the background, but the getters above see the new value at
        // once.
        context.getSharedPreferences(KEYBOARD_PREFS, Context.MODE_PRIVATE).edit().putInt(if (isNumberPad) "NUMBER" else "TEXT", height).apply()
    }

    /** The number is given with its dial code, for example "+14155552671". */
    @JvmStatic
    fun validatePhoneNumber(phoneNumber: String): Boolean {
        val util = PhoneNumberUtil.getInstance()
        return try {
            // With a null default region, parse accepts only numbers that start with "+", so
            // "4155552671" throws and gives false; any other exception also gives false.
            util.isValidNumber(util.parse(phoneNumber, null))
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    fun getCountryFromRegionCode(regionCode: String?): Country? {
        // The match ignores case, so "us" finds "US"; a null or unknown code gives null.
        return ZCCountries.COUNTRIES.firstOrNull { it.code.equals(regionCode, true) }
    }

    @JvmStatic
    fun getCursorDrawableId(themeColor: Int): Int = R.drawable.form_cursor_drawable

    @JvmStatic
    fun getARViewerDefaultConfig(type: ARViewerType, field: ZCField?): ARViewerConfig {
        val config = ARViewerConfig(type)
        // Annotation needs both a field and its isAnnotate flag; the Done action is on only for
        // the markerless viewer.
        config.isModelAnnotationAllowed = field != null && field.isAnnotate
        config.isDoneActionEnabled = type == ARViewerType.MARKERLESS
        return config
    }

    @JvmStatic
    fun isImageFieldZCUserInputConfigured(zcUserInput: ZCUserInput?): Boolean = zcUserInput != null

    /** Opens the scanner for a bar code or scan text field; the result comes back to the fragment. */
    @JvmStatic
    fun callQRCodeBarCodeScannerActivity(zcField: ZCField, activity: AppCompatActivity, fragment: Fragment) {
        val properties = ScannerProperties()
        properties.fieldId = zcField.fieldName
        properties.fieldDisplayName = zcField.displayName ?: ""
        properties.toolTipMessage = zcField.descriptionMessage ?: ""
        val userInput = zcField.zcUserInput
        // Without a user input, ScannerProperties keeps its own defaults for camera switching,
        // gallery, mode and facing.
        if (userInput != null) {
            properties.isCameraSwitchingAllowed = userInput.isCameraSwitchAllowed
            properties.isImageFromGalleryAllowed = userInput.isImageFromGalleryAllowed
            // QR only gives QR mode, bar code only gives bar code mode, and both or neither give
            // all formats.
            properties.scannerMode = if (userInput.isQRCode && !userInput.isBarCode) ScanMode.QR_CODE_MODE
                else if (userInput.isBarCode && !userInput.isQRCode) ScanMode.BAR_CODE_MODE else ScanMode.ALL_FORMAT_MODE
            // Only the value 2 selects the front camera; every other value selects the back
            // camera.
            properties.defaultCameraFacing = if (userInput.defaultCamera == 2) ScannerCameraFacing.CAMERA_FACING_FRONT else ScannerCameraFacing.CAMERA_FACING_BACK
        }
        val intent = Intent(activity, ZCScannerActivity::class.java)
        intent.putExtra("SCANNER_PROPERTIES", properties)
        // The scanner is started from the fragment, so that fragment's onActivityResult receives
        // SCANNER_REQUEST_CODE.
        fragment.startActivityForResult(intent, SCANNER_REQUEST_CODE)
    }

    /**
     * Shows the date picker, then the time picker for a date-time field, and writes the picked
     * value in the form's date format into the text and the record value.
     */
    @JvmStatic
    fun createSwitchDateTimePickerDialog(text: ZCCustomEditText, value: String, activity: AppCompatActivity, fragment: FormFragment,
                                         zcField: ZCField, zcFormMethodsInterface: ZCFormMethodsInterface, fieldLayout: ZCFieldlLayoutAndroid) {
        // A missing or empty form format falls back to "dd-MMM-yyyy". DATE uses the format alone,
        // TIME uses only "HH:mm:ss", and every other type joins the two with a space.
        val dateFormat = fragment.loadedForm?.dateFormat?.takeIf { it.isNotEmpty() } ?: "dd-MMM-yyyy"
        val pattern = when (zcField.type) {
            ZCFieldType.DATE -> dateFormat
            ZCFieldType.TIME -> "HH:mm:ss"
            else -> "$dateFormat HH:mm:ss"
        }
        // Locale.ENGLISH keeps month names the same for parsing and writing, whatever the device
        // language.
        val format = SimpleDateFormat(pattern, Locale.ENGLISH)
        val calendar = Calendar.getInstance()
        // An empty value, or one that does not parse with this pattern, leaves the calendar at the
        // current time, and that time seeds the pickers.
        if (value.isNotEmpty()) {
            try {
                calendar.time = format.parse(value)!!
            } catch (e: Exception) {
            }
        }
        // Runs only after the user confirms a picker; cancelling leaves the text and the record
        // value untouched.
        val onPicked = {
            val formatted = format.format(calendar.time)
            text.setText(formatted)
            zcField.recordValue?.value = formatted
            fragment.setExitFormWithAlert(true)
            zcFormMethodsInterface.checkAndCallOnUserInput(zcField)
        }
        val timePicker = {
            TimePickerDialog(activity, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // The picker chooses only hour and minute, so seconds are reset to 0 rather than
                // kept from the parsed value or the current time.
                calendar.set(Calendar.SECOND, 0)
                onPicked()
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }
        if (zcField.type == ZCFieldType.TIME) {
            timePicker()
        } else {
            // DatePickerDialog and Calendar both count months from 0, so the values pass between
            // them unchanged.
            DatePickerDialog(activity, { _, year, month, day ->
                calendar.set(year, month, day)
                // For a date-time field, the time picker opens after the date is set, and both
                // write into the same calendar.
                if (zcField.type == ZCFieldType.DATE) onPicked() else timePicker()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Starts the camera once camera (and below Android 10, storage) permission is held; otherwise
     * the permission is asked with permissionRequestCode and the caller's stored intent is started
     * from the permission result.
     */
    @JvmStatic
    fun startActivityForResultAfterCameraStorageCheck(activity: Activity, fragment: Fragment?, intent: Intent, requestCode: Int, permissionRequestCode: Int) {
        val permissionCode = if (FormUtilBase.isSDK29andAbove()) 106 else 100
        if (AppPermissionsUtil.checkAppPermission(activity, fragment, permissionCode, permissionRequestCode, true)) {
            // With a fragment, the fragment's onActivityResult gets requestCode; without one, the
            // activity's does.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
        }
    }

    @JvmStatic
    fun deleteFileFromPath(path: String?) {
        FormUtilBase.deleteFileFromPath(path)
    }

    @JvmStatic
    fun getImageFromPath(path: String?): Bitmap? {
        // A null, empty or missing path returns null without any decode attempt.
        if (path.isNullOrEmpty() || !File(path).exists()) {
            return null
        }
        return BitmapFactory.decodeFile(path)
    }

    /** Decodes the file sampled down to about the given size. */
    @JvmStatic
    fun decodeBitmapFromFile(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This first pass only fills outWidth and outHeight; no pixels are loaded.
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    @JvmStatic
    fun decodeBitMapFromURI(context: Context, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The stream is opened twice because the bounds pass uses it up; use closes each one. A
        // provider that gives no stream makes the second pass return null.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        // Example: a 4000x3000 image with 1000x750 requested. Halving to 2000x1500, then 1000x750,
        // still meets the request, giving 4; 500x375 would not, so the result is 4. The sampled
        // image is never smaller than the request. A failed bounds read leaves the sizes
        // non-positive, so the result is 1.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /** Turns the bitmap upright for an EXIF orientation; other orientations return it unchanged. */
    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            // Rotations turn clockwise; the two flips mirror one axis. Orientations that combine a
            // flip with a rotation fall to else.
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            else -> return bitmap
        }
        // Builds a new bitmap with filtering on for smoother resampling; the source bitmap is not
        // recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    @JvmStatic
    fun storeBitmapToPath(bitmap: Bitmap, context: Context, quality: Int, path: String): String {
        // Always writes JPEG at the given quality (0 to 100), whatever the path's extension, and
        // returns the same path.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return path
    }

    /** Copies a picked image into the form's image folder and returns the copy's path. */
    @JvmStatic
    fun storeImageFromURI(uri: Uri, context: Context): String? {
        val file = FormUtilBase.getOutputImageFile(context, System.currentTimeMillis().toString() + ".jpg") ?: return null
        // Null is returned when there is no output file or the resolver gives no stream; read and
        // write errors are thrown to the caller.
        context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } } ?: return null
        return file.path
    }

    @JvmStatic
    fun storeImagefromPath(path: String, context: Context): String? {
        val file = FormUtilBase.getOutputImageFile(context, System.currentTimeMillis().toString() + ".jpg") ?: return null
        // Unlike storeImageFromURI, a missing source file throws FileNotFoundException instead of
        // returning null.
        FileInputStream(path).use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file.path
    }

    /** The file path of a file uri, or for a content uri a copy of it in the cache folder. */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        // The scheme is matched ignoring case, and the path is returned as is, without a copy.
        if ("file".equals(uri.scheme, true)) {
            return uri.path
        }
        var name = "file_" + System.currentTimeMillis()
        context.contentResolver.query(uri, null, null, null, null)?.use {
            val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && it.moveToFirst()) {
                // Only the last segment of the display name is kept, and "", "." or ".." fall back
                // to the timestamp name, so the copy always lands directly in cacheDir. No cursor
                // or no DISPLAY_NAME column also keeps the fallback.
                name = File(it.getString(index)).name.takeIf { n -> n.isNotEmpty() && n != "." && n != ".." } ?: name
            }
        }
        // A second content uri with the same display name overwrites the earlier copy.
        val file = File(context.cacheDir, name)
        context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } } ?: return null
        return file.path
    }

    @JvmStatic
    fun getOutputAudioFile(context: Context, fileName: String): File? {
        val dir = File(context.filesDir, "zc_media_files_cache" + File.separator + "audio")
        // Null only when the folder is missing and cannot be made; the returned file itself is not
        // created.
        if (!dir.exists() && !dir.mkdirs()) {
            return null
        }
        return File(dir, fileName)
    }

    /** Appends the second recording to the first, so a paused recording keeps one file. */
    @JvmStatic
    fun appendAudioFiles(fileName: String, newFile: String) {
        // Opened in append mode; newFile is deleted only if the copy finished, because an
        // exception skips the delete.
        FileOutputStream(fileName, true).use { out -> FileInputStream(newFile).use { it.copyTo(out) } }
        File(newFile).delete()
    }

    @JvmStatic
    fun getFileTypeIconString(extension: String?, context: Context): String {
        // Lowercased so "JPG" matches "jpg"; a null extension becomes "" and gets the generic file
        // icon.
        val ext = extension?.lowercase(Locale.getDefault()) ?: ""
        val id = when (ext) {
            "jpg", "jpeg", "png", "gif", "bmp", "webp" -> R.string.icon_image
            "mp4", "3gp", "mkv", "mov" -> R.string.icon_Video
            "mp3", "wav", "aac", "m4a" -> R.string.icon_Play
            else -> R.string.icon_file
        }
        return context.getString(id)
    }

    /** Shows the picked image in the viewer, which the layout fills from the user objects. */
    @JvmStatic
    fun previewImageFromThumb(activity: AppCompatActivity, imageView: ImageView, recordValue: ZCRecordValue?, bitmap: Bitmap) {
        val intent = Intent(activity, ImageViewerForFileUploadActivity::class.java)
        intent.putExtra("ZCFIELD_DISPLAY_NAME", recordValue?.field?.displayName)
        intent.putExtra("IS_CANCEL_REQUIRED", false)
        // The bitmap goes through the user object store under "BITMAPIMAGE" instead of the intent,
        // so it must be set before the viewer starts.
        ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmap)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun setFocusAmongForms(view: View) {
        view.isFocusableInTouchMode = true
        // A view must be focusable in touch mode, or requestFocus does nothing while the user is
        // touching the screen.
        view.requestFocus()
    }

    /** Blinks the mandatory alert once so it is noticed, for the given time in milliseconds. */
    @JvmStatic
    fun showMandatoryAlert(mandatoryAlertLayout: LinearLayout, duration: Long) {
        // Alpha goes from 0.2 to 1 once and the view is not held at the end, so it stays fully
        // visible afterwards.
        val animation = AlphaAnimation(0.2f, 1.0f)
        animation.duration = duration
        mandatoryAlertLayout.startAnimation(animation)
    }

    /**
     * Stores a form for offline entry through the framework: its meta with the choices and the
     * tables for its offline submissions. When asked to verify, a form that could not be stored is
     * an error.
     */
    @JvmStatic
    suspend fun saveFormOffline(context: Context, application: ZCApplication, component: ZCComponent, offlineSetupHelper: OfflineHelper?, verifyStoredInOffline: Boolean) {
        // When verifyStoredInOffline is false, a null result is ignored and the function returns
        // normally.
        val form = ZOHOCreatorFormUtil.saveFormOffline(application, component)
        if (verifyStoredInOffline && form == null) {
            throw ZCException(context.getString(R.string.error_occured_try_again_later), 5, "")
        }
    }
}
