package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.VideoFieldProperties
import com.zoho.creator.ui.form.base.FormUtilBase

class ZCFieldlLayoutAndroid : LinearLayout {
    val zcField: ZCField
    private var recValue: ZCRecordValue? = null
    private var subFormRecord: ZCRecord? = null
    private val fragment: FormFragment
    private var isUpdateEnabled = false
    private var isImageObtained = false

    constructor(activity: AppCompatActivity, fragment: FormFragment, field: ZCField, isUpdateEnabled: Boolean) : super(activity) {
        mActivity = activity
        this.fragment = fragment
        zcField = field
        this.isUpdateEnabled = isUpdateEnabled
    }

    // Shows the view / remove options for an already selected image
    private fun showSelectedImageOptions(previewLayoutAfterSelect: RelativeLayout, previewImageView: ImageView, fieldValueBeforeSelectLayout: RelativeLayout) {
        val builder = AlertDialog.Builder(mActivity!!)
        val dialogView = (mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_dialog_listview, null)
        builder.setView(dialogView)
        val listView = dialogView.findViewById<View>(R.id.alertDialogListview) as ListView
        val valueAndIconPairList = ArrayList<ValueAndIconPair>()
        // "View" is only offered once the image has been obtained. "Remove" is always offered.
        if (isImageObtained) {
            valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_viewphoto), resources.getString(R.string.icon_View)))
        }
        valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_removephoto), resources.getString(R.string.icon_Remove)))
        listView.adapter = AlertDialogListviewAdapter(mActivity!!, valueAndIconPairList)
        builder.setNegativeButton(resources.getString(R.string.ui_label_cancel), null)
        builder.create()
        val dialog = builder.show()
        if (ZOHOCreator.getCurrentApplication() != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(context as Activity))
        }

        ZCBaseUtil.customizeTextInAlertDialog(dialog, context as Activity)

        listView.setOnItemClickListener { parent, _, position, _ ->
            if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                val adapter = parent.adapter as AlertDialogListviewAdapter
                val item = adapter.getItem(position)!!
                val value = (item as ValueAndIconPair).value
                // The chosen row is matched by its localized label, so these strings must stay the
                // same as the ones used to build the list.
                if (value == context.resources.getString(R.string.form_label_viewphoto)) {
                    Intent(mActivity, ImageViewerForFileUploadActivity::class.java)
                    // The tag on the preview layout holds the selected bitmap. Without it there is
                    // nothing to show, so an error alert is displayed.
                    if (previewLayoutAfterSelect.tag != null) {
                        val bitmap = previewLayoutAfterSelect.tag as Bitmap
                        ZCBaseUtil.setUserObject("FORMACTIVITY", mActivity)
                        ZCBaseUtil.setUserObject("CAMERA_FIELD", recValue)
                        // Annotated images go to the annotation screen, which needs the original
                        // file bitmap as "BITMAPIMAGE" and the edited bitmap as "ANNOTATED_IMAGE".
                        // When annotationType is 1, or there is no file value, the plain preview
                        // further down is used instead.
                        if (recValue!!.fileValue != null && recValue!!.field.isAnnotate && recValue!!.field.annotationType != 1) {
                            // Annotated image: open it in the annotation screen instead of the plain preview
                            ZCBaseUtil.setUserObject("BITMAPIMAGE", recValue!!.fileValue as Bitmap)
                            ZCBaseUtil.setUserObject("ANNOTATED_IMAGE", bitmap)
                            val intent = Intent(mActivity, ImageAnnotateActivity::class.java)
                            intent.putExtra("ISANNOTATE", true)
                            intent.putExtra("ZCFIELD_DISPLAY_NAME", zcField.displayName)
                            intent.putExtra("IS_CANCEL_REQUIRED", false)
                            intent.putExtra("IS_UPDATE_ENABLED", isUpdateEnabled)
                            if (zcField.isSubformField) {
                                // For subform fields, the result handler for request code 12 looks
                                // this layout up by field name, so it is registered before the
                                // activity starts.
                                ZCBaseUtil.setUserObject("IMAGE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
                            }
                            fragment.startActivityForResult(intent, 12)
                            dialog.dismiss()
                            return@setOnItemClickListener
                        }
                        ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmap)
                        ZCFormUtil.previewImageFromThumb(mActivity!!, previewImageView, recValue, bitmap)
                    } else {
                        ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.getString(R.string.form_mediafield_error_message), "")
                    }
                } else if (value == context.resources.getString(R.string.form_label_removephoto)) {
                    // The form is marked so that leaving it asks for confirmation, even if the
                    // removal below is then cancelled.
                    fragment.setExitFormWithAlert(true)
                    val message = mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcField.displayName!!.toLowerCase())
                    val removeDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity!!, "", message, mActivity!!.getString(R.string.ui_label_remove))
                    ZCBaseUtil.getAlertDialogButton(removeDialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        recValue!!.fileName = null
                        recValue!!.fileValue = null
                        // Every stored reference to the file is cleared together with the value,
                        // so the record no longer points at the removed image.
                        recValue!!.fileValueId = ""
                        recValue!!.value = ""
                        recValue!!.setAnnotateJson("", "")
                        // The local copy is deleted before filePath is reset, because the path is
                        // needed to find the file.
                        ZCFormUtil.deleteFileFromPath(recValue!!.filePath)
                        recValue!!.filePath = ""
                        recValue!!.orgFilePath = ""
                        // After removal, an annotationType of 1 on this field becomes 3. Any other
                        // value is left as it is.
                        if (zcField.isAnnotate && zcField.annotationType == 1) {
                            zcField.annotationType = 3
                        }
                        if (zcField.isHasZiaField) {
                            // Values filled from the removed image are no longer valid
                            for (field in zcField.baseZiaFields) {
                                field.recordValue!!.value = ""
                                field.isRebuildRequired = true
                            }
                        }
                        previewLayoutAfterSelect.visibility = View.GONE
                        fieldValueBeforeSelectLayout.visibility = View.VISIBLE
                        // Any upload still running for this value is cleared, so a removed image
                        // is not uploaded afterwards.
                        fragment.loadedForm!!.clearFileUploadThread(recValue!!.fileUploaderThreadId)
                        removeDialog.dismiss()
                        // Runs after the value is cleared, so input listeners see the field as
                        // empty.
                        fragment.checkAndCallOnUserInput(recValue!!.field)
                    }
                    // This flag is set once "remove" is chosen, before the user confirms or
                    // cancels the removal dialog.
                    recValue!!.isFileSelected = true
                }
            }
            // Closes the options dialog after every tap. The early return above dismisses it on
            // its own.
            dialog.dismiss()
        }
    }

    // Handles a click on the video field: upload / record choice or direct recording
    private fun onVideoFieldClick(mandatoryAlertView: LinearLayout) {
        requestFocus()
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE

            // In subforms the error state is also kept on the record value, so it is reset here
            // together with the alert view.
            if (zcField.isSubformField) {
                recValue!!.isErrorOccured = false
                recValue!!.errorMessage = ""
            }
        }

        if (zcField.isSubformField) {
            // Subform rows share one fragment, so this layout and its row record are registered by
            // field name for the result handler to find.
            ZCBaseUtil.setUserObject("VIDEO_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
            ZCBaseUtil.setUserObject("VIDEO_FIELD_SUBFORM_RECORD_OBJECT" + zcField.fieldName, subFormRecord)
        }

        if (zcField.isAllowFromGallery) {
            val builder = AlertDialog.Builder(mActivity!!)
            val dialogView = (mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_dialog_listview, null)
            builder.setView(dialogView)
            // A descriptiontype of 1 shows the field description as a tooltip above the options.
            if (zcField.descriptiontype == 1) {
                val toolTipMessage: TextView = dialogView.findViewById<View>(R.id.ToolTipMessage) as ZCCustomTextView
                toolTipMessage.visibility = View.VISIBLE
                toolTipMessage.text = zcField.descriptionMessage
            }
            val listView = dialogView.findViewById<View>(R.id.alertDialogListview) as ListView
            val valueAndIconPairList = ArrayList<ValueAndIconPair>()
            valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_uploadvideo), resources.getString(R.string.icon_Upload)))
            valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_recordvideo), resources.getString(R.string.icon_Video)))
            listView.adapter = AlertDialogListviewAdapter(mActivity!!, valueAndIconPairList)
            builder.setNegativeButton(resources.getString(R.string.ui_label_cancel), null)
            builder.create()
            val dialog = builder.show()
            if (ZOHOCreator.getCurrentApplication() != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(context as Activity))
            }

            ZCBaseUtil.customizeTextInAlertDialog(dialog, context as Activity)

            listView.setOnItemClickListener { _, _, position, _ ->
                if (position == 0) {
                    ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                    val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    galleryIntent.type = "video/*"

                    // The intent and request code 31 are stored on the fragment before the
                    // permission check. If permission has to be asked first, the pick can then be
                    // started once it is granted.
                    fragment.storeGalleryIntentDetails(galleryIntent, 31)

                    val activities = context.packageManager.queryIntentActivities(galleryIntent, 0)
                    if (activities.size > 0) {
                        // Request codes differ by SDK level (108 on 29 and above, 103 below), so
                        // the permission result can tell which storage permission set was asked
                        // for.
                        val galleryPermissionCode = if (FormUtilBase.isSDK29andAbove()) 108 else 103
                        if (AppPermissionsUtil.checkAppPermission(mActivity, fragment, galleryPermissionCode, 50, true)) {
                            fragment.startActivityForResult(galleryIntent, 31)
                        }
                    } else {
                        // No app on the device can handle the video pick intent, so the user gets
                        // an alert instead of a gallery launch.
                        ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.form_message_noactionstoperform), "")
                    }
                } else {
                    // Recording only starts when no file is attached yet and no compression is
                    // running. Otherwise the tap on "record" just closes the dialog.
                    if (recValue!!.filePath.length == 0 && !fragment.isVideoCompressionRunning) {
                        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

                        // Ensure that there's a camera activity to handle the intent
                        if (intent.resolveActivity(mActivity!!.packageManager) != null) {
                            ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                            val videoRecorderIntent = CameraUtil.getVideoRecorderIntent(context, VideoFieldProperties().apply {
                                recordDuration = zcField.duration
                            })
                            // Request code 30 is stored before the permission check so recording
                            // can resume after the user grants camera permission.
                            fragment.storeCameraDetails(videoRecorderIntent, 30)
                            val permissionCode = if (FormUtilBase.isSDK29andAbove()) 110 else 111
                            if (AppPermissionsUtil.checkAppPermission(mActivity, fragment, permissionCode, 44, true)) {
                                fragment.startActivityForResult(videoRecorderIntent, 30)
                            }
                        }
                    }
                }
                dialog.dismiss()
            }
        } else {
            if (recValue!!.filePath.length == 0 && !fragment.isVideoCompressionRunning) {
                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                // The field duration is passed to the system camera as its duration limit, since
                // this path uses the plain capture intent rather than the in-app recorder.
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, zcField.duration)
                // The capture intent is stored on the fragment here and again after the camera
                // check below. Both calls pass the same intent and code 30.
                fragment.storeCameraDetails(takeVideoIntent, 30)

                // Ensure that there's a camera activity to handle the intent
                if (takeVideoIntent.resolveActivity(mActivity!!.packageManager) != null) {
                    ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                    fragment.storeCameraDetails(takeVideoIntent, 30)
                    val activities = context.packageManager.queryIntentActivities(takeVideoIntent, 0)
                    if (activities.size > 0) {
                        val permissionCode = if (FormUtilBase.isSDK29andAbove()) 109 else 100
                        if (AppPermissionsUtil.checkAppPermission(mActivity, fragment, permissionCode, 44, true)) {
                            fragment.startActivityForResult(takeVideoIntent, 30)
                        }
                    } else {
                        ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.form_message_noactionstoperform), "")
                    }
                }
            }
        }
    }

    internal var mActivity: AppCompatActivity? = null
}
