/*
 * Loads a file the user picked for a form's file or image field on a background thread, then shows
 * it in that field's layout. onPreExecute shows the progress bar and disables the field's edit
 * text. doInBackground works out the file's name, size and kind from its URI. It then decodes a
 * bitmap for images, or attaches a stream for other files, to the record value and returns a
 * status code. onPostExecute switches the field's layout to its preview, stores the name and value
 * on the record value, and asks the fragment to upload. The three phases share the URI, record
 * value, name, size, bitmap and flag fields.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.database.Cursor
import android.graphics.Bitmap
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class FileUploadTask(selectedFileUri: Uri, recordValue: ZCRecordValue, mActivity: Activity?, fragment: FormFragment, fieldsLinearLayout: LinearLayout?) : AsyncTask<Any, Void, Int>() {

    private var mActivity: Activity? = null
    private var fragment: FormFragment? = null
    private var fieldsLinearLayout: LinearLayout? = null
    private var fieldValueEditText: ZCCustomEditText? = null
    /**
     * flag starts as success (0) and can only change to error_occured (1) or
     * file_size_limit_exceed (2), the codes onPostExecute compares against.
     */
    private var result_success = 0
    private var flag = result_success
    private var parentlayout: LinearLayout? = null
    private var selectedFileUri: Uri? = null
    /**
     * -1 means no size was found; it stays -1 for a content row without a SIZE column and for any
     * scheme other than file or content.
     */
    private var size: Long = -1
    private var recordValue: ZCRecordValue? = null
    private var selectedzcfield: ZCField? = null
    private var bitmap: Bitmap? = null
    private var fileName: String? = ""
    /**
     * Set in doInBackground; it decides which of onPostExecute's two success branches runs.
     */
    private var isImageFileSelected = false
    private val progressBar: RelativeLayout

    private val error_occured = 1
    private val file_size_limit_exceed = 2

    /**
     * The fragment's view must already exist, because the progress bar is looked up here at
     * construction.
     */
    init {
        this.selectedFileUri = selectedFileUri
        this.recordValue = recordValue
        selectedzcfield = recordValue.field
        this.mActivity = mActivity
        this.fragment = fragment
        this.fieldsLinearLayout = fieldsLinearLayout
        progressBar = fragment.fragmentView!!.findViewById(fragment.progressBarId)
    }

    @SuppressLint("NewApi")
    override fun doInBackground(vararg params: Any): Int? {
        val cr = mActivity!!.contentResolver
        val uriScheme: String? = selectedFileUri!!.getScheme()
        var uriType: String? = ""

        // A URI whose scheme is neither file nor content skips both branches, keeping an empty
        // type and a size of -1, and so is treated as a non-image file.
        if (uriScheme == "file") {
            fileName = selectedFileUri!!.lastPathSegment

            if (fileName != null) {
                // Only the part after the last dot counts as the extension, so "a.b.png" gives
                // "png".
                val fileNameSplit = fileName!!.split("\\.".toRegex()).toTypedArray()
                var uriExtension: String? = null

                if (fileNameSplit.size > 1) {
                    uriExtension = fileNameSplit[fileNameSplit.size - 1]
                }

                if (uriExtension != null && ZCBaseUtil.supportedImageFormats.contains(uriExtension)) {
                    uriType = "image"
                } else {
                    uriType = ""
                }
                try {
                    val inputstream: InputStream? = cr.openInputStream(selectedFileUri!!)
                    // available() is taken as the size; if opening fails, flag becomes
                    // error_occured but the method carries on and still returns that error.
                    size = inputstream!!.available().toLong()
                } catch (e: Exception) {
                    flag = error_occured
                }
            } else {
                uriType = ""
            }
        } else if (uriScheme == "content") {

            // getType gives a MIME type such as "image/jpeg", cut below to its first part,
            // "image"; a null type stays null and later fails the image test.
            uriType = cr.getType(selectedFileUri!!)
            val returnCursor: Cursor? = cr.query(selectedFileUri!!, null, null, null, null);
            if (returnCursor != null && returnCursor.moveToFirst()) {
                val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) {
                    fileName = returnCursor.getString(nameIndex)
                }
                if (sizeIndex >= 0) {
                    size = returnCursor.getLong(sizeIndex)
                }
                if (null == fileName) {
                    fileName = ""
                }
                returnCursor.close()
                if (uriType != null) {
                    val uriTypeSplit = uriType.split("/".toRegex()).toTypedArray()
                    uriType = uriTypeSplit[0]
                }
            } else {
                // A null or empty cursor returns the error code here, before any size check.
                flag = error_occured
                return flag
            }
        }
        // Size limit of 50 MB
        if (((size / (1000 * 1000)).toDouble() <= 50)) {
            if (uriType.equals("image")) {
                isImageFileSelected = true
                // When a file-system path is found it is kept as orgFilePath and used to read the
                // EXIF orientation; without one, the bitmap is rotated with ORIENTATION_UNDEFINED.
                val fileUriPath = ZCFormUtil.getPath(mActivity!!, selectedFileUri!!)

                if (fileUriPath != null) {
                    recordValue!!.orgFilePath = fileUriPath
                    var exifInterface: ExifInterface? = null
                    try {
                        // An unreadable EXIF block leaves exifInterface null, so the orientation
                        // stays undefined.
                        exifInterface = ExifInterface(fileUriPath)
                    } catch (e: IOException) {

                    }
                    var orientation: Int = ExifInterface.ORIENTATION_UNDEFINED
                    if (exifInterface!=null){
                        orientation = exifInterface!!.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED)
                    }

                    // A null decode leaves bitmap null, which onPostExecute reports with the
                    // could-not-retrieve alert.
                    val decodedBitmap = ZCFormUtil.decodeBitMapFromURI(mActivity!!, selectedFileUri!!,900,900)
                    if (decodedBitmap != null) {
                        bitmap = ZCFormUtil.rotateBitmap(decodedBitmap, orientation)
                    }

                }
                else{
                    val decodedBitmap = ZCFormUtil.decodeBitMapFromURI(mActivity!!, selectedFileUri!!,900,900)
                    if (decodedBitmap != null) {
                        bitmap = ZCFormUtil.rotateBitmap(decodedBitmap, ExifInterface.ORIENTATION_UNDEFINED)
                    }
                }

            } else {
                isImageFileSelected = false
                try {
                    // A FileNotFoundException is swallowed, leaving the file value unset; flag
                    // still reads success, so onPostExecute shows the could-not-retrieve alert.
                    val inputStream = cr.openInputStream(selectedFileUri!!)
                    recordValue!!.setFileValue(inputStream!!)
                } catch (e: FileNotFoundException) {
                }

            }
        } else {
            flag = file_size_limit_exceed
        }
        return flag
    }

    override fun onPostExecute(result: Int) {

        // Both success branches need their payload (a bitmap, or a file value with a name) and
        // fall back to an alert without it.
        if (result == result_success) {

                if (isImageFileSelected) {
                    if (bitmap != null) {
                        selectedzcfield!!.recordValue!!.isFileUploadImageType = true
                        recordValue!!.isFileSelected = true
                        recordValue!!.value = ""
                        val field = recordValue!!.field
                        var lay: LinearLayout
                        // A subform field's layout is not inside fieldsLinearLayout; it is read
                        // from ZCBaseUtil's user objects under "FILE_UPLOAD_UI_OBJECT" plus the
                        // field name, and only these success paths remove that entry.
                        if (field.isSubformField) {
                            lay = ZCBaseUtil.getUserObject("FILE_UPLOAD_UI_OBJECT" + field.fieldName) as LinearLayout
                            ZCBaseUtil.removeUserObject("FILE_UPLOAD_UI_OBJECT" + field.fieldName)
                        } else {
                            lay = fieldsLinearLayout!!.findViewWithTag(field.fieldName)
                        }
                        val beforeSelectLayout = lay.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
                        val afterSelectLayout = lay.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
                        val imageLayout = lay.findViewById<RelativeLayout>(R.id.previewImageLayout)
                        val fileLayout = lay.findViewById<LinearLayout>(R.id.filePreviewLayout)
                        beforeSelectLayout.visibility = View.GONE
                        afterSelectLayout.visibility = View.VISIBLE
                        fileLayout.visibility = View.GONE
                        imageLayout.visibility = View.VISIBLE
                        val imagePreview = lay.findViewById<ImageView>(R.id.previewImageView)
                        imagePreview.setImageBitmap(bitmap)
                        // The bitmap is also kept as the preview layout's tag, besides being set
                        // as the record's file value.
                        afterSelectLayout.tag = bitmap
                        recordValue!!.setFileValue(bitmap)

                        if (mActivity!!.getCurrentFocus() != null) {
                            fragment!!.requestFocusToParent()
                        }
                        if (fileName != null) {
                            recordValue!!.setFileName(fileName)
                        }
                        progressBar.setVisibility(View.GONE)
                        // The upload check runs before the user-input callback, and both run only
                        // after the record value holds the file and its name.
                        fragment!!.checkAndDoUploadFile(recordValue!!.field, recordValue!!)
                        fragment!!.checkAndCallOnUserInput(field)
                    } else {

                        ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.resources.getString(R.string.could_not_retrieve_file), "")
                    }
                } else {
                    if (fileName != null && recordValue!!.getFileValue() != null) {

                        selectedzcfield!!.recordValue!!.isFileUploadImageType = false
                        recordValue!!.isFileSelected = true
                        // Spaces become underscores, so "my file.pdf" is shown and stored as
                        // "my_file.pdf".
                        if (fileName!!.contains(" ")) {
                            fileName = fileName!!.replace(" ", "_")
                        }
                        // A name over 50 characters that contains a dot keeps only the text before
                        // the first dot plus the last extension, so "scan.of.quarterly.report.pdf"
                        // becomes "scan.pdf". The part before the first dot is not shortened. A
                        // name with no dot is cut to its first 49 characters.
                        if (fileName!!.length > 50) {
                            if (fileName!!.contains(".")) {
                                val f = fileName!!.split("\\.".toRegex()).toTypedArray()
                                var nam: String?
                                var ext: String
                                if (f.size > 0) {
                                    nam = f[0].substring(0, f[0].length)
                                    if (f.size > 2) {
                                        ext = f[f.size - 1]
                                        nam = nam + "." + ext
                                    } else if (f.size > 1) {
                                        ext = f[1]
                                        nam = nam + "." + ext
                                    }
                                    fileName = nam
                                }
                            } else {
                                fileName = fileName!!.substring(0, 49)
                            }
                        }
                        // With no dot, lastIndexOf gives -1, so ext becomes the whole name.
                        val ext = fileName!!.substring(fileName!!.lastIndexOf(".") + 1)

                        if (selectedzcfield!!.isSubformField) {
                            parentlayout = ZCBaseUtil.getUserObject("FILE_UPLOAD_UI_OBJECT" + selectedzcfield!!.fieldName) as LinearLayout
                            ZCBaseUtil.removeUserObject("FILE_UPLOAD_UI_OBJECT" + selectedzcfield!!.fieldName)
                        } else {
                            parentlayout = fieldsLinearLayout!!.findViewWithTag(selectedzcfield!!.fieldName)
                        }
                        val beforeSelectLayout = parentlayout!!.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
                        val afterSelectLayout = parentlayout!!.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
                        beforeSelectLayout.visibility = View.GONE
                        afterSelectLayout.visibility = View.VISIBLE
                        val imgLayout = parentlayout!!.findViewById<RelativeLayout>(R.id.previewImageLayout)
                        val fileLayout = parentlayout!!.findViewById<LinearLayout>(R.id.filePreviewLayout)
                        imgLayout.visibility = View.GONE
                        fileLayout.visibility = View.VISIBLE
                        val fileNameTextView = parentlayout!!.findViewById<ZCCustomTextView>(R.id.filePreviewTextView)
                        fileNameTextView.text = fileName
                        val fileTypeImageView = parentlayout!!.findViewById<ZCCustomTextView>(R.id.imgViewForFileIconAfterFileUploaded)
                        fileTypeImageView.text = ZCFormUtil.getFileTypeIconString(ext, mActivity!!)
                        recordValue!!.setFileName(fileName)
                        progressBar.setVisibility(View.GONE)
                        fragment!!.checkAndDoUploadFile(recordValue!!.field, recordValue!!)
                        fragment!!.checkAndCallOnUserInput(selectedzcfield!!)
                    } else {

                        ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.resources.getString(R.string.could_not_retrieve_file), "")
                    }
                }
                // Hides the progress bar again after either the preview or the alert, whichever
                // the branch took.
                progressBar.setVisibility(View.GONE)
        } else {
            progressBar.setVisibility(View.GONE)
            if (result == error_occured) {

                ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.getString(R.string.file_cannot_be_loaded), "")
            } else if (result == file_size_limit_exceed) {
                // The attempted size in bytes is logged as an analytics event before the alert is
                // shown.
                val hashMap = HashMap<String, String>(2)
                hashMap.put("File size of the file tried to upload", size.toString())
                ZOHOCreator.addJAnalyticsEvent(4020, hashMap)
                ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.getString(R.string.form_label_filesizeexceeds), "")
            }
        }
        // Re-enables the edit text disabled in onPreExecute, whatever the result.
        fieldValueEditText?.setEnabled(true)
    }


    /**
     * Runs on the UI thread before doInBackground and finds the field's layout the same way
     * onPostExecute does, but leaves a subform's user-object entry in place for onPostExecute to
     * use.
     */
    override fun onPreExecute() {

        progressBar.setVisibility(View.VISIBLE)
        val field = recordValue!!.field
        val lay: LinearLayout
        if (field.isSubformField) {
            lay = ZCBaseUtil.getUserObject("FILE_UPLOAD_UI_OBJECT" + field.fieldName) as LinearLayout
        } else {
            lay = fieldsLinearLayout!!.findViewWithTag(field.fieldName)
        }
        fieldValueEditText = lay.findViewById<ZCCustomEditText>(R.id.mediaFieldValueEditText)
        fieldValueEditText!!.setEnabled(false);
    }
}
