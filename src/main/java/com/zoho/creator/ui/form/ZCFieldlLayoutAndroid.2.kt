package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.provider.ContactsContract
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView

// Layout for a form field. The handlers below react to clicks on the field's views:
// scanning, date and time pickers, switch toggling with its tooltip, choice lists and contact picking.
class ZCFieldlLayoutAndroid : LinearLayout {

    var mActivity: AppCompatActivity? = null

    /**
     * Held in the companion object, so one tooltip popup is shared by every field layout; showing
     * a tooltip for one switch dismisses any tooltip still open from another.
     */
    companion object {
        private var toolTipPopUpWindow: PopupWindow? = null
    }

    private val zcField: ZCField
    private var recValue: ZCRecordValue? = null
    private var bottomSheetDialogFragment: BottomSheetDialogFragment? = null
    private val bottomSheetTag: String
    private val fragment: FormFragment
    private var defaultDisplay: Display?
    private var scale: Float
    private val formLayoutType: Int
    private var zcFormMethodInterface: ZCFormMethodsInterface?

    private fun onBarcodeFieldClick(layout1: LinearLayout, text: ZCCustomEditText, view: View?) {
        // Hides the mandatory-field alert and clears its tint before opening the scanner.
        if (layout1.visibility == View.VISIBLE) {
            layout1.visibility = View.GONE
            clearColorFiter(text)
        }
        ZCFormUtil.callQRCodeBarCodeScannerActivity(zcField, mActivity!!, fragment)
    }

    private fun onDateFieldClick(layout1: LinearLayout, text: ZCCustomEditText, view: View?) {
        // Taking focus first takes it away from any edited field before the picker opens.
        requestFocus()
        if (layout1.visibility == View.VISIBLE) {
            layout1.visibility = View.GONE
            clearColorFiter(text)
        }

        // The current text is passed as the starting value, so the picker opens on the value
        // already entered.
        var value = text.text.toString()
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    private fun onTimeFieldClick(layout1: LinearLayout, text: ZCCustomEditText, view: View?) {
        requestFocus()
        if (layout1.visibility == View.VISIBLE) {
            layout1.visibility = View.GONE
            clearColorFiter(text)
        }

        var value = text.text.toString()
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    private fun onDateTimeFieldClick(layout1: LinearLayout, text: ZCCustomEditText, view: View?) {
        requestFocus()
        if (layout1.visibility == View.VISIBLE) {
            layout1.visibility = View.GONE
            clearColorFiter(text)
        }

        var value = text.text.toString()
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    private fun onContactPickClick(mandatoryAlertView: LinearLayout, fieldValueEditTextPhoneNumber: ZCCustomEditText, view: View?) {
        ZOHOCreator.addJAnalyticsEvent(4019)
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            // The keyboard is hidden only when some view holds focus, since its window token is
            // needed.
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager!!.hideSoftInputFromWindow((mActivity!!.currentFocus)!!.windowToken, 0)
        }
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            // In layout type 1 the error tint is on the edit text background, so it is cleared and
            // set again.
            if (formLayoutType == 1) {
                var background = fieldValueEditTextPhoneNumber.getBackground()
                background.clearColorFilter()
                fieldValueEditTextPhoneNumber.setBackgroundDrawable(background)
            }
        }
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        if (zcField.isSubformField) {
            // For a subform field the layout is stored under a key built from the field name, so
            // the contact result can be routed back to this row.
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        // Request code 42 is stored with the intent so the fragment can start the picker later,
        // such as after a permission grant, when it is not started here.
        fragment.storeContactIntentDetails(contactPickerIntent, 42)
        // The picker starts right away only if contact permission is already held.
        val haveContactPermission = AppPermissionsUtil.checkAppPermission(mActivity, fragment, 105, 48, true)
        if (haveContactPermission) {
            fragment.startActivityForResult(contactPickerIntent, 42)
        }
        return
    }

    private fun onScanTextFieldClick(layout1: LinearLayout, owner: ZCFieldlLayoutAndroid, text: ZCCustomEditText, view: View?) {
        if (layout1.visibility == View.VISIBLE) {
            layout1.visibility = View.GONE
            clearColorFiter(text)
        }
        if (zcField.isSubformField) {
            // Subform scan results are routed back through this key, which is made from the field
            // name.
            ZCBaseUtil.setUserObject("SCAN_TEXT_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        ZCFormUtil.callQRCodeBarCodeScannerActivity(zcField, mActivity!!, fragment)
    }

    private fun onSwitchClick(owner: ZCFieldlLayoutAndroid, switchButton: SwitchCompat, fieldLayout: ConstraintLayout, mandatoryAlertView: LinearLayout, view: View?) {
        fragment.setExitFormWithAlert(true)
        requestFocus()
        // Toggling here means the switch state flips on any click on the row, not only on the
        // switch itself.
        switchButton.toggle()
        // A tooltip is shown only for description type 1.
        if (zcField.descriptiontype == 1) {
            if (toolTipPopUpWindow != null) {
                if (toolTipPopUpWindow!!.isShowing) {
                    toolTipPopUpWindow!!.dismiss()
                }
            }
            toolTipPopUpWindow = PopupWindow(context)
            val height = defaultDisplay!!.height
            val xdpi = scale
            val padding = 10f

            val topPadding = 5f
            val location = IntArray(2)
            fieldLayout.getLocationOnScreen(location)
            val layoutInflater = (context as Activity).layoutInflater
            val layout = layoutInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null)
            val textMessage = layout.findViewById<ZCCustomTextView>(R.id.toolTip_Text_message)
            textMessage.text = zcField.descriptionMessage
            textMessage.setTextColor(Color.WHITE)
            toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            textMessage.setBackgroundDrawable(resources.getDrawable(R.drawable.tooltip_popup))

            val arrowUp = layout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Up)
            arrowUp.setFillColorArrow(Color.parseColor("#616161"))
            arrowUp.setStrokeWidth(0.0)
            arrowUp.setDisableArrowShadowLayer(true)
            arrowUp.visibility = View.VISIBLE

            val arrowDown = layout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Down)
            arrowDown.visibility = View.GONE
            // measure(0, 0) asks for the unconstrained size so the text width is known before the
            // popup is placed.
            textMessage.measure(0, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textMessage.setElevation(3 * xdpi)
            }
            toolTipPopUpWindow!!.setContentView(layout)
            toolTipPopUpWindow!!.isOutsideTouchable = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolTipPopUpWindow!!.setElevation(3 * xdpi)
                layout.setElevation(3 * xdpi)
            }

            // Keeps the soft keyboard visible while the tooltip is up.
            toolTipPopUpWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE

            val yPosition = location[1]
            if (view != null) {
                textMessage.measure(0, 0)
                toolTipPopUpWindow!!.width = WindowManager.LayoutParams.WRAP_CONTENT
                toolTipPopUpWindow!!.height = WindowManager.LayoutParams.WRAP_CONTENT
                textMessage.setPaddingRelative((padding * xdpi).toInt(), (topPadding * xdpi).toInt(), (padding * xdpi).toInt(), (topPadding * xdpi).toInt())
                // Anchored at the field's top-left with an x of the field width minus 5 scaled
                // units minus the text width, so the bubble ends near the field's right edge; y is
                // the field's screen top plus its measured height, placing it just below the
                // field.
                toolTipPopUpWindow!!.showAtLocation(fieldLayout, Gravity.TOP or Gravity.LEFT, fieldLayout.width - (5 * xdpi).toInt() - textMessage.width, location[1] + fieldLayout.measuredHeight)
            }
            val handler = Handler()
            val runnableCode = Runnable {
                toolTipPopUpWindow!!.dismiss()
            }

            // The runnable reads the shared popup when it fires, so after 3000 ms it dismisses
            // whichever tooltip is current then, which may be a newer one opened by another
            // switch.
            handler.postDelayed(runnableCode, 3000)
        }
        if(mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
        }
        // The stored value is the string "true" or "false", read after toggle() so it reflects the
        // new state.
        if (switchButton.isChecked) {
            recValue!!.value = "true"
        } else {
            recValue!!.value = "false"
        }
        if (zcField.isFieldActionsExists && zcField.isConditionField) {
            // The running flag keeps field actions from running again while a rule pass is already
            // in progress; the UI is rebuilt before the flag is cleared.
            if (!fragment.isRulesRunning) {
                fragment.setRulesRunning(true)
                zcField.executeFieldActions()
                fragment.reBuildUI()
                fragment.setRulesRunning(false)
            }
        }
        fragment.checkAndCallOnUserInput(zcField)
        return
    }

    private fun onChoiceFieldPrefixClick(owner: ZCFieldlLayoutAndroid, mandatoryAlertViewPrefix: LinearLayout, fieldValueEditTextPrefix: ZCCustomEditText, view: View?) {
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager!!.hideSoftInputFromWindow((mActivity!!.currentFocus)!!.windowToken, 0)
        }
        if (mandatoryAlertViewPrefix.visibility == View.VISIBLE) {
            mandatoryAlertViewPrefix.visibility = View.GONE
            clearColorFiter(fieldValueEditTextPrefix)
        }
        if(zcField.isSubformField) {
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        // The fragment and the record value are put in the shared store before the sheet opens, so
        // the list can reach them.
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        // A new bottom sheet is created only when none is showing, so repeated taps do not stack
        // lists.
        if (bottomSheetDialogFragment == null || !bottomSheetDialogFragment!!.isVisible) {
            bottomSheetDialogFragment = BottomSheetListFragment(fragment, recValue)
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

    private fun onChoiceFieldClick(owner: ZCFieldlLayoutAndroid, view: View?) {
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager!!.hideSoftInputFromWindow((mActivity!!.currentFocus)!!.windowToken, 0)
        }
        if(zcField.isSubformField) {
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        if (bottomSheetDialogFragment == null || !bottomSheetDialogFragment!!.isVisible) {
            bottomSheetDialogFragment = BottomSheetListFragment(fragment, recValue)
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

}
