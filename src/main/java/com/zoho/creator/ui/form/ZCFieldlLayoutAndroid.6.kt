package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import java.util.ArrayList

// Click and dialog handlers for the file, photo, signature and subform parts of the field layout.
class ZCFieldlLayoutAndroid @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * fragment and zcField must be assigned before any of these handlers run, or access throws.
     */
    private lateinit var fragment: FormFragment
    private lateinit var zcField: ZCField

    /**
     * Every handler dereferences this with !!, so it must be set before any click.
     */
    private var recValue: ZCRecordValue? = null

    var mActivity: AppCompatActivity? = null

    /**
     * This gates opening the signature screen in onSignatureClicked.
     */
    private var isImageObtained = false
    private var isBitmapLoaderRunning = false


    companion object {

        private fun showPreviewOptionsDialog(fieldLayout: ZCFieldlLayoutAndroid, previewLayout: RelativeLayout, previewImageView: ImageView, fileUploadLayout: RelativeLayout, txtViewFilePreview: ZCCustomTextView, view: View) {
            val builder = AlertDialog.Builder(fieldLayout.mActivity!!)
            val inflater = fieldLayout.mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.alert_dialog_listview, null)

            builder.setView(dialogView)
            val listView = dialogView.findViewById<View>(R.id.alertDialogListview) as ListView

            val options: ArrayList<ValueAndIconPair> = ArrayList()
            // The "view photo" option is left out while the bitmap loader is running, so the
            // preview tag may not hold a Bitmap yet. "Remove photo" is always offered.
            if (!fieldLayout.isBitmapLoaderRunning) {
                options.add(ValueAndIconPair(
                        fieldLayout.resources.getString(R.string.form_label_viewphoto),
                        fieldLayout.resources.getString(R.string.icon_View)))
            }

            options.add(ValueAndIconPair(
                    fieldLayout.resources.getString(R.string.form_label_removephoto),
                    fieldLayout.resources.getString(R.string.icon_Remove)))


            //Set adapter to listview
            listView.adapter = AlertDialogListviewAdapter(fieldLayout.mActivity!!, options)
            builder.setNegativeButton(fieldLayout.resources.getString(R.string.ui_label_cancel), null)
            builder.create()
            val alertDialog = builder.show()

            // The negative button is themed only when a current application is set. The text
            // customization below always runs.
            if (ZOHOCreator.currentApplication != null) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(fieldLayout.context as Activity))
            }
            // This casts the context to Activity, so the layout must be inflated with an Activity
            // context.
            ZCBaseUtil.customizeTextInAlertDialog(alertDialog, fieldLayout.context as Activity)

            //OnItemClick of the listview
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, clickedView, i, _ ->

                if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                    val valueAndIconPair = parent.adapter.getItem(i) as ValueAndIconPair
                    val optionSelected = valueAndIconPair.value
                    val viewPhotoStr = fieldLayout.context.resources.getString(R.string.form_label_viewphoto)
                    val removePhotoStr = fieldLayout.context.resources.getString(R.string.form_label_removephoto)

                    // The chosen option is matched by its localized label text, so the two labels
                    // must stay distinct in every locale.
                    if (optionSelected == viewPhotoStr) {
                        val intent = Intent(fieldLayout.context, ImageViewerForFileUploadActivity::class.java)
                        intent.putExtra("ZCFIELD_DISPLAY_NAME", fieldLayout.zcField.displayName)
                        intent.putExtra("IS_CANCEL_REQUIRED", false)
                        // The preview layout's tag must already hold a Bitmap when "view photo" is
                        // picked; any other tag value makes this cast throw.
                        val bitmapDrawable = previewLayout.tag as Bitmap
                        ZCBaseUtil.setUserObject("FORMACTIVITY", fieldLayout.mActivity)
                        ZCBaseUtil.setUserObject("CAMERA_FIELD", fieldLayout.recValue)
                        ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmapDrawable)
                        ZCFormUtil.previewImageFromThumb(fieldLayout.mActivity!!, previewImageView, fieldLayout.recValue, bitmapDrawable);
                    } else if (optionSelected == removePhotoStr) {
                        // This is set as soon as "remove" is picked, before the user confirms, so
                        // cancelling the confirmation still leaves the flag set.
                        fieldLayout.fragment.exitFormWithAlert = true

                        val message: String = fieldLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, fieldLayout.zcField.displayName!!.toLowerCase())
                        val alertDialogWithPositiveAndNegativeButtons = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(fieldLayout.mActivity!!, "", message, fieldLayout.mActivity!!.getString(R.string.ui_label_remove))
                        val btn = ZCBaseUtil.getAlertDialogButton(alertDialogWithPositiveAndNegativeButtons, DialogInterface.BUTTON_POSITIVE)

                        // The positive button gets its own listener instead of a builder callback,
                        // so the dialog closes only through the dismiss call at the end.
                        btn.setOnClickListener { view ->

                            fieldLayout.recValue!!.isFileUploadImageType = false

                            fileUploadLayout.visibility = VISIBLE
                            previewLayout.visibility = GONE
                            txtViewFilePreview.text = ""
                            fieldLayout.recValue!!.fileName = null
                            fieldLayout.recValue!!.isFileSelected = true
                            fieldLayout.recValue!!.fileValue = null
                            fieldLayout.recValue!!.value = ""
                            fieldLayout.recValue!!.fileValueId = ""
                            // The file is deleted before filePath is blanked, because the deletion
                            // reads the current path.
                            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
                            fieldLayout.recValue!!.filePath = ""
                            fieldLayout.recValue!!.orgFilePath = ""

                            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.zcField)
                            alertDialogWithPositiveAndNegativeButtons.dismiss()

                        }
                    }
                }
                // The options dialog is dismissed after every item click, even when the adapter
                // check above fails.
                alertDialog.dismiss()
            }


        }


        /**
         * The positive-button handler for clearing a file upload. It resets the record value the
         * same way the "remove photo" path does, and also drops the upload thread.
         */
        private fun onClearFileClicked(fieldLayout: ZCFieldlLayoutAndroid, fileUploadLayout: RelativeLayout, previewLayout: RelativeLayout, txtViewFilePreview: ZCCustomTextView, alertDialogWithPositiveAndNegativeButtons: AlertDialog, view: View) {

            fieldLayout.recValue!!.isFileUploadImageType = false

            // This flag is set here, after confirmation, unlike in the photo-remove path where it
            // is set earlier.
            fieldLayout.fragment.exitFormWithAlert = true

            fileUploadLayout.visibility = VISIBLE
            previewLayout.visibility = GONE
            txtViewFilePreview.text = ""
            fieldLayout.recValue!!.fileName = null
            fieldLayout.recValue!!.isFileSelected = true
            fieldLayout.recValue!!.fileValue = null
            fieldLayout.recValue!!.value = ""
            fieldLayout.recValue!!.fileValueId = ""
            // The file is deleted before filePath is cleared, because the deletion needs the old
            // path.
            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
            fieldLayout.recValue!!.filePath = ""
            fieldLayout.recValue!!.orgFilePath = ""

            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.zcField)

            // This runs after the record value is cleared but still reads fileUploaderThreadId,
            // which is never reset here. It needs loadedForm to be non-null.
            fieldLayout.fragment.loadedForm!!.clearFileUploadThread(fieldLayout.recValue!!.fileUploaderThreadId)

            alertDialogWithPositiveAndNegativeButtons.dismiss()

        }

        /**
         * This only shows the confirmation. Nothing changes until the positive button runs
         * onRemoveSignatureConfirmed.
         */
        private fun showRemoveSignatureDialog(fieldLayout: ZCFieldlLayoutAndroid, signatureImageView: ImageView, fileUploadLayout: LinearLayout, signatureLayout: LinearLayout, view: View) {
            val message: String = fieldLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, fieldLayout.zcField.displayName!!.toLowerCase())
            val alertDialogWithPositiveAndNegativeButtons = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(fieldLayout.mActivity!!, "", message, fieldLayout.mActivity!!.getString(R.string.ui_label_remove))
            val btn = ZCBaseUtil.getAlertDialogButton(alertDialogWithPositiveAndNegativeButtons, DialogInterface.BUTTON_POSITIVE)

            // The dialog is passed in so the confirm handler can dismiss it itself.
            btn.setOnClickListener { view -> onRemoveSignatureConfirmed(fieldLayout, signatureImageView, fileUploadLayout, signatureLayout, alertDialogWithPositiveAndNegativeButtons, view) }
        }

        private fun onRemoveSignatureConfirmed(fieldLayout: ZCFieldlLayoutAndroid, signatureImageView: ImageView, fileUploadLayout: LinearLayout, signatureLayout: LinearLayout, alertDialogWithPositiveAndNegativeButtons: AlertDialog, view: View) {

            fieldLayout.fragment.exitFormWithAlert = true

            // isFileSelected becomes true even though the value is being emptied, the same as in
            // the other remove paths.
            fieldLayout.recValue!!.isFileSelected = true
            signatureImageView.setImageBitmap(null)
            fieldLayout.recValue!!.fileValue = null
            fieldLayout.recValue!!.value = ""
            fieldLayout.recValue!!.fileName = null
            fieldLayout.recValue!!.fileValueId = ""
            // The file is deleted before filePath is blanked, because the deletion reads the
            // current path.
            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
            fieldLayout.recValue!!.filePath = ""
            fieldLayout.recValue!!.orgFilePath = ""

            fieldLayout.fragment.loadedForm!!.clearFileUploadThread(fieldLayout.recValue!!.fileUploaderThreadId)

            fileUploadLayout.visibility = VISIBLE
            signatureLayout.visibility = GONE
            alertDialogWithPositiveAndNegativeButtons.dismiss()
            // This uses the record value's own field rather than zcField, and runs after the
            // layout is updated and the dialog is dismissed.
            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.recValue!!.field)
        }

        private fun onSignatureClicked(fieldLayout: ZCFieldlLayoutAndroid, mandatoryAlertView: LinearLayout, fileUploadEditText: ZCCustomEditText, view: View) {
            // A signature screen is opened only when no file value exists. An existing signature
            // has to go through the remove dialog first.
            if (fieldLayout.recValue!!.fileValue == null) {
                fieldLayout.requestFocus()
                if (mandatoryAlertView.visibility == VISIBLE) {
                    mandatoryAlertView.visibility = GONE
                    fieldLayout.clearColorFiter(fileUploadEditText)
                }

                // Without isImageObtained the click does nothing beyond clearing the mandatory
                // alert.
                if (fieldLayout.isImageObtained) {
                    ZCBaseUtil.setUserObject("SIGNATURERECVALUE", fieldLayout.recValue)
                    val signIntent = Intent(fieldLayout.mActivity, SignatureFieldActivity::class.java)
                    signIntent.putExtra("Tooltip_Type", fieldLayout.zcField.descriptiontype)
                    signIntent.putExtra("Tooltip_Message", fieldLayout.zcField.descriptionMessage)
                    signIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

                    if (fieldLayout.zcField.isSubformField) {
                        // The key is suffixed with the field name so several signature fields
                        // inside subforms keep separate layout objects.
                        ZCBaseUtil.setUserObject("SIGNATURE_FIELD_UI_OBJECT" + fieldLayout.zcField.fieldName, fieldLayout)
                    }

                    // Request code 14 is the signature result; the subform paths below use 3.
                    fieldLayout.fragment.startActivityForResult(signIntent, 14)
                }
            }
        }

        private fun onSubformClicked(fieldLayout: ZCFieldlLayoutAndroid, mandatoryAlertView: LinearLayout, fileUploadEditText: ZCCustomEditText, view: View) {
            fieldLayout.fragment.exitFormWithAlert = true

            fieldLayout.requestFocus()
            if (mandatoryAlertView.visibility == VISIBLE) {
                mandatoryAlertView.visibility = GONE
                fieldLayout.clearColorFiter(fileUploadEditText)
            }

            // The count is read before the branches below, so every branch sees the same value.
            val subFormCount = fieldLayout.zcField.subFormEntriesSize

            if (fieldLayout.fragment.loadedForm != null) {
                // The key carries the form's link name when a form is loaded, so it does not
                // collide across forms. Without a loaded form, the plain key is used.
                ZCBaseUtil.setUserObject("BASESUBFORMFIELD" + fieldLayout.fragment.loadedForm!!.componentLinkName, fieldLayout.zcField)
            } else {
                ZCBaseUtil.setUserObject("BASESUBFORMFIELD", fieldLayout.zcField)
            }

            ZCBaseUtil.setUserObject("LOADEDFORM", fieldLayout.fragment.loadedForm)

            // Auto-save subforms always open a new entry form, whatever the current entry count.
            if (fieldLayout.zcField.isAutoSaveEnabled) {
                fieldLayout.fragment.writeLog("Subform Click", "Subform with deluge")
                val subFormIntent = Intent(fieldLayout.context, FormActivity::class.java)
                subFormIntent.putExtra("isSubFormEntry", true)
                fieldLayout.fragment.startActivityForResult(subFormIntent, 3)
            } else if (fieldLayout.zcField.maximumRows == 0 && subFormCount >= fieldLayout.zcField.maximumRows) {
                ZCBaseUtil.showAlertDialog(fieldLayout.context, fieldLayout.resources.getString(R.string.form_subform_maximumentries), "")
            } else if (subFormCount > 0) {
                fieldLayout.fragment.writeLog("Subform Click", "Subform without deluge, subFormEntriesCount: $subFormCount")
                val recordListingIntent = Intent(fieldLayout.context, SUBFormRecordListingActivity::class.java)
                fieldLayout.fragment.startActivityForResult(recordListingIntent, 3)
            } else {
                fieldLayout.fragment.writeLog("Subform Click", "Subform without deluge")
                val subFormIntent = Intent(fieldLayout.context, FormActivity::class.java)
                subFormIntent.putExtra("isSubFormEntry", true)
                // isFirstEntry is sent only when no entries exist yet.
                subFormIntent.putExtra("isFirstEntry", true)
                fieldLayout.fragment.startActivityForResult(subFormIntent, 3)
            }
        }

    }




}
