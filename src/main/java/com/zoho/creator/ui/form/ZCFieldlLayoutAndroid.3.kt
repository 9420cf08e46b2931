package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCUserInput
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.ImageFieldProperties
import java.util.Locale

class ZCFieldlLayoutAndroid(
    context: Context,
    fragmentObj: FormFragment,
    field: ZCField,
    recVal: ZCRecordValue?
) : LinearLayout(context) {

    var mActivity: AppCompatActivity? = null
    private val zcField: ZCField = field
    private var recValue: ZCRecordValue? = recVal
    private val fragment: FormFragment = fragmentObj

    private var v: View? = null

    private val bottomSheetTag = "bottom_sheet_fragment"

    private var bottomSheetDialogFragment: BottomSheetDialogFragment? = null

    // Click handlers that the field layout wires to its views: lat/long, country,
    // AR model, image and link fields.
    companion object {

        private fun onImageFieldClick(
            owner: ZCFieldlLayoutAndroid,
            imageTypeSpinnerLayout: LinearLayout,
            iZCUserInput: ZCUserInput?,
            urlValueLayout: RelativeLayout,
            fieldValueBeforeSelectTextView: RelativeLayout,
            blinkAnim: AlphaAnimation,
            urlEditText: ZCCustomEditText,
            v: View
        ) {
            if (owner.zcField.isSubformField) {
                // Subform fields register this layout under a per-field key so a later result can
                // reach this row's views rather than another row's.
                ZCBaseUtil.setUserObject("IMAGE_FIELD_UI_OBJECT" + owner.zcField.fieldName, owner)
            }

            // An annotatable field with annotation type 1 is switched to type 3 before the picker
            // opens; other types are left as they are.
            if (owner.zcField.isAnnotate && owner.zcField.annotationType == 1) {
                owner.zcField.annotationType = 3
            }

            owner.requestFocus()

            if (imageTypeSpinnerLayout.visibility == View.VISIBLE) {
                imageTypeSpinnerLayout.visibility = View.GONE
                if (owner.zcField.isSubformField) {
                    // Hiding the type spinner clears any earlier error on the subform record; this
                    // assumes a subform field always has a record value.
                    owner.recValue!!.isErrorOccured = false
                    owner.recValue!!.errorMessage = ""
                }
            }

            // Camera-only image field: open the camera directly instead of offering choices
            if (owner.zcField.imageType == 2 && iZCUserInput != null && !iZCUserInput.isImageFromGalleryAllowed) {
                // The record value is stored under both the field name and "CAMERA_FIELD" before
                // the camera starts, so the result handler can find which record gets the photo.
                owner.fragment.setUserObject(owner.zcField.fieldName, owner.recValue)
                owner.fragment.setUserObject("CAMERA_FIELD", owner.recValue)

                val activity = owner.mActivity
                val imageFieldProperties = ImageFieldProperties()
                imageFieldProperties.fieldId = owner.zcField.fieldName
                imageFieldProperties.setDefaultCamera(iZCUserInput.getDefaultCamera())
                imageFieldProperties.setCompDisplayName(owner.zcField.displayName)
                imageFieldProperties.isCameraSwitchEnabled = iZCUserInput.isCameraSwitchAllowed
                imageFieldProperties.isImageFromGalleryEnabled =
                    iZCUserInput.isImageFromGalleryAllowed
                imageFieldProperties.isTimerEnabled = iZCUserInput.isTimerEnabled

                val cameraIntent = CameraUtil.getCameraIntent(activity, imageFieldProperties)
                // The intent and request code 24 are stored on the fragment before launch, and the
                // same code is passed to the launch call below; the two must stay equal.
                owner.fragment.storeCameraDetails(cameraIntent, 24)

                ZCFormUtil.startActivityForResultAfterCameraStorageCheck(
                    owner.mActivity!!,
                    owner.fragment,
                    cameraIntent,
                    24,
                    44
                )
            } else {
                val builder = AlertDialog.Builder(owner.mActivity!!)
                val inflater = owner.mActivity!!.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ) as LayoutInflater
                val dialogView = inflater.inflate(R.layout.alert_dialog_listview, null)
                builder.setView(dialogView)

                val alertDialogListview = dialogView.findViewById<ListView>(R.id.alertDialogListview)

                if (owner.zcField.descriptiontype == 1) {
                    val toolTipmessage = dialogView.findViewById<ZCCustomTextView>(R.id.ToolTipMessage)
                    toolTipmessage.visibility = View.VISIBLE
                    toolTipmessage.text = owner.zcField.descriptionMessage
                }

                // "Take photo" is always offered; "upload" appears only when user input allows the
                // gallery, and "link" only for image type 3.
                val valueAndIconList = ArrayList<ValueAndIconPair>()
                val takePhotoLabel = owner.getResources().getString(R.string.form_label_takephoto)
                val takePhotoIcon = owner.getResources().getString(R.string.icon_Camera)
                valueAndIconList.add(ValueAndIconPair(takePhotoLabel, takePhotoIcon))

                if (iZCUserInput != null && iZCUserInput.isImageFromGalleryAllowed) {
                    val uploadPhotoLabel = owner.getResources()
                        .getString(R.string.form_label_uploadphoto)
                    val uploadPhotoIcon = owner.getResources().getString(R.string.icon_Upload)
                    valueAndIconList.add(ValueAndIconPair(uploadPhotoLabel, uploadPhotoIcon))
                }

                if (owner.zcField.imageType == 3) {
                    val linkImageLabel = owner.getResources()
                        .getString(R.string.form_urlfield_label_link)
                    val linkImageIcon = owner.getResources().getString(R.string.icon_Link)
                    valueAndIconList.add(ValueAndIconPair(linkImageLabel, linkImageIcon))
                }

                alertDialogListview.adapter = AlertDialogListviewAdapter(
                    owner.mActivity!!,
                    valueAndIconList
                )
                builder.setNegativeButton(owner.getResources().getString(R.string.ui_label_cancel), null)
                builder.create()

                // Theme colour and text styling are applied after show(), because the dialog's
                // buttons exist only once it is shown.
                val alertDialog = builder.show()
                // The cancel button is recoloured only when a current application is set.
                if (ZOHOCreator.getCurrentApplication() != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ZCBaseUtil.getThemeColor(owner.context as Activity)
                    )
                }
                ZCBaseUtil.customizeTextInAlertDialog(alertDialog, owner.context as Activity)

                alertDialogListview.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                        // The list holds only labels, so the tapped row is matched back to its
                        // action by comparing with the same resource strings used to build it;
                        // changing a label string changes both sides together.
                        val item = alertDialogListview.getItemAtPosition(i) as String
                        val takePhotoLabel = owner.resources.getString(R.string.form_label_takephoto)

                        if (item == takePhotoLabel) {
                            owner.fragment.setUserObject(owner.zcField.fieldName, owner.recValue)
                            owner.fragment.setUserObject("CAMERA_FIELD", owner.recValue)

                            val activity = owner.mActivity as Activity
                            val imageFieldProperties = ImageFieldProperties()
                            imageFieldProperties.fieldId = owner.zcField.fieldName
                            imageFieldProperties.setCompDisplayName(owner.zcField.displayName)
                            // Camera options from user input are copied only when it is present;
                            // otherwise the properties keep their defaults.
                            if (iZCUserInput != null) {
                                imageFieldProperties.setDefaultCamera(iZCUserInput.getDefaultCamera())
                                imageFieldProperties.isCameraSwitchEnabled = iZCUserInput.isCameraSwitchAllowed
                                imageFieldProperties.isImageFromGalleryEnabled =
                                    iZCUserInput.isImageFromGalleryAllowed
                                imageFieldProperties.isTimerEnabled = iZCUserInput.isTimerEnabled
                            }

                            val cameraIntent = CameraUtil.getCameraIntent(activity, imageFieldProperties)
                            owner.fragment.storeCameraDetails(cameraIntent, 24)

                            ZCFormUtil.startActivityForResultAfterCameraStorageCheck(
                                owner.mActivity!!,
                                owner.fragment,
                                cameraIntent,
                                24,
                                44
                            )

                            // The dialog is dismissed only after the camera launch has been
                            // requested.
                            alertDialog.dismiss()
                        } else {
                            val uploadPhotoLabel =
                                owner.resources.getString(R.string.form_label_uploadphoto)
                            if (item == uploadPhotoLabel) {
                                val imagePickerHandlerObj =
                                    owner.fragment.baseActivityTemp.imagePicker
                                // If the activity has no image picker, nothing happens and the
                                // dialog still closes.
                                imagePickerHandlerObj?.callCrop()

                                alertDialog.dismiss()
                            } else {
                                val linkImageLabel =
                                    owner.resources.getString(R.string.form_urlfield_label_link)
                                if (item == linkImageLabel) {
                                    urlValueLayout.visibility = View.VISIBLE
                                    fieldValueBeforeSelectTextView.clearAnimation()
                                    fieldValueBeforeSelectTextView.visibility = View.GONE
                                    // The upload field is disabled while a link is being entered;
                                    // removing the link turns it back on.
                                    urlEditText.isEnabled = false
                                    urlEditText.requestFocus()
                                    urlEditText.setText("")

                                    // Forcing the soft input visible and then showing it after a
                                    // 100 ms delay gives the URL box time to take focus before the
                                    // keyboard is requested.
                                    owner.mActivity!!
                                        .window
                                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)

                                    urlEditText.postDelayed(
                                        {
                                            val imm = owner.mActivity!!
                                                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                            imm.showSoftInput(urlEditText, 0)
                                        },
                                        100
                                    )

                                    alertDialog.dismiss()
                                }
                            }
                        }
                    }
                }
            }
        }

        private fun onLinkFieldClick(
            owner: ZCFieldlLayoutAndroid,
            urlValue: ZCCustomEditText,
            urlValueLayout: RelativeLayout,
            fieldValueBeforeSelectTextView: RelativeLayout,
            uploadEditText: ZCCustomEditText,
            v: View
        ) {
            // Setting this makes leaving the form ask for confirmation from here on.
            owner.fragment.setExitFormWithAlert(true)

            // An empty URL box resets the field at once with no prompt; a non-empty one asks the
            // user to confirm removal first.
            if (urlValue.text != null && urlValue.text.toString().length == 0) {
                urlValueLayout.visibility = View.GONE
                fieldValueBeforeSelectTextView.clearAnimation()
                fieldValueBeforeSelectTextView.visibility = View.VISIBLE
                uploadEditText.isEnabled = true
                urlValue.setText("")
                owner.recValue!!.value = ""
                // Input rules for the field run after the record value is cleared, so they see the
                // empty value.
                owner.fragment.checkAndCallOnUserInput(owner.recValue!!.field, false)
            } else {
                val message = owner.mActivity!!.getString(
                    R.string.form_urlfield_alert_removelink,
                    owner.zcField.displayName!!.lowercase(Locale.getDefault())
                )
                val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                    owner.mActivity!!,
                    "",
                    message,
                    owner.mActivity!!.getString(R.string.ui_label_remove)
                )

                // Only the positive button gets a listener here; the dialog's own negative button
                // is left as set up by the helper.
                ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener { view ->
                        confirmRemoveLink(
                            urlValueLayout,
                            fieldValueBeforeSelectTextView,
                            uploadEditText,
                            urlValue,
                            owner,
                            alertDialog,
                            view
                        )
                    }
            }
        }

        /**
         * Resets the link field to its unselected state, clears the stored value, closes the
         * dialog and then runs the input rules for the field.
         */
        private fun confirmRemoveLink(
            urlValueLayout: RelativeLayout,
            fieldValueBeforeSelectTextView: RelativeLayout,
            uploadEditText: ZCCustomEditText,
            urlValue: ZCCustomEditText,
            owner: ZCFieldlLayoutAndroid,
            alertDialog: AlertDialog,
            v: View
        ) {
            urlValueLayout.visibility = View.GONE
            fieldValueBeforeSelectTextView.clearAnimation()
            fieldValueBeforeSelectTextView.visibility = View.VISIBLE
            uploadEditText.isEnabled = true
            urlValue.setText("")
            owner.recValue!!.value = ""
            alertDialog.dismiss()
            owner.fragment.checkAndCallOnUserInput(owner.recValue!!.field, false)
        }

        /**
         * Asks the user to confirm before clearing the selected AR model.
         */
        private fun onRemoveFieldClick(owner: ZCFieldlLayoutAndroid, v: View) {
            val message = owner.mActivity!!.getString(
                R.string.do_you_want_to_remove_msg_with_dynamic_fieldName,
                owner.zcField.displayName!!.lowercase(Locale.getDefault())
            )
            val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(
                owner.mActivity!!,
                "",
                message,
                owner.mActivity!!.getString(R.string.ui_label_remove)
            )

            ZCBaseUtil.getAlertDialogButton(alertDialog, DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener { view -> confirmRemove(owner, alertDialog, view) }
        }

        /**
         * Clears the selected AR model, then resets the thumbnail, name and before/after views;
         * field rules run last so they see the cleared state.
         */
        private fun confirmRemove(owner: ZCFieldlLayoutAndroid, alertDialog: AlertDialog, v: View) {
            if (owner.recValue != null) {
                owner.recValue!!.setSelectedARModel(null)
            }

            val imgView: ImageView =
                owner.v!!.findViewById<View>(R.id.ar_model_thumbnail_imageview) as ImageView
            // Resource id 0 clears the image.
            imgView.setImageResource(0)

            val modelNameTv: ZCCustomTextView =
                owner.v!!.findViewById<View>(R.id.modelNameTextView) as ZCCustomTextView
            modelNameTv.text = ""
            owner.v!!.findViewById<View>(R.id.fieldValueBeforeSelect).visibility = View.VISIBLE
            owner.v!!.findViewById<View>(R.id.fieldValueAfterSelect).visibility = View.GONE

            alertDialog.dismiss()
            owner.arFieldRulesAndOnUserInput(owner.zcField)
        }

        /**
         * Opens the country list as a bottom sheet after hiding the keyboard and clearing any
         * visible error.
         */
        private fun onCountryFieldClick(
            owner: ZCFieldlLayoutAndroid,
            alertMessage: LinearLayout,
            fieldValueEditText: ZCCustomEditText,
            v: View
        ) {
            owner.requestFocus()
            // The keyboard is hidden only when some view has focus, since its window token is
            // needed.
            if (owner.mActivity!!.currentFocus != null) {
                val imm = owner.mActivity!!
                    .application
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(
                    owner.mActivity!!.currentFocus!!.windowToken,
                    0
                )
            }

            if (alertMessage.visibility == View.VISIBLE) {
                alertMessage.visibility = View.GONE
                owner.clearColorFiter(fieldValueEditText)
            }

            // The fragment, the subform row's layout and the record value are published as shared
            // objects so the bottom sheet can read and write them.
            ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", owner.fragment)
            if (owner.zcField.isSubformField) {
                ZCBaseUtil.setUserObject(
                    "CHOICE_FIELD_UI_OBJECT" + owner.zcField.fieldName,
                    owner
                )
            }

            ZCBaseUtil.setUserObject("choiceValue", owner.recValue)

            // A second tap while the sheet is still showing does nothing, so only one sheet is
            // open at a time.
            if (owner.bottomSheetDialogFragment != null) {
                val bottomSheetObj = owner.bottomSheetDialogFragment!!
                if (bottomSheetObj.isVisible) {
                    return
                }
            }

            owner.bottomSheetDialogFragment = BottomSheetListFragment(
                owner.fragment,
                owner.recValue
            )
            owner.bottomSheetDialogFragment!!.show(
                owner.mActivity!!.supportFragmentManager,
                owner.bottomSheetTag
            )
        }

        private fun onLatLngLayoutClick(
            latLngLayout: View,
            locationMarker: ZCCustomTextView,
            owner: ZCFieldlLayoutAndroid,
            latLng: ZCCustomTextView,
            v: View
        ) {
            latLngLayout.requestFocus()

            if (locationMarker.visibility == View.VISIBLE) {
                // The location screen opens only when a marker is shown and both latitude and
                // longitude are valid; otherwise the tap only moves focus.
                if (ZCBaseUtil.isValidCoordinate(owner.recValue!!.latitude) && ZCBaseUtil.isValidCoordinate(
                        owner.recValue!!.longitude
                    )
                ) {
                    // Both views are disabled so a quick second tap cannot launch the location
                    // screen twice.
                    latLngLayout.isEnabled = false
                    latLng.isEnabled = false

                    if (owner.zcField.isSubformField) {
                        ZCBaseUtil.setUserObject(
                            "ADDRESS_FIELD_UI_OBJECT" + owner.zcField.fieldName,
                            owner
                        )
                    }
                    ZCBaseUtil.setUserObject("choiceValue", owner.recValue)
                    ZCBaseUtil.setUserObject("ADDRESSFIELD", owner.zcField)
                    // The activity is started from the fragment, so its result with request code
                    // 997 comes back to the fragment.
                    val intent = Intent(owner.context, AdjustLocationForAddressActivity::class.java)
                    owner.fragment.startActivityForResult(intent, 997)

                    // Re-enable the views shortly after the location screen is launched
                    latLngLayout.handler.postDelayed(
                        { enableLatLngViews(latLngLayout, latLng) },
                        300
                    )
                }
            }
        }

        /**
         * Turns the latitude/longitude views back on after the tap-guard delay.
         */
        private fun enableLatLngViews(latLngLayout: View, latLng: ZCCustomTextView) {
            latLngLayout.isEnabled = true
            latLng.isEnabled = true
        }
    }
}
