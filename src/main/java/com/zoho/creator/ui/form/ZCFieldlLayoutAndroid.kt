package com.zoho.creator.ui.form

import android.content.Context
import android.view.Display
import android.view.View
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import java.util.ArrayList

/**
 * Layout view for a single form field, built by getInstance with its owning fragment and field.
 */
class ZCFieldlLayoutAndroid private constructor(private val fragment: FormFragment, private val zcField: ZCField, private val formLayoutType: Int) : LinearLayout(fragment.context) {
    private var targetfilePath: String? = null
    private var isImageObtained = true
    private var isFileExist = false
    private var isUpdateEnabled = true

    @JvmField
    internal var mActivity: AppCompatActivity?
    private var fragmentContext: Context? = null
    private var zcFormMethodInterface: ZCFormMethodsInterface? = null
    private var isLongPress = false
    private var pressStartTime: Long = 0
    private var pressedX = 0f
    private var pressedY = 0f
    /**
     * A press held longer than this many milliseconds is not treated as a click.
     */
    private val MAX_CLICK_DURATION = 1000
    /**
     * A press that moves farther than this distance is not treated as a click.
     */
    private val MAX_CLICK_DISTANCE = 15
    private var v: View? = null
    private var recordcompleted = false

    private var bottomSheetDialogFragment : BottomSheetDialogFragment? = null
    private val bottomSheetTag = "BottomSheetTag"
    private var scale: Float = 0.toFloat()
    /**
     * -1 stays in place until setAppTheme is called.
     */
    private var appTheme = -1
    private var defaultDisplay: Display? = null
    /**
     * -1 stays in place until setCursorDrawableId is called.
     */
    private var cursorDrawableId = -1
    private val formCardRightLeftMargin = 18
    private var fieldLinearlayout:View? = null
    private var recValue: ZCRecordValue? = null
    private var subFormRecord: ZCRecord?= null

    /**
     * Multiselect Choice
     */
    class ChoiceListViewAdapterMultiselect : BaseAdapter() {

    }

    /*
    * Single select and multi select PopupWindow
    * */
    private var multiselectChoicePopUpWindow: PopupWindow? = null

    /*
    * Multiselect Choice AlertDialog
    * */
    private var multiselectAlertDialog: AlertDialog? = null

    /**
     * Fixed limit exposed through getInlineChoiceMaxCount; nothing in this class changes it.
     */
    private val inlineChoiceMaxCount = 10
    private var isManualEntryEnabled = false
    private var isBitmapLoaderRunning = false
    private var multiselectListViewAdapter: ChoiceListViewAdapterMultiselect? = null

    fun getFragment(): FormFragment {
        return fragment
    }

    fun getZcField(): ZCField {
        return zcField
    }

    fun getFormLayoutType(): Int {
        return formLayoutType
    }

    fun getRecValue(): ZCRecordValue? {
        return recValue
    }

    fun setRecValue(recValue: ZCRecordValue?) {
        this.recValue = recValue
    }

    fun getSubFormRecord(): ZCRecord? {
        return subFormRecord
    }

    fun setSubFormRecord(subFormRecord: ZCRecord?) {
        this.subFormRecord = subFormRecord
    }

    fun getBottomSheetDialogFragment() = bottomSheetDialogFragment

    fun setBottomSheetDialogFragment(bottomSheetDialogFragment: BottomSheetDialogFragment?) {
        this.bottomSheetDialogFragment = bottomSheetDialogFragment
    }

    fun getBottomSheetTag() = bottomSheetTag

    fun getDefaultDisplay() = defaultDisplay

    fun setDefaultDisplay(defaultDisplay: Display?) {
        this.defaultDisplay = defaultDisplay
    }

    fun getAppTheme() = appTheme

    fun setAppTheme(appTheme: Int) {
        this.appTheme = appTheme
    }

    fun getCursorDrawableId() = cursorDrawableId

    fun setCursorDrawableId(cursorDrawableId: Int) {
        this.cursorDrawableId = cursorDrawableId
    }

    fun getFieldLinearlayout(): View? {
        return fieldLinearlayout
    }

    fun setFieldLinearlayout(fieldLinearlayout: View?) {
        this.fieldLinearlayout = fieldLinearlayout
    }

    fun isLongPress() = this.isLongPress

    fun setLongPress(longPress: Boolean) {
        isLongPress = longPress
    }

    fun setImageObtained(isImageObtained: Boolean) {
        this.isImageObtained = isImageObtained
    }

    fun setFileExist(isFileExist: Boolean) {
        this.isFileExist = isFileExist
    }

    fun getTargetfilePath(): String? {
        return targetfilePath
    }

    fun setTargetfilePath(targetfilePath: String?) {
        this.targetfilePath = targetfilePath
    }

    fun getRecordcompleted(): Boolean {
        return recordcompleted
    }

    fun setRecordcompleted(recordcompleted: Boolean) {
        this.recordcompleted = recordcompleted
    }

    fun getInlineChoiceMaxCount() = inlineChoiceMaxCount

    fun getMultiselectChoicePopUpWindow(): PopupWindow? {
        return multiselectChoicePopUpWindow
    }

    fun setMultiselectChoicePopUpWindow(popUpWindow: PopupWindow?) {
        this.multiselectChoicePopUpWindow = popUpWindow
    }

    fun getMultiselectAlertDialog(): AlertDialog? {
        return multiselectAlertDialog
    }

    fun setMultiselectAlertDialog(alertDialog: AlertDialog?) {
        this.multiselectAlertDialog = alertDialog
    }

    fun getMultiselectListViewAdapter(): ChoiceListViewAdapterMultiselect? {
        return multiselectListViewAdapter
    }

    fun setMultiselectListViewAdapter(multiselectListViewAdapter: ChoiceListViewAdapterMultiselect?) {
        this.multiselectListViewAdapter = multiselectListViewAdapter
    }

    fun getV(): View? {
        return v
    }

    fun setV(v: View?) {
        this.v = v
    }

    init {
        fragmentContext = fragment.context
        // The casts and the !! below mean the host fragment must be attached to an
        // AppCompatActivity before this view is built; a detached fragment or another Context type
        // throws here.
        mActivity = fragment.context as AppCompatActivity?
        zcFormMethodInterface = fragment
        if (zcField.type == ZCFieldType.SUB_FORM) {
            // This list is created and discarded at once, so sub-form fields get no extra state
            // from this step.
            ArrayList<ArrayList<LinearLayout>>()
        }

        // Density multiplier for converting dp values to pixels, e.g. 18 dp at density 2.0 gives
        // 36 px.
        scale = context.resources.displayMetrics.density

        // Captured once at construction; later display changes are not picked up unless
        // setDefaultDisplay is called.
        defaultDisplay = mActivity!!.windowManager.defaultDisplay
    }

    companion object {
        /**
         * Shared by every instance through the companion object, so it holds at most one popup
         * window at a time across all fields.
         */
        private var toolTipPopUpWindow: PopupWindow? = null

        /**
         * The constructor is private, so this is the only way to build an instance.
         */
        fun getInstance(fragment: FormFragment, zcField: ZCField, formLayoutType: Int): ZCFieldlLayoutAndroid {
            return ZCFieldlLayoutAndroid(fragment, zcField, formLayoutType)
        }
    }
}
