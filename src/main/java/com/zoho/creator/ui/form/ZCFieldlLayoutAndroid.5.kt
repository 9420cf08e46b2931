package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.form.base.FormUtilBase
import java.io.File

// Layout of a single form field. The handlers below record, pick, play and remove the media
// values of audio, video and file fields, and show the dialogs behind them.
class ZCFieldlLayoutAndroid(context: Activity?, fragment: FormFragment, zcField: ZCField) : LinearLayout(context) {
    var recValue: ZCRecordValue? = null
    val fragment: FormFragment = fragment
    var mActivity: AppCompatActivity? = null
    var targetfilePath: String? = null
    private val zcField: ZCField = zcField
    private fun constructLayoutLambda29(
        zcLayout: ZCFieldlLayoutAndroid,
        previewLayoutAfterSelect: RelativeLayout,
        fieldValueBeforeSelectLayout: RelativeLayout,
        videoFile: File,
        view: View,
    ) {
        zcLayout.showVideoFieldOptions(previewLayoutAfterSelect, fieldValueBeforeSelectLayout, videoFile)
    }

    private fun constructLayoutLambda31(
        zcLayout: ZCFieldlLayoutAndroid,
        previewLayoutAfterSelect: RelativeLayout,
        fieldValueBeforeSelectLayout: RelativeLayout,
        videoFile: File,
        view: View,
    ) {
        zcLayout.showVideoFieldOptions(previewLayoutAfterSelect, fieldValueBeforeSelectLayout, videoFile)
    }

    private fun constructLayoutLambda32(
        zcLayout: ZCFieldlLayoutAndroid,
        mandatoryAlertView: LinearLayout,
        recordDuration: Int,
        view: View,
    ) {
        // Only an audio field with no recorded file starts a new recording; once filePath is
        // non-empty, taps here do nothing.
        if (zcLayout.recValue!!.filePath.length != 0) return
        zcLayout.requestFocus()
        // Tapping clears a shown mandatory-field alert; subform fields also keep the error on
        // recValue, so it is reset there too.
        if (mandatoryAlertView.visibility == VISIBLE) {
            mandatoryAlertView.visibility = GONE
            if (zcLayout.zcField.isSubformField) {
                zcLayout.recValue!!.errorOccured = false
                zcLayout.recValue!!.errorMessage = ""
            }
        }
        val ai = Intent(zcLayout.context, AudioRecordActivity::class.java)
        ai.putExtra("RECORD_DURATION", recordDuration)
        ai.putExtra("AUDIO_TITLE", zcLayout.zcField.fieldName)
        ai.putExtra("AUDIO_FIELD_ID", zcLayout.zcField.fieldName)
        ai.putExtra("Tooltip_Type", zcLayout.zcField.descriptiontype)
        ai.putExtra("Tooltip_Message", zcLayout.zcField.descriptionMessage)
        if (zcLayout.zcField.isSubformField) {
            ai.putExtra("IS_AUTO_SAVE_ENABLED", zcLayout.fragment.baseSubFormField!!.isAutoSaveEnabled)
        }
        // The millisecond timestamp names each recording, so two recordings made at least a
        // millisecond apart never share a file name.
        val audioFileName = System.currentTimeMillis().toString() + ".mp4"
        val outputAudioFile = ZCFormUtil.getOutputAudioFile(zcLayout.mActivity!!, audioFileName)
        if (outputAudioFile != null) {
            zcLayout.targetfilePath = outputAudioFile.path
            ai.putExtra("AUDIO_TARGET_FILE", zcLayout.targetfilePath)
            ai.putExtra("AUDIO_FILE_NAME", audioFileName)
            // Field and layout are parked under keys suffixed with the field name, so the result
            // of request 53 can find this layout again; two fields with the same name would
            // overwrite each other's entries.
            ZCBaseUtil.setUserObject("AUDIO_FIELD_OBJECT" + zcLayout.zcField.fieldName, zcLayout.zcField)
            ZCBaseUtil.setUserObject("AUDIO_FIELD_LAYOUT" + zcLayout.zcField.fieldName, zcLayout)
            // Started from the fragment rather than the activity, so the result with request code
            // 53 is delivered to the fragment.
            zcLayout.fragment.startActivityForResult(ai, 53)
        } else {
            // When no output file can be made, no recording is started and targetfilePath keeps
            // its earlier value.
            ZCToast.makeText(zcLayout.mActivity!!, zcLayout.resources.getString(R.string.form_error_failedtorecordaudio), Toast.LENGTH_SHORT).show()
        }
    }

    private fun constructLayoutLambda35(
        zcLayout: ZCFieldlLayoutAndroid,
        fieldValueBeforeSelect: RelativeLayout,
        playBackLayout: LinearLayout,
        playBackLayoutContainer: LinearLayout,
        v2: View,
    ) {
        val audioBuilder = AlertDialog.Builder(zcLayout.mActivity!!)
        val inflater = zcLayout.mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val alertView = inflater.inflate(R.layout.alert_dialog_listview, null)
        audioBuilder.setView(alertView)
        val audioListView = alertView.findViewById<View>(R.id.alertDialogListview) as ListView
        val dialogValues = ArrayList<ValueAndIconPair>()
        dialogValues.add(ValueAndIconPair(zcLayout.resources.getString(R.string.form_label_playaudio), zcLayout.resources.getString(R.string.icon_Play)))
        dialogValues.add(ValueAndIconPair(zcLayout.resources.getString(R.string.form_label_removeaudio), zcLayout.resources.getString(R.string.icon_Remove)))
        audioListView.adapter = AlertDialogListviewAdapter(zcLayout.mActivity!!, dialogValues)
        audioBuilder.setNegativeButton(zcLayout.resources.getString(R.string.ui_label_cancel), null)
        audioBuilder.create()
        // The options dialog is shown only after a target file path exists, that is once a
        // recording has been started from this layout.
        val targetFile = zcLayout.targetfilePath
        if (targetFile != null) {
            val dialog = audioBuilder.show()
            if (ZOHOCreator.getCurrentApplication() != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(zcLayout.context as Activity))
            ZCBaseUtil.customizeTextInAlertDialog(dialog, zcLayout.context as Activity)
            ZCBaseUtil.customizeTextInAlertDialog(dialog, zcLayout.context as Activity)
            audioListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                    val value = ((parent.adapter as AlertDialogListviewAdapter).getItem(position)!! as ValueAndIconPair).value
                    if (value == zcLayout.context.resources.getString(R.string.form_label_playaudio)) {
                        val uri = Uri.parse(zcLayout.targetfilePath)
                        val intent = Intent(Intent.ACTION_VIEW)
                        // The extension is the text after the last dot of the path
                        val pathParts = Regex("\\.").split(zcLayout.targetfilePath!!, 0).toTypedArray()
                        // For "/data/a/1700000000000.mp4" the split gives
                        // ["/data/a/1700000000000", "mp4"] and the extension is "mp4". A path with
                        // no dot yields the whole path as extension, and the MIME type then comes
                        // back null.
                        val extension = pathParts[pathParts.size - 1]
                        var mimeType: String? = null
                        if (extension != null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        }
                        // Internal storage files and, from Android N on, all files are shared
                        // through the FileProvider with read permission, as a plain file Uri
                        // cannot be handed to another app there.
                        if (FormUtilBase.isInternalStorage(zcLayout.targetfilePath!!)) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(zcLayout.mActivity!!, zcLayout.mActivity!!.packageName + ".provider", File(zcLayout.targetfilePath)), mimeType)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(zcLayout.mActivity!!, zcLayout.mActivity!!.packageName + ".provider", File(zcLayout.targetfilePath)), mimeType)
                        } else {
                            intent.setDataAndType(uri, mimeType)
                        }
                        // When no installed app can handle the intent, the built-in player is used
                        // so startActivity never throws for a missing handler.
                        val activities = zcLayout.context.packageManager.queryIntentActivities(intent, 0)
                        val isIntentSafe = activities.size > 0
                        if (isIntentSafe) {
                            zcLayout.mActivity!!.startActivity(intent)
                        } else {
                            ZCBaseUtil.getCustomAudioPlayer(zcLayout.targetfilePath, zcLayout.mActivity)
                        }
                    } else if (value == zcLayout.context.resources.getString(R.string.form_label_removeaudio)) {
                        // Removing audio counts as an edit, so leaving the form afterwards asks
                        // for confirmation.
                        zcLayout.fragment.setExitFormWithAlert(true)
                        val audioRemoveDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(zcLayout.mActivity!!, "", zcLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcLayout.zcField.displayName!!.toLowerCase()), zcLayout.mActivity!!.getString(R.string.ui_label_remove))
                        ZCBaseUtil.getAlertDialogButton(audioRemoveDialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            // The file is deleted before filePath is cleared, since the delete
                            // needs that path; every value field is then emptied so the record
                            // holds no stale reference.
                            ZCFormUtil.deleteFileFromPath(zcLayout.recValue!!.filePath)
                            zcLayout.recValue!!.fileSelected = false
                            zcLayout.recValue!!.filePath = ""
                            zcLayout.recValue!!.orgFilePath = ""
                            zcLayout.recValue!!.value = ""
                            zcLayout.recValue!!.fileValueId = ""
                            zcLayout.recValue!!.fileName = ""
                            // Any upload still running for the removed file is stopped, so it
                            // cannot refill the value after removal.
                            zcLayout.fragment.loadedForm!!.clearFileUploadThread(zcLayout.recValue!!.fileUploaderThreadId)
                            // The pick/record view comes back and the playback views are hidden,
                            // matching the now empty value.
                            fieldValueBeforeSelect.visibility = VISIBLE
                            playBackLayout.visibility = GONE
                            playBackLayoutContainer.visibility = GONE
                            audioRemoveDialog.dismiss()
                            // Runs after the value is cleared, so the input callback sees the
                            // field as empty.
                            zcLayout.fragment.checkAndCallOnUserInput(zcLayout.recValue!!.field)
                        }
                    }
                }
                // Any tap on an item closes the list; the remove confirmation is a separate dialog
                // and stays open.
                dialog.dismiss()
            }
        }
    }

    private fun constructLayoutLambda36(
        zcLayout: ZCFieldlLayoutAndroid,
        mandatoryAlertView: LinearLayout,
        v2: View,
    ) {
        // The picker opens only while no file value is held; a chosen file must be removed before
        // another can be picked.
        if (zcLayout.recValue!!.fileValue != null) return
        zcLayout.requestFocus()
        if (mandatoryAlertView.visibility == VISIBLE) {
            mandatoryAlertView.visibility = GONE
            if (zcLayout.zcField.isSubformField) {
                zcLayout.recValue!!.errorOccured = false
                zcLayout.recValue!!.errorMessage = ""
            }
        }
        // The record value is stored on the fragment under "UPLOADFILE" so the picked file can be
        // written to it when request 15 returns.
        zcLayout.fragment.setUserObject("UPLOADFILE", zcLayout.recValue)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        if (zcLayout.zcField.isSubformField) {
            ZCBaseUtil.setUserObject("FILE_UPLOAD_UI_OBJECT" + zcLayout.zcField.fieldName, zcLayout)
        }
        // The picker intent is stored with request code 15, which allows it to be started again
        // later, for example after the permission prompt below.
        zcLayout.fragment.storeFileUploadPickerIntent(intent, 15)
        // From SDK 29 the picker opens without asking for a storage permission; below that it
        // opens only when the check already passes, otherwise the check asks with request code
        // 103.
        if (FormUtilBase.isSDK29andAbove) {
            zcLayout.fragment.startActivityForResult(Intent.createChooser(intent, zcLayout.mActivity!!.resources.getString(R.string.form_mediafield_message_pickafile)), 15)
        } else if (AppPermissionsUtil.checkAppPermission(zcLayout.mActivity, zcLayout.fragment, 103, 51, true)) {
            zcLayout.fragment.startActivityForResult(Intent.createChooser(intent, zcLayout.mActivity!!.resources.getString(R.string.form_mediafield_message_pickafile)), 15)
        }
    }

    private fun constructLayoutLambda38(
        zcLayout: ZCFieldlLayoutAndroid,
        fieldValueBeforeSelect: RelativeLayout,
        previewLayoutAfterSelect: RelativeLayout,
        filePreviewTextView: ZCCustomTextView,
        v2: View,
    ) {
        val imageRemoveDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(zcLayout.mActivity!!, "", zcLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcLayout.zcField.displayName!!.toLowerCase()), zcLayout.mActivity!!.getString(R.string.ui_label_remove))
        // Nothing is removed until the positive button is pressed; the clearing work lives in
        // constructLayoutLambda38Lambda37.
        ZCBaseUtil.getAlertDialogButton(imageRemoveDialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            constructLayoutLambda38Lambda37(zcLayout, fieldValueBeforeSelect, previewLayoutAfterSelect, filePreviewTextView, imageRemoveDialog, it)
        }
    }
}
