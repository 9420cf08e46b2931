/*
 * Loads an image from a gallery pick or a crop result off the main thread, stores a copy and fills
 * in one image field of a form. onPreExecute finds the field's layout and shows a loading state.
 * doInBackground resolves the file path, decodes a bitmap within 600×600, applies EXIF rotation
 * and records file paths on the ZCRecordValue; it returns any exception instead of throwing.
 * onPostExecute then starts a crop, opens the annotate screen, or hands the bitmap to the
 * FormFragment for display and upload. The three steps share state only through the private fields
 * set along the way.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.content.FileProvider

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.base.FormUtilBase

import java.io.File

class GalleryImageLoaderTask(recordValue: ZCRecordValue, requestCode: Int, selectedImage: Uri?, mActivity: Activity, fragment: FormFragment, fieldsLinearLayout: LinearLayout?) : AsyncTask<Any?, Any?, Exception?>() {
    private val selectedzcfield: ZCField
    private var fieldValueBeforeSelectLayout: RelativeLayout? = null
    private var previewLayoutAfterSelectLayout: RelativeLayout? = null
    private var progressBarImageViewAfterImageUpload: ProgressBar? = null
    private var imageDisabledView: View? = null

    /**
     * Replaced in init by the field's dimension; any value other than 1 sends a gallery pick
     * through the crop screen.
     */
    private var dimension = 1
    private var modifiedFilePath: String? = ""
    /**
     * Set only when a crop is needed; a non-null value selects the crop branch in onPostExecute.
     */
    private var filePathUri: Uri? = null
    private var bitmap: Bitmap? = null
    private val recordValue: ZCRecordValue
    private val requestCode: Int
    private val selectedImage: Uri?
    private val mActivity: Activity
    private val fragment: FormFragment
    private val fieldsLinearLayout: LinearLayout?

    override fun onPreExecute() {
        val selectedField = recordValue.field
        // Subform fields keep their layout under the user object "IMAGE_FIELD_UI_OBJECT" plus the
        // field name. Main-form fields are found by tag, so fieldsLinearLayout must be non-null
        // for them.
        val layout = if(selectedField.isSubformField){
            ZCBaseUtil.getUserObject("IMAGE_FIELD_UI_OBJECT" + selectedField.getFieldName()) as LinearLayout
        }else{
            fieldsLinearLayout!!.findViewWithTag(selectedField.getFieldName()) as LinearLayout
        }

        fieldValueBeforeSelectLayout = layout.findViewById(R.id.fieldValueBeforeSelect) as RelativeLayout
        previewLayoutAfterSelectLayout = layout.findViewById(R.id.previewLayoutAfterSelect) as RelativeLayout
        progressBarImageViewAfterImageUpload = layout.findViewById(R.id.progressBarImageViewAfterImageUpload) as ProgressBar
        imageDisabledView = layout.findViewById(R.id.imageDisabledView) as View

        // Hides the pick prompt and shows the preview with a spinner and a disabled overlay; the
        // crop, annotate and error branches of onPostExecute switch these back.
        fieldValueBeforeSelectLayout!!.setVisibility(View.GONE)
        progressBarImageViewAfterImageUpload!!.setVisibility(View.VISIBLE)
        previewLayoutAfterSelectLayout!!.setVisibility(View.VISIBLE)
        imageDisabledView!!.setVisibility(View.VISIBLE)

    }

    override fun doInBackground(vararg params: Any?): Exception? {
        try {
            // 6: image picked from the gallery, 32: result of the crop screen
            if (requestCode == 6 || requestCode == 32) {
                if (requestCode == 6) {
                    var picturePath: String? = ""
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    // Reads the MediaStore DATA column to get a file path; selectedImage must be
                    // non-null for code 6. If the cursor is null, picturePath stays empty and the
                    // copy is later made from the URI.
                    val cursor = mActivity.contentResolver.query(selectedImage!!, filePathColumn, null, null, null)
                    if (cursor != null) {
                        cursor.moveToFirst()
                        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                        picturePath = cursor.getString(columnIndex)
                        cursor.close()
                    }
                    // Decoded from the URI whether or not a path was found, bounded by 600×600.
                    bitmap = ZCFormUtil.decodeBitMapFromURI(mActivity, selectedImage, 600, 600)
                    var orientation = 0
                    // Rotation needs a file path. If EXIF reading fails, orientation stays 0, and
                    // a null decoded bitmap makes the !! throw, which is returned as the task's
                    // exception.
                    if (picturePath != null && picturePath.length > 0) {
                        recordValue.setOrgFilePath(picturePath)
                        try {
                            val exif = ExifInterface(picturePath)
                            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        } catch (e: Exception) {
                        }
                        bitmap = ZCFormUtil.rotateBitmap(bitmap!!, orientation)
                    }
                    // Three outcomes. A path with a crop dimension builds a URI for the crop and
                    // stores no copy yet. A path with dimension 1 copies from the path. No path
                    // copies from the URI. Example: dimension 1 with a null path goes to
                    // storeImageFromURI.
                    if (dimension != 1 && picturePath != null && picturePath.length > 0) {
                        if (FormUtilBase.isInternalStorage(picturePath)) {
                            filePathUri = FileProvider.getUriForFile(mActivity, mActivity.packageName +".provider", File(picturePath))
                        } else if (Build.VERSION.SDK_INT >= 24) {
                            filePathUri = FileProvider.getUriForFile(mActivity, mActivity.packageName +".provider", File(picturePath))
                        } else {
                            filePathUri = Uri.fromFile(File(picturePath))
                        }
                    } else if (picturePath != null && picturePath.length > 0) {
                        modifiedFilePath = ZCFormUtil.storeImagefromPath(picturePath, mActivity)
                        recordValue.setFilePath(modifiedFilePath!!)
                    } else {
                        modifiedFilePath = ZCFormUtil.storeImageFromURI(selectedImage, mActivity)
                        recordValue.setFilePath(modifiedFilePath!!)
                    }
                } else if (requestCode == 32) {
                    // The crop output comes from the static FormFragment.cropedImageFile and must
                    // be non-null. The file is deleted only after both the copy and the decode
                    // have read it.
                    val cropedImageFile = FormFragment.cropedImageFile
                    val picturePath = cropedImageFile!!.path
                    modifiedFilePath = ZCFormUtil.storeImagefromPath(picturePath, mActivity)
                    bitmap = ZCFormUtil.decodeBitmapFromFile(cropedImageFile.path, 600, 600)
                    recordValue.setFilePath(modifiedFilePath!!)
                    cropedImageFile.delete()
                }
            }
        } catch (e: Exception) {
            // Any failure reaches onPostExecute, which shows an alert instead of updating the
            // field.
            return e
        }
        return null
    }

    override fun onPostExecute(e: Exception?) {
        if (e == null) {
            // Restores the pick-prompt state, then asks the fragment to crop the picked URI with
            // request code 32.
            if (requestCode == 6 && dimension != 1 && filePathUri != null) {
                fieldValueBeforeSelectLayout!!.setVisibility(View.VISIBLE)
                progressBarImageViewAfterImageUpload!!.setVisibility(View.GONE)
                previewLayoutAfterSelectLayout!!.setVisibility(View.GONE)
                imageDisabledView!!.setVisibility(View.GONE)
                fragment.doCrop(filePathUri!!, dimension, 32)
            }
            // Reached by an uncropped pick (dimension 1), a pick whose crop could not start
            // because no URI was built, or a finished crop.
            if (requestCode == 6 && (dimension == 1 || filePathUri == null) || requestCode == 32) {
                // Annotate fields hand the image to ImageAnnotateActivity instead of setting it
                // directly.
                if(recordValue.getField().isAnnotate()) {
                    fieldValueBeforeSelectLayout!!.setVisibility(View.VISIBLE)
                    progressBarImageViewAfterImageUpload!!.setVisibility(View.GONE)
                    previewLayoutAfterSelectLayout!!.setVisibility(View.GONE)
                    imageDisabledView!!.setVisibility(View.GONE)
                    val intent = Intent(mActivity, ImageAnnotateActivity::class.java)
                    intent.putExtra("FILE_PATH", modifiedFilePath)
                    intent.putExtra("ZCFIELD_DISPLAY_NAME", selectedzcfield.getDisplayName())
                    intent.putExtra("IS_CANCEL_REQUIRED",true)
                    // This task, the record value and the bitmap are shared through user objects,
                    // and the result comes back under request code 12.
                    ZCBaseUtil.setUserObject("FORMFRAGMENT", this)
                    ZCBaseUtil.setUserObject("CAMERA_FIELD", recordValue)
                    ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmap)
                    fragment.startActivityForResult(intent, 12)
                }else {
                    // Marks a file as chosen and clears the field's text value.
                    recordValue.setFileSelected(true)
                    recordValue.setValue("")
                    val inputData = recordValue.getField().getZcUserInput()
                    if (inputData != null) {
                        // Submit-after-scan is turned on only for non-subform fields whose
                        // user-input settings ask for it.
                        if (inputData.isSubmitAfterScan && !recordValue.getField().isSubformField()) {
                            fragment.setSubmitAfterScan(true)
                        }
                    }
                    // Order: show the bitmap, move focus off any focused input, start the upload,
                    // then run the field's user-input handling.
                    fragment.setBitMapToImageField(bitmap, selectedzcfield, false)
                    val currentFocus = mActivity.currentFocus
                    if (currentFocus != null) {
                        fragment.requestFocusToParent()
                    }
                    fragment.checkAndDoUploadFile(recordValue.getField(), recordValue)
                    fragment.checkAndCallOnUserInput(selectedzcfield)
                }
            }

        }else{
            // On failure, restores the pick prompt and shows an alert.
            fieldValueBeforeSelectLayout!!.setVisibility(View.VISIBLE)
            progressBarImageViewAfterImageUpload!!.setVisibility(View.GONE)
            previewLayoutAfterSelectLayout!!.setVisibility(View.GONE)
            imageDisabledView!!.setVisibility(View.GONE)
            ZCBaseUtil.showAlertDialog(mActivity, "Image cannot be retrived", "")
        }
    }

    /**
     * Copies the constructor arguments; dimension is read from the field here, replacing the
     * default of 1.
     */
    init {
        selectedzcfield = recordValue.getField()
        dimension = selectedzcfield.getDimension()
        this.fieldsLinearLayout = fieldsLinearLayout
        this.fragment = fragment
        this.mActivity = mActivity
        this.selectedImage = selectedImage
        this.recordValue = recordValue
        this.requestCode = requestCode
    }
}
