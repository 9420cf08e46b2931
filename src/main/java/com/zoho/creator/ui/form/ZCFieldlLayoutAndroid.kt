/*
 * Builds and drives the editing view for one form field, inside a form fragment. The companion's
 * getInstance constructs the layout, runs constructLayout and tags the view with the field name.
 * constructLayout inflates a layout for the field's type into v and wires listeners that write the
 * user's edits into recValue, the field's record value. Clicks that need another screen store
 * objects in ZCBaseUtil user objects under string keys, then start an activity for result from the
 * fragment or open a bottom sheet held in bottomSheetDialogFragment. One tooltip popup in the
 * companion is shared by every instance. Form layout type 1 is styled apart from types 2 and 3.
 */
package com.zoho.creator.ui.form

import android.text.TextWatcher
import android.text.InputType
import android.text.Html
import android.text.Editable
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.ContactsContract
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCSubField
import com.zoho.creator.framework.model.components.form.ZCUserInput
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.DialogActivity
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.SoftKeyboardHandledLinearLayout
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast
import com.zoho.creator.ui.base.ar.ARUtil
import com.zoho.creator.ui.base.interfaces.UIProjectHelper
import com.zoho.creator.ui.camera.utils.CameraUtil
import com.zoho.creator.ui.camera.utils.ImageFieldProperties
import com.zoho.creator.ui.camera.utils.VideoFieldProperties
import com.zoho.creator.ui.form.base.FormUtilBase
import java.io.File
import java.util.ArrayList
import java.util.Locale

class ZCFieldlLayoutAndroid private constructor(@get:JvmName("fragmentProp") val fragment: FormFragment, @get:JvmName("zcFieldProp") val zcField: ZCField, private val formLayoutType: Int) : LinearLayout(fragment.context) {
    /**
     * Path of the audio recording for an audio field. buildAudioField sets it from an existing
     * record value's file path, and onAudioFieldClick points it at a new output file before the
     * recorder starts. onAudioPlaybackClick shows its play/remove dialog only while this is
     * non-null, and plays from this path.
     */
    private var targetfilePath: String? = null
    /**
     * Starts true. While it stays true, the "view photo" option is offered in
     * showSelectedImageOptions and onSignatureClicked may open the signature screen.
     * setImageObtained(false) turns off both.
     */
    private var isImageObtained = true
    private var isFileExist = false
    /**
     * Passed as the IS_UPDATE_ENABLED extra when an annotated image is reopened in the annotation
     * screen.
     */
    private var isUpdateEnabled = true

    @JvmField
    internal var mActivity: AppCompatActivity?
    private var fragmentContext: Context? = null
    /**
     * The fragment itself, seen through ZCFormMethodsInterface. It is passed to the date/time
     * picker so the picker can call back into the form.
     */
    private var zcFormMethodInterface: ZCFormMethodsInterface? = null
    /**
     * Set by a long press on a text box and cleared after doScroll runs for layouts 2 and 3. While
     * it is true, doScroll treats the keyboard height as 0 and leaves the suggestions bar where it
     * is.
     */
    private var isLongPress = false
    /**
     * Time and position of the last ACTION_DOWN on a disabled field. onTouchEvent compares them
     * with ACTION_UP to decide whether the gesture was a tap.
     */
    private var pressStartTime: Long = 0
    private var pressedX = 0f
    private var pressedY = 0f
    /**
     * Longest press, in milliseconds, that still counts as a tap on a disabled field.
     */
    private val MAX_CLICK_DURATION = 1000
    /**
     * Farthest finger movement that still counts as a tap. distance() returns dp, so this means 15
     * dp at any screen density.
     */
    private val MAX_CLICK_DISTANCE = 15
    /**
     * Root of the inflated field layout, set in constructLayout or inflateField. Almost every
     * lookup goes through it with !!, so no method that reads it may run before constructLayout.
     */
    private var v: View? = null
    private var recordcompleted = false

    /**
     * The bottom sheet last opened for this field. Each opener first checks isVisible so that a
     * second tap cannot stack another sheet on top. buildSingleChoiceList and buildMultiChoiceList
     * refresh it in place when the field is rebuilt while the sheet is still showing.
     */
    private var bottomSheetDialogFragment : BottomSheetDialogFragment? = null
    /**
     * Fragment-manager tag given to every bottom sheet this view shows.
     */
    private val bottomSheetTag = "BottomSheetTag"
    /**
     * Display density, read in init. dp values are multiplied by it to get pixels; at density 3.0,
     * 10 * scale gives 30 px.
     */
    private var scale: Float = 0.toFloat()
    private var appTheme = -1
    /**
     * The activity's default display, set in init. Tooltip placement reads its height, and the
     * min-height measurement reads its width.
     */
    private var defaultDisplay: Display? = null
    private var cursorDrawableId = -1
    /**
     * Card margin in dp, subtracted from the display width when measuring the room a field name
     * may take.
     */
    private val formCardRightLeftMargin = 18
    /**
     * The container whose width centres the tooltip popup in layout 1. The single-line and address
     * layouts set it, and constructToolTipPopupWindow dereferences it with !! in its layout 1
     * branches.
     */
    private var fieldLinearlayout:View? = null
    /**
     * The record value this view edits. constructLayout copies it from zcField.recordValue before
     * any builder runs, and the handlers write user changes into it.
     */
    private var recValue: ZCRecordValue? = null
    /**
     * The subform record that owns this field when the form is a subform entry. onVideoFieldClick
     * hands it to the video screen through a user object.
     */
    private var subFormRecord: ZCRecord?= null

    /**
     * Multiselect Choice
     */
    abstract class ChoiceListViewAdapterMultiselect : BaseAdapter() {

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
     * Most choices a radio or checkbox field may have to be shown as an inline list. With 10
     * choices a non-lookup radio field is inline; with 11 it becomes a box that opens a bottom
     * sheet.
     */
    private val inlineChoiceMaxCount = 10
    /**
     * While true, setFieldEnabled leaves the enabled state of the text-like field's edit text
     * alone.
     */
    private var isManualEntryEnabled = false
    /**
     * While true, the preview options dialog of a file field leaves out "view photo", because the
     * preview's bitmap may still be loading.
     */
    private var isBitmapLoaderRunning = false
    private var multiselectListViewAdapter: ChoiceListViewAdapterMultiselect? = null

    /**
     * Plain accessors over the private state. Other form classes use them to read and replace this
     * view's parts, such as the record value, bottom sheet, popups and root view.
     */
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

    /**
     * isLongPress is read by other classes through this getter and reset through setLongPress.
     */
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

    /**
     * Builds the field's views by its type: a text box for text, number and date fields, a choice
     * box or inline list for choice fields, a switch for a decision box, a row that opens the
     * entries of a subform and an image box with its preview. The values are written into the field's record value as they change.
     */
    @SuppressLint("NewApi")
    fun constructLayout() {
        // Clickable and focusable in touch mode, so requestFocus() in the click handlers can take
        // focus away from a text box. Being clickable also makes View.onTouchEvent return true on
        // ACTION_DOWN, which lets onTouchEvent below receive the ACTION_UP that ends a tap on a
        // disabled field.
        orientation = VERTICAL
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        // Requires the activity cast in init; a null activity fails here.
        val inflater = mActivity!!.layoutInflater
        // Set before the when below, because every branch and builder dereferences recValue.
        recValue = zcField.recordValue
        val fieldType = zcField.type
        var displayName = zcField.displayName ?: ""
        // A required field's name gets an HTML asterisk, which is why every name below goes
        // through Html.fromHtml.
        if (zcField.isRequired) {
            displayName = addMandatorySymbolToDisplayName(displayName)
        }
        when {
            // A section shows only its title. It is also skipped by the visibility and disabled
            // handling after the when.
            fieldType == ZCFieldType.SECTION -> {
                v = inflater.inflate(R.layout.android_section_field_layout, null)
                v!!.findViewById<ZCCustomTextView>(R.id.fieldDisplayName).text = Html.fromHtml(displayName)
            }
            fieldType == ZCFieldType.DECISION_CHECK_BOX -> {
                v = inflater.inflate(R.layout.android_decision_field_layout, null)
                v!!.findViewById<ZCCustomTextView>(R.id.fieldDisplayName).text = Html.fromHtml(displayName)
                val switchButton = v!!.findViewById<SwitchCompat>(R.id.switchButton)
                val fieldLayout = v!!.findViewById<ConstraintLayout>(R.id.fieldLayout)
                val mandatoryAlertView = v!!.findViewById<LinearLayout>(R.id.mandatoryAlertView)
                // Only the text "true", in any letter case, checks the switch; any other value,
                // including an empty one, leaves it off.
                switchButton.isChecked = recValue!!.value.equals("true", true)
                // The switch cannot take clicks itself, so every toggle goes through onSwitchClick
                // on the row, which also writes the value.
                switchButton.isClickable = false
                fieldLayout.setOnClickListener { onSwitchClick(this, switchButton, fieldLayout, mandatoryAlertView, it) }
            }
            ZCFieldType.isChoiceField(fieldType) -> {
                v = inflater.inflate(R.layout.android_choice_field_layout_top_bottom, null)
                v!!.findViewById<ZCCustomTextView>(R.id.fieldDisplayName).text = Html.fromHtml(displayName)
                val fieldValueEditText = v!!.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)
                // Not focusable, so tapping the box opens the picker instead of a keyboard.
                fieldValueEditText.isFocusable = false
                if (ZCFieldType.isMultiChoiceField(fieldType)) {
                    // Multi-select shows the chosen display values joined by a comma and a space;
                    // choices A and B show as "A, B", and no choices show as an empty text.
                    fieldValueEditText.setText(recValue!!.choiceValues.joinToString(", ") { it.displayValue })
                    buildMultiChoiceList(fieldType)
                } else {
                    val choice = recValue!!.choiceValue
                    // When the chosen key is the allow-other key, the box shows the text the user
                    // typed for "other" instead of the choice's own label. With no choice the text
                    // is null, so the box is empty.
                    fieldValueEditText.setText(if (choice?.key == ZCRecordValue.allowOtherChoiceKey) recValue!!.otherChoiceValue else choice?.displayValue)
                    buildSingleChoiceList(fieldType)
                }
            }
            fieldType == ZCFieldType.IMAGE -> buildImageField(inflater, displayName)
            fieldType == ZCFieldType.SIGNATURE -> buildSignatureField(inflater, displayName)
            fieldType == ZCFieldType.FILE_UPLOAD || fieldType == ZCFieldType.VIDEO -> buildMediaField(inflater, displayName)
            fieldType == ZCFieldType.AUDIO -> buildAudioField(inflater, displayName)
            fieldType == ZCFieldType.NOTES -> {
                // the note's text in a web view, whose links a script may hand to the form
                v = inflater.inflate(R.layout.android_notes_field_layout, null)
                val webView = v!!.findViewById<WebView>(R.id.notesWebView)
                // JavaScript must be enabled for the page to reach the interface registered just
                // below.
                webView.settings.javaScriptEnabled = true
                webView.webViewClient = FormFragmentReplaceFieldWebViewClient()
                // The page can call the JavaScriptInterface methods under the name ZCAndroid.
                webView.addJavascriptInterface(JavaScriptInterface(fragment, zcField, context, mActivity), "ZCAndroid")
                // The server domain is the base URL, so relative links and resources in the note
                // resolve against it.
                webView.loadDataWithBaseURL(ZCBaseUtil.getCreatorServerDomainWithPrefix(), recValue!!.value, "text/html", "UTF-8", null)
            }
            fieldType == ZCFieldType.ADDRESS -> buildAddressField(inflater, displayName)
            fieldType == ZCFieldType.AR_FIELD -> {
                v = inflater.inflate(R.layout.android_ar_field_layout, null)
                v!!.findViewById<ZCCustomTextView>(R.id.fieldDispalyName).text = Html.fromHtml(displayName)
                // The bottom sheet wiring is attached first; the chosen model, if any, is then
                // shown by setValueToARField.
                buildARBottomSheet()
                if (recValue!!.selectedARModel != null) {
                    setValueToARField(recValue!!)
                }
            }
            else -> {
                v = inflater.inflate(R.layout.android_singleline_field_layout_top_bottom, null)
                v!!.findViewById<ZCCustomTextView>(R.id.fieldDispalyName).text = Html.fromHtml(displayName)
                // Kept so constructToolTipPopupWindow can centre its popup on this row.
                fieldLinearlayout = v!!.findViewById(R.id.linearlayoutForSingleLine)
                val et = v!!.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)
                val mandatoryAlertView = v!!.findViewById<LinearLayout>(R.id.mandatoryAlertView)
                // A subform's box shows no value, only the entry-count hint set below.
                et.setText(if (fieldType == ZCFieldType.SUB_FORM) "" else recValue!!.value)
                // Date and time boxes take no typing. A tap opens the matching picker, which is
                // handed the box's current text.
                if (fieldType == ZCFieldType.DATE || fieldType == ZCFieldType.TIME || fieldType == ZCFieldType.DATE_TIME) {
                    et.isFocusable = false
                    et.setOnClickListener {
                        when (fieldType) {
                            ZCFieldType.DATE -> onDateFieldClick(mandatoryAlertView, et, it)
                            ZCFieldType.TIME -> onTimeFieldClick(mandatoryAlertView, et, it)
                            else -> onDateTimeFieldClick(mandatoryAlertView, et, it)
                        }
                    }
                } else if (fieldType == ZCFieldType.SUB_FORM) {
                    et.isFocusable = false
                    // The hint shows the number of entries through a format string; for example,
                    // with 3 entries it reads whatever the string resource makes of 3.
                    et.hint = resources.getString(R.string.form_subform_label_entries, zcField.subFormEntriesSize)
                    et.setOnClickListener { onSubformClicked(this, mandatoryAlertView, et, it) }
                } else if (fieldType == ZCFieldType.FORMULA || ZCFieldType.isZiaField(fieldType) || ZCFieldType.isMediaField(fieldType)) {
                    et.isEnabled = false
                } else {
                    if (ZCFieldType.isNumberField(fieldType)) {
                        // A signed decimal keyboard, so input such as -12.5 can be typed.
                        et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    } else if (fieldType == ZCFieldType.EMAIL) {
                        et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    } else if (fieldType == ZCFieldType.PASSWORD) {
                        et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    } else if (fieldType == ZCFieldType.MULTI_LINE || fieldType == ZCFieldType.RICH_TEXT) {
                        et.setSingleLine(false)
                    }
                    // Attaches the focus handling (tooltips, validation, scrolling) and then the
                    // character filters.
                    setFieldProperties(et, mandatoryAlertView)
                    setMaxCharInputFilter(et)
                    // a field whose user input asks for a bar code or a QR code takes it from the scanner
                    val userInput = zcField.zcUserInput
                    if (userInput != null && (userInput.isBarCode || userInput.isQRCode)) {
                        val scanInputButton = v!!.findViewById<LinearLayout>(R.id.scanInputButton)
                        v!!.findViewById<ZCCustomTextView>(R.id.scanInputButton_ImageView).text = resources.getString(R.string.icon_card_scan)
                        scanInputButton.visibility = VISIBLE
                        scanInputButton.setOnClickListener { onScanTextFieldClick(mandatoryAlertView, this, et, it) }
                    }
                    // The watcher is added after setText above, so the initial value does not mark
                    // the form as changed. Each later keystroke writes the whole text into
                    // recValue.value, but not while the fragment is rebuilding the UI, when
                    // setText calls come from code rather than the user. previousRecordValue
                    // follows the text only while no field rules are running.
                    et.addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                        }

                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            if (!fragment.isRebuildingUI) {
                                fragment.setExitFormWithAlert(true)
                                recValue!!.value = s.toString()
                            }
                            if (!fragment.isRulesRunning) {
                                zcField.previousRecordValue?.value = s.toString()
                            }
                        }

                        override fun afterTextChanged(s: Editable) {
                        }
                    })
                }
                if (fieldType == ZCFieldType.PHONE_NUMBER) {
                    // the number of a contact picked from the device's contacts
                    val contactsIcon = v!!.findViewById<ZCCustomTextView>(R.id.contacts_icon)
                    contactsIcon.visibility = VISIBLE
                    contactsIcon.setOnClickListener { onContactPickClick(mandatoryAlertView, et, it) }
                }
                // Description type 2 shows the description as text under the box, and tapping it
                // focuses the box; type 1 shows it as a popup instead (see setFieldProperties).
                if (zcField.descriptiontype == 2) {
                    val toolTipView = v!!.findViewById<LinearLayout>(R.id.ToolTipView)
                    toolTipView.visibility = View.VISIBLE
                    toolTipView.findViewById<ZCCustomTextView>(R.id.ToolTipTextView).text = zcField.descriptionMessage
                    gainFocusOnTapOfToolTipMessage(toolTipView, et)
                }
            }
        }
        // v becomes child 0, which setFieldEnabled reads back through getChildAt(0).
        addView(v)
        // Name fields are laid out here as one text box, so their parts are not
        // shown or disabled one by one.
        if (fieldType == ZCFieldType.NAME) {
            visibility = if (zcField.isHidden) GONE else VISIBLE
        } else if (fieldType != ZCFieldType.SECTION) {
            // Hides or shows this view, and, for address fields, the separate address parts.
            setFieldVisiblity(zcField)
        }
        // Text, choice and decision fields get the full disabled styling from setFieldEnabled.
        // Other types only have their value box disabled, if the layout has one, hence the safe
        // call.
        if (zcField.isDisabled && fieldType != ZCFieldType.SECTION) {
            if (isTextLayoutType(fieldType) || ZCFieldType.isChoiceField(fieldType) || fieldType == ZCFieldType.DECISION_CHECK_BOX) {
                setFieldEnabled(false)
            } else {
                v!!.findViewById<View>(R.id.fieldValueEditText)?.isEnabled = false
            }
        }
    }

    /**
     * An image field: a tap offers the camera or, where its user input allows it, the gallery
     * (onImageFieldClick); the picked image, as annotated where the field asks for it, shows in
     * the preview, whose tap offers to view or remove it.
     */
    private fun buildImageField(inflater: LayoutInflater, displayName: String) {
        val view = inflateField(inflater, R.layout.android_image_field_layout, displayName)
        val beforeSelect = view.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
        val preview = view.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
        val previewImage = view.findViewById<ImageView>(R.id.previewImageView)
        // An annotated bitmap is preferred over the original. A file value that is not a Bitmap
        // counts as no image.
        val bitmap = (recValue?.annotatedFileValue ?: recValue?.fileValue) as? Bitmap
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap)
            // The preview's tag carries the bitmap so the view-photo option can read it later.
            preview.tag = bitmap
            preview.visibility = View.VISIBLE
            beforeSelect.visibility = View.GONE
        }
        if (bitmap == null && recValue!!.value.isNotEmpty()) {
            // a record's image, opened for edit, is downloaded into the preview
            preview.visibility = View.VISIBLE
            beforeSelect.visibility = View.GONE
            // The bitmap is fetched into previewImage while the progress bar inside this view is
            // shown.
            BitmapDownloaderTask(recValue!!, zcField, view, view.findViewById(R.id.progressBarImageViewAfterImageUpload), previewImage, recValue!!.value, this).execute()
        }
        beforeSelect.setOnClickListener {
            // The dialog's options depend on the field's user input. The AlphaAnimation from full
            // to 0.4 alpha is passed along with the views the link option toggles.
            onImageFieldClick(this, view.findViewById(R.id.imageTypeSpinnerLayout), zcField.zcUserInput, view.findViewById(R.id.urlValueLayout),
                beforeSelect, AlphaAnimation(1f, 0.4f), view.findViewById(R.id.linkValueEditText), it)
        }
        // Tapping the preview offers to view or remove the image.
        preview.setOnClickListener { showSelectedImageOptions(preview, previewImage, beforeSelect) }
    }

    /**
     * A signature field: a tap on its box opens the signature screen; the signature drawn, or the
     * record's (downloaded), shows in its place, whose tap offers to remove it.
     */
    private fun buildSignatureField(inflater: LayoutInflater, displayName: String) {
        val view = inflateField(inflater, R.layout.android_signature_field_layout, displayName)
        val container = view.findViewById<LinearLayout>(R.id.signatureContainerLayout)
        val signatureLayout = view.findViewById<LinearLayout>(R.id.signatureAfterSelectLayout)
        val signatureImage = view.findViewById<ImageView>(R.id.signatureImageView)
        val editText = view.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)
        val mandatoryAlertView = view.findViewById<LinearLayout>(R.id.mandatoryAlertView)
        // Only a Bitmap file value counts as a drawn signature; otherwise a non-empty value means
        // a stored signature that is downloaded.
        val bitmap = recValue!!.fileValue as? Bitmap
        if (bitmap != null || recValue!!.value.isNotEmpty()) {
            container.visibility = View.GONE
            signatureLayout.visibility = View.VISIBLE
            if (bitmap != null) {
                signatureImage.setImageBitmap(bitmap)
            } else {
                BitmapDownloaderTask(recValue!!, zcField, view, view.findViewById(R.id.progressBarImageViewAfterImageUpload), signatureImage, recValue!!.value, this).execute()
            }
        }
        // Tapping the box opens the signature screen. onSignatureClicked ignores the tap while a
        // drawn signature is held.
        editText.setOnClickListener { onSignatureClicked(this, mandatoryAlertView, editText, it) }
        // Tapping the shown signature asks whether to remove it.
        signatureLayout.setOnClickListener { showRemoveSignatureDialog(this, signatureImage, container, signatureLayout, it) }
    }

    /**
     * A file upload or video field: a tap on its box opens the file picker or the video choices;
     * the picked file shows as its image (a video's frame) or its icon and name, whose tap offers
     * to view, play or remove it.
     */
    private fun buildMediaField(inflater: LayoutInflater, displayName: String) {
        val view = inflateField(inflater, R.layout.android_media_field_layout, displayName)
        val beforeSelect = view.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
        val preview = view.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
        val imageLayout = view.findViewById<RelativeLayout>(R.id.previewImageLayout)
        val previewImage = view.findViewById<ImageView>(R.id.previewImageView)
        val fileLayout = view.findViewById<LinearLayout>(R.id.filePreviewLayout)
        val fileNameView = view.findViewById<ZCCustomTextView>(R.id.filePreviewTextView)
        val mandatoryAlertView = view.findViewById<LinearLayout>(R.id.mandatoryAlertView)
        val value = recValue!!
        val isVideo = zcField.type == ZCFieldType.VIDEO
        // The preview image is the file's own Bitmap if it has one. For a video with a local path,
        // it is a frame taken from that file. Otherwise it is null, and the file's name is shown
        // instead.
        val bitmap = value.fileValue as? Bitmap ?: if (isVideo && value.filePath.isNotEmpty()) FormUtilBase.createVideoThumbnail(value.filePath) else null
        // The name is taken from the first non-empty of: fileName, the last segment of filePath,
        // or a display name made from value. For example, a filePath of "/x/y/report.pdf" gives
        // "report.pdf".
        val name = value.fileName?.takeIf { it.isNotEmpty() } ?: value.filePath.substringAfterLast('/').ifEmpty { ZCBaseUtilKt.getFileDisplayName(value.value) }
        // With neither an image nor a name, the empty box stays visible.
        if (bitmap != null || name.isNotEmpty()) {
            beforeSelect.visibility = View.GONE
            preview.visibility = View.VISIBLE
            if (bitmap != null) {
                imageLayout.visibility = View.VISIBLE
                previewImage.setImageBitmap(bitmap)
                preview.tag = bitmap
            } else {
                fileLayout.visibility = View.VISIBLE
                fileNameView.text = name
                // The icon comes from the text after the last dot: "report.pdf" gives "pdf". A
                // name without a dot passes the whole name, because substringAfterLast returns the
                // string itself when the delimiter is missing.
                view.findViewById<ZCCustomTextView>(R.id.imgViewForFileIconAfterFileUploaded).text = ZCFormUtil.getFileTypeIconString(name.substringAfterLast('.'), mActivity!!)
            }
        }
        // One listener serves both the box and its edit text, and it branches on the field type
        // each time it is clicked.
        val pick = View.OnClickListener { if (isVideo) onVideoFieldClick(mandatoryAlertView) else onFileFieldClick(this, mandatoryAlertView, it) }
        beforeSelect.setOnClickListener(pick)
        view.findViewById<ZCCustomEditText>(R.id.mediaFieldValueEditText).setOnClickListener(pick)
        if (isVideo) {
            // The File is built from the path as it is when the view is built, and both preview
            // listeners keep that File.
            val videoFile = File(value.filePath)
            imageLayout.setOnClickListener { onVideoPreviewImageClick(this, preview, beforeSelect, videoFile, it) }
            fileLayout.setOnClickListener { onVideoPreviewFileClick(this, preview, beforeSelect, videoFile, it) }
        } else {
            imageLayout.setOnClickListener { showPreviewOptionsDialog(this, preview, previewImage, beforeSelect, fileNameView, it) }
            fileLayout.setOnClickListener { onFilePreviewClick(this, beforeSelect, preview, fileNameView, it) }
        }
    }

    /**
     * An audio field: a tap on its box opens the recorder, which shows the recording's row; the
     * row's tap offers to play or remove it. A record's audio names its file in the box.
     */
    private fun buildAudioField(inflater: LayoutInflater, displayName: String) {
        val view = inflateField(inflater, R.layout.android_audio_field_layout, displayName)
        val beforeSelect = view.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
        val editText = view.findViewById<ZCCustomEditText>(R.id.mediaFieldValueEditText)
        val playBackLayout = view.findViewById<LinearLayout>(R.id.playBackLayout)
        val playBackLayoutContainer = view.findViewById<LinearLayout>(R.id.playBackLayoutContainer)
        val mandatoryAlertView = view.findViewById<LinearLayout>(R.id.mandatoryAlertView)
        // A local recording shows the playback row and fills targetfilePath for the play option.
        // Without one, the box shows the name of the stored file.
        if (recValue!!.filePath.isNotEmpty()) {
            targetfilePath = recValue!!.filePath
            beforeSelect.visibility = View.GONE
            playBackLayoutContainer.visibility = View.VISIBLE
        } else {
            editText.setText(ZCBaseUtilKt.getFileDisplayName(recValue!!.value))
        }
        // the field's duration is in seconds, the recorder's in milliseconds
        val record = View.OnClickListener { onAudioFieldClick(this, mandatoryAlertView, zcField.duration * 1000, it) }
        beforeSelect.setOnClickListener(record)
        editText.setOnClickListener(record)
        playBackLayout.setOnClickListener { onAudioPlaybackClick(this, beforeSelect, playBackLayout, playBackLayoutContainer, it) }
    }

    /** Below an address with coordinates: the coordinates, whose tap opens the map to adjust them. */
    private fun addAddressCoordinates() {
        val value = recValue!!
        // The coordinates row is shown only when both latitude and longitude are valid.
        if (!ZCBaseUtil.isValidCoordinate(value.latitude) || !ZCBaseUtil.isValidCoordinate(value.longitude)) {
            return
        }
        val latLngLayout = v!!.findViewById<View>(R.id.backgroundForLatLong)
        val latLng = v!!.findViewById<ZCCustomTextView>(R.id.fieldValueLatLng)
        latLngLayout.visibility = View.VISIBLE
        v!!.findViewById<View>(R.id.latLngValueInfo).visibility = View.VISIBLE
        // Shown as "latitude, longitude", for example "12.5, 77.25".
        latLng.text = value.latitude + ", " + value.longitude
        // Tapping the row opens the map screen; onLatLngLayoutClick re-checks that the coordinates
        // are valid.
        latLngLayout.setOnClickListener { onLatLngLayoutClick(latLngLayout, v!!.findViewById(R.id.location_icon), this, latLng, it) }
    }

    /** Inflates the field's layout as its view, with the field's name in it. */
    private fun inflateField(inflater: LayoutInflater, layout: Int, displayName: String): View {
        val view = inflater.inflate(layout, null)
        // Sets v before the name lookup and before the caller's own lookups, which all go through
        // v.
        v = view
        view.findViewById<ZCCustomTextView>(R.id.fieldDispalyName).text = Html.fromHtml(displayName)
        return view
    }

    /**
     * An address field: a box for each of its parts. A part typed in changes the address, whose
     * coordinates (where the field captures them) are looked up when the part is left or the form
     * is sent.
     */
    private fun buildAddressField(inflater: LayoutInflater, displayName: String) {
        val view = inflater.inflate(R.layout.android_address_field_layout, null)
        v = view
        // Kept so the tooltip popup can centre on the address block.
        fieldLinearlayout = view.findViewById(R.id.fieldLayout)
        view.findViewById<ZCCustomTextView>(R.id.fieldDisplayName).text = Html.fromHtml(displayName)
        val mandatoryAlertView = view.findViewById<LinearLayout>(R.id.mandatoryAlertView)
        val value = recValue!!
        // Bound references to the six address parts of the record value. zip below pairs them with
        // the boxes by position, so both lists must keep the same order.
        val parts = listOf(value::addressLine1Value, value::addressLine2Value, value::districtCityValue, value::stateProvinceValue,
            value::postalCodeValue, value::countryValue)
        val boxes = listOf(R.id.fieldValueEditTextAddressLine1, R.id.fieldValueEditTextAddressLine2, R.id.fieldValueEditTextCity,
            R.id.fieldValueEditTextState, R.id.fieldValueEditTextPostalCode, R.id.fieldValueEditTextCountry)
        for ((part, box) in parts.zip(boxes)) {
            val et = view.findViewById<ZCCustomEditText>(box)
            // The text is set before the watcher is added, so filling the boxes does not mark the
            // form as changed.
            et.setText(part.get())
            setFieldProperties(et, mandatoryAlertView)
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (fragment.isRebuildingUI) {
                        return
                    }
                    fragment.setExitFormWithAlert(true)
                    // The typed part is written back through its property reference.
                    part.set(s.toString())
                    value.value = parts.map { it.get() }.filter { it.isNotEmpty() }.joinToString(", ")
                    value.displayValue = value.value
                    val previous = zcField.previousRecordValue
                    // The previous copy follows only user edits, not changes made while rules run.
                    // The addressValueChange flag tells other code that the address changed.
                    if (previous != null && !fragment.isRulesRunning) {
                        previous.displayValue = value.value
                        previous.addressValueChange = true
                    }
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
        }
        addAddressCoordinates()
    }

    /**
     * Types that constructLayout styles through setFieldEnabled when disabled. SUB_FORM is among
     * them, and setFieldEnabled returns early for a subform that has entries.
     */
    private fun isTextLayoutType(fieldType: ZCFieldType) = fieldType == ZCFieldType.SINGLE_LINE || fieldType == ZCFieldType.DECIMAL
            || fieldType == ZCFieldType.NUMBER || fieldType == ZCFieldType.EMAIL || fieldType == ZCFieldType.FORMULA
            || fieldType == ZCFieldType.CURRENCY || fieldType == ZCFieldType.PERCENTAGE || fieldType == ZCFieldType.MULTI_LINE
            || fieldType == ZCFieldType.RICH_TEXT || fieldType == ZCFieldType.DATE || fieldType == ZCFieldType.TIME
            || fieldType == ZCFieldType.DATE_TIME || fieldType == ZCFieldType.SUB_FORM

    /**
     * Runs before constructLayout, because getInstance calls the constructor first. The cast
     * requires the fragment's context to be an AppCompatActivity.
     */
    init {
        fragmentContext = fragment.context
        mActivity = fragment.context as AppCompatActivity?
        zcFormMethodInterface = fragment
        if (zcField.type == ZCFieldType.SUB_FORM) {
            ArrayList<ArrayList<LinearLayout>>()
        }

        // Density used by every dp-to-px step in this class.
        scale = context.resources.displayMetrics.density

        // Display read later for popup heights and the width used in min-height measuring.
        defaultDisplay = mActivity!!.windowManager.defaultDisplay
    }


    // Click handlers for scanning, date and time, contacts, switches and choice prefixes.
    private fun onBarcodeFieldClick(mandatoryAlertView: LinearLayout, text: ZCCustomEditText, view: View?) {
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(text)
        }
        ZCFormUtil.callQRCodeBarCodeScannerActivity(zcField, mActivity!!, fragment)
    }

    private fun onDateFieldClick(mandatoryAlertView: LinearLayout, text: ZCCustomEditText, view: View?) {
        // Takes focus from any text box so that it loses focus first and its blur handling runs.
        requestFocus()
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(text)
        }

        var value = text.text.toString()
        // The box's current text goes along as the picker's starting value. The picker also gets
        // the form interface and this view.
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    /**
     * Same flow as the date box: blur, clear the alert, then open the shared picker.
     */
    private fun onTimeFieldClick(mandatoryAlertView: LinearLayout, text: ZCCustomEditText, view: View?) {
        requestFocus()
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(text)
        }

        var value = text.text.toString()
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    /**
     * Same flow as the date box: blur, clear the alert, then open the shared picker.
     */
    private fun onDateTimeFieldClick(mandatoryAlertView: LinearLayout, text: ZCCustomEditText, view: View?) {
        requestFocus()
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(text)
        }

        var value = text.text.toString()
        ZCFormUtil.createSwitchDateTimePickerDialog(text, value, mActivity!!, fragment, zcField, zcFormMethodInterface!!, this@ZCFieldlLayoutAndroid)
    }

    private fun onContactPickClick(mandatoryAlertView: LinearLayout, fieldValueEditTextPhoneNumber: ZCCustomEditText, view: View?) {
        // Logs an analytics event with the id shown, then hides the keyboard before leaving the
        // form.
        ZOHOCreator.addJAnalyticsEvent(4019)
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager!!.hideSoftInputFromWindow((mActivity!!.currentFocus)!!.windowToken, 0)
        }
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            // Only layout 1 tints field backgrounds, so only there is the tint cleared.
            if (formLayoutType == 1) {
                var background = fieldValueEditTextPhoneNumber.getBackground()
                background.clearColorFilter()
                fieldValueEditTextPhoneNumber.setBackgroundDrawable(background)
            }
        }
        // The result handling finds the record value to fill under "choiceValue".
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
        // In a subform, this view is also stored under a key suffixed with the field name, so the
        // picked number can be put back into this exact view.
        if (zcField.isSubformField) {
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        // The intent is stored with request code 42 before the permission check, so the fragment
        // holds it even when the check does not pass at once.
        fragment.storeContactIntentDetails(contactPickerIntent, 42)
        val haveContactPermission = AppPermissionsUtil.checkAppPermission(mActivity, fragment, 105, 48, true)
        if (haveContactPermission) {
            fragment.startActivityForResult(contactPickerIntent, 42)
        }
        return
    }

    private fun onScanTextFieldClick(mandatoryAlertView: LinearLayout, owner: ZCFieldlLayoutAndroid, text: ZCCustomEditText, view: View?) {
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(text)
        }
        if (zcField.isSubformField) {
            // A subform field registers this view under its field name so the scanned text can
            // find its way back here.
            ZCBaseUtil.setUserObject("SCAN_TEXT_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
        }
        ZCFormUtil.callQRCodeBarCodeScannerActivity(zcField, mActivity!!, fragment)
    }

    private fun onSwitchClick(owner: ZCFieldlLayoutAndroid, switchButton: SwitchCompat, fieldLayout: ConstraintLayout, mandatoryAlertView: LinearLayout, view: View?) {
        // Marks the form as changed so that leaving it asks first.
        fragment.setExitFormWithAlert(true)
        requestFocus()
        switchButton.toggle()
        // Description type 1 pops a short-lived tooltip under the row whenever the switch is
        // toggled.
        if (zcField.descriptiontype == 1) {
            // The popup is shared by all fields, so any one still showing is dismissed before it
            // is replaced.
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
            // The row's position on screen gives the popup's vertical anchor.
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

            toolTipPopUpWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE

            val yPosition = location[1]
            if (view != null) {
                textMessage.measure(0, 0)
                toolTipPopUpWindow!!.width = WindowManager.LayoutParams.WRAP_CONTENT
                toolTipPopUpWindow!!.height = WindowManager.LayoutParams.WRAP_CONTENT
                textMessage.setPaddingRelative((padding * xdpi).toInt(), (topPadding * xdpi).toInt(), (padding * xdpi).toInt(), (topPadding * xdpi).toInt())
                // Placed at the row's right edge: x = row width − 5 dp − text width. For example,
                // a 1000 px row at density 2 with 300 px of text gives 1000 − 10 − 300 = 690.
                toolTipPopUpWindow!!.showAtLocation(fieldLayout, Gravity.TOP or Gravity.LEFT, fieldLayout.width - (5 * xdpi).toInt() - textMessage.width, location[1] + fieldLayout.measuredHeight)
            }
            val handler = Handler()
            val runnableCode = Runnable {
                toolTipPopUpWindow!!.dismiss()
            }

            // The popup dismisses itself after 3 s. The Handler is bound to the thread that
            // creates it, here the UI thread.
            handler.postDelayed(runnableCode, 3000)
        }
        if(mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
        }
        // The record value stores the switch state as the text "true" or "false".
        if (switchButton.isChecked) {
            recValue!!.value = "true"
        } else {
            recValue!!.value = "false"
        }
        // Field actions run only when no rules are already running. The flag is set around the run
        // so that changes made by the rebuilt UI do not start rules again.
        if (zcField.isFieldActionsExists && zcField.isConditionField) {
            if (!fragment.isRulesRunning) {
                fragment.setRulesRunning(true)
                zcField.executeFieldActions()
                fragment.reBuildUI()
                fragment.setRulesRunning(false)
            }
        }
        // Runs any on-user-input handling for this field after the value and rules have settled.
        fragment.checkAndCallOnUserInput(zcField)
        return
    }

    /**
     * Opens the prefix choices in a list bottom sheet after hiding the keyboard and clearing the
     * alert.
     */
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
        // The sheet reads the fragment and the record value from these user objects.
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        // A sheet that is already showing is left alone, so repeated taps do not stack sheets.
        if (bottomSheetDialogFragment == null || !bottomSheetDialogFragment!!.isVisible) {
            bottomSheetDialogFragment = BottomSheetListFragment(fragment, recValue)
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

    /**
     * Same flow as the prefix handler, without the alert handling.
     */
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


    // Shows the view / remove options for an already selected image
    private fun showSelectedImageOptions(previewLayoutAfterSelect: RelativeLayout, previewImageView: ImageView, fieldValueBeforeSelectLayout: RelativeLayout) {
        // The options are built from string resources, and a tap is matched back by comparing the
        // row's label with the same resources.
        val builder = AlertDialog.Builder(mActivity!!)
        val dialogView = (mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_dialog_listview, null)
        builder.setView(dialogView)
        val listView = dialogView.findViewById<View>(R.id.alertDialogListview) as ListView
        val valueAndIconPairList = ArrayList<ValueAndIconPair>()
        // "View photo" is offered only while isImageObtained is true; "remove" is always offered.
        if (isImageObtained) {
            valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_viewphoto), resources.getString(R.string.icon_View)))
        }
        valueAndIconPairList.add(ValueAndIconPair(resources.getString(R.string.form_label_removephoto), resources.getString(R.string.icon_Remove)))
        listView.adapter = AlertDialogListviewAdapter(mActivity!!, valueAndIconPairList)
        builder.setNegativeButton(resources.getString(R.string.ui_label_cancel), null)
        builder.create()
        val dialog = builder.show()
        if (ZOHOCreator.currentApplication != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(context as Activity))
        }

        ZCBaseUtil.customizeTextInAlertDialog(dialog, context as Activity)

        listView.setOnItemClickListener { parent, _, position, _ ->
            if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                val adapter = parent.adapter as AlertDialogListviewAdapter
                val item = adapter.getItem(position)!!
                val value = (item as ValueAndIconPair).value
                if (value == context.resources.getString(R.string.form_label_viewphoto)) {
                    Intent(mActivity, ImageViewerForFileUploadActivity::class.java)
                    // The preview's tag holds the shown bitmap. Without it there is nothing to
                    // view, and an error alert is shown instead.
                    if (previewLayoutAfterSelect.tag != null) {
                        val bitmap = previewLayoutAfterSelect.tag as Bitmap
                        ZCBaseUtil.setUserObject("FORMACTIVITY", mActivity)
                        ZCBaseUtil.setUserObject("CAMERA_FIELD", recValue)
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
                                ZCBaseUtil.setUserObject("IMAGE_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
                            }
                            // Request code 12 returns the edited annotation to the fragment.
                            fragment.startActivityForResult(intent, 12)
                            dialog.dismiss()
                            return@setOnItemClickListener
                        }
                        ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmap)
                        // Plain view: the preview bitmap is shared through BITMAPIMAGE and opened
                        // from the thumbnail.
                        ZCFormUtil.previewImageFromThumb(mActivity!!, previewImageView, recValue, bitmap)
                    } else {
                        ZCBaseUtil.showAlertDialog(mActivity!!, mActivity!!.getString(R.string.form_mediafield_error_message), "")
                    }
                } else if (value == context.resources.getString(R.string.form_label_removephoto)) {
                    fragment.setExitFormWithAlert(true)
                    // The confirmation names the field in lower case; the display name must not be
                    // null here.
                    val message = mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcField.displayName!!.lowercase())
                    val removeDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity!!, "", message, mActivity!!.getString(R.string.ui_label_remove))
                    // Nothing is cleared until the user confirms. Then every file-related property
                    // is reset and the local file is deleted.
                    ZCBaseUtil.getAlertDialogButton(removeDialog, DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        recValue!!.fileName = null
                        recValue!!.fileValue = null
                        recValue!!.fileValueId = ""
                        recValue!!.value = ""
                        recValue!!.setAnnotateJson("", "")
                        ZCFormUtil.deleteFileFromPath(recValue!!.filePath)
                        recValue!!.filePath = ""
                        recValue!!.orgFilePath = ""
                        // An annotation type of 1 is moved to 3 when the image is removed;
                        // onImageFieldClick makes the same change.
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
                        // Swaps back to the empty upload box, stops any upload still running for
                        // this value, and runs on-user-input.
                        previewLayoutAfterSelect.visibility = View.GONE
                        fieldValueBeforeSelectLayout.visibility = View.VISIBLE
                        fragment.loadedForm!!.clearFileUploadThread(recValue!!.fileUploaderThreadId)
                        removeDialog.dismiss()
                        fragment.checkAndCallOnUserInput(recValue!!.field)
                    }
                    // Set as soon as "remove" is chosen, before the confirmation is answered.
                    recValue!!.isFileSelected = true
                }
            }
            // The list dialog closes after any row is tapped.
            dialog.dismiss()
        }
    }

    // Handles a click on the video field: upload / record choice or direct recording
    private fun onVideoFieldClick(mandatoryAlertView: LinearLayout) {
        requestFocus()
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE

            // In a subform the field's error state lives on the record value, so it is cleared
            // along with the alert.
            if (zcField.isSubformField) {
                recValue!!.isErrorOccured = false
                recValue!!.errorMessage = ""
            }
        }

        if (zcField.isSubformField) {
            // The video result for a subform finds this view and its record through these keys
            // suffixed with the field name.
            ZCBaseUtil.setUserObject("VIDEO_FIELD_UI_OBJECT" + zcField.fieldName, this@ZCFieldlLayoutAndroid)
            ZCBaseUtil.setUserObject("VIDEO_FIELD_SUBFORM_RECORD_OBJECT" + zcField.fieldName, subFormRecord)
        }

        // When the gallery is allowed, a choice between upload (row 0) and record (row 1) is
        // shown. Otherwise recording starts directly.
        if (zcField.isAllowFromGallery) {
            val builder = AlertDialog.Builder(mActivity!!)
            val dialogView = (mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.alert_dialog_listview, null)
            builder.setView(dialogView)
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
            if (ZOHOCreator.currentApplication != null) {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(context as Activity))
            }

            ZCBaseUtil.customizeTextInAlertDialog(dialog, context as Activity)

            // Rows are told apart by position, so the list order built above must stay upload,
            // then record.
            listView.setOnItemClickListener { _, _, position, _ ->
                if (position == 0) {
                    ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                    val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // The picker is limited to video types.
                    galleryIntent.type = "video/*"

                    fragment.storeGalleryIntentDetails(galleryIntent, 31)

                    val activities = context.packageManager.queryIntentActivities(galleryIntent, 0)
                    // The gallery picker starts only if some app can handle the intent; otherwise
                    // an alert says no action is available.
                    if (activities.size > 0) {
                        // SDK 29 and above check a different permission code than older versions.
                        val galleryPermissionCode = if (FormUtilBase.isSDK29andAbove()) 108 else 103
                        if (AppPermissionsUtil.checkAppPermission(mActivity, fragment, galleryPermissionCode, 50, true)) {
                            fragment.startActivityForResult(galleryIntent, 31)
                        }
                    } else {
                        ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.form_message_noactionstoperform), "")
                    }
                } else {
                    // Recording is refused while a file is already held or a video compression is
                    // still running.
                    if (recValue!!.filePath.length == 0 && !fragment.isVideoCompressionRunning) {
                        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

                        // Ensure that there's a camera activity to handle the intent
                        if (intent.resolveActivity(mActivity!!.packageManager) != null) {
                            ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                            val videoRecorderIntent = CameraUtil.getVideoRecorderIntent(context, VideoFieldProperties().apply {
                                // The recorder is limited to the field's duration.
                                recordDuration = zcField.duration
                            })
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
                // EXTRA_DURATION_LIMIT is in seconds, so the field's duration is passed unchanged.
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, zcField.duration)
                fragment.storeCameraDetails(takeVideoIntent, 30)

                // Ensure that there's a camera activity to handle the intent
                if (takeVideoIntent.resolveActivity(mActivity!!.packageManager) != null) {
                    ZCBaseUtil.setUserObject("VIDEO_FIELD_RECORD_VALUE_OBJ", recValue)
                    fragment.storeCameraDetails(takeVideoIntent, 30)
                    val activities = context.packageManager.queryIntentActivities(takeVideoIntent, 0)
                    // The camera is started only if some activity can take the capture intent,
                    // after the permission check.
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


    private fun onVideoPreviewImageClick(
        zcLayout: ZCFieldlLayoutAndroid,
        previewLayoutAfterSelect: RelativeLayout,
        fieldValueBeforeSelectLayout: RelativeLayout,
        videoFile: File,
        view: View,
    ) {
        // Tapping a video's frame or its file row opens the same play/remove options.
        zcLayout.showVideoFieldOptions(previewLayoutAfterSelect, fieldValueBeforeSelectLayout, videoFile)
    }

    private fun onVideoPreviewFileClick(
        zcLayout: ZCFieldlLayoutAndroid,
        previewLayoutAfterSelect: RelativeLayout,
        fieldValueBeforeSelectLayout: RelativeLayout,
        videoFile: File,
        view: View,
    ) {
        zcLayout.showVideoFieldOptions(previewLayoutAfterSelect, fieldValueBeforeSelectLayout, videoFile)
    }

    private fun onAudioFieldClick(
        zcLayout: ZCFieldlLayoutAndroid,
        mandatoryAlertView: LinearLayout,
        recordDuration: Int,
        view: View,
    ) {
        // Does nothing while a recording is held; the user must remove it from the playback row
        // first.
        if (zcLayout.recValue!!.filePath.length != 0) return
        zcLayout.requestFocus()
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
            // A subform entry forwards whether its base subform field auto-saves, so the recorder
            // can act on that.
            ai.putExtra("IS_AUTO_SAVE_ENABLED", zcLayout.fragment.baseSubFormField!!.isAutoSaveEnabled)
        }
        // The file name comes from the millisecond clock, so each recording gets a new name.
        // Playback later reads the .mp4 extension to find a MIME type.
        val audioFileName = System.currentTimeMillis().toString() + ".mp4"
        val outputAudioFile = ZCFormUtil.getOutputAudioFile(zcLayout.mActivity!!, audioFileName)
        if (outputAudioFile != null) {
            // The path is kept before the recorder starts, so that playback and result handling
            // know where the file is.
            zcLayout.targetfilePath = outputAudioFile.path
            ai.putExtra("AUDIO_TARGET_FILE", zcLayout.targetfilePath)
            ai.putExtra("AUDIO_FILE_NAME", audioFileName)
            // The field and this view are stored under keys suffixed with the field name, for the
            // result of request code 53.
            ZCBaseUtil.setUserObject("AUDIO_FIELD_OBJECT" + zcLayout.zcField.fieldName, zcLayout.zcField)
            ZCBaseUtil.setUserObject("AUDIO_FIELD_LAYOUT" + zcLayout.zcField.fieldName, zcLayout)
            zcLayout.fragment.startActivityForResult(ai, 53)
        } else {
            // If no output file could be made, the user gets a toast instead of the recorder.
            ZCToast.makeText(zcLayout.mActivity!!, zcLayout.resources.getString(R.string.form_error_failedtorecordaudio), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onAudioPlaybackClick(
        zcLayout: ZCFieldlLayoutAndroid,
        fieldValueBeforeSelect: RelativeLayout,
        playBackLayout: LinearLayout,
        playBackLayoutContainer: LinearLayout,
        view: View,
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
        val targetFile = zcLayout.targetfilePath
        // The dialog exists only while a recording path is known; with a null path the tap does
        // nothing.
        if (targetFile != null) {
            val dialog = audioBuilder.show()
            if (ZOHOCreator.currentApplication != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(zcLayout.context as Activity))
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
                        val extension = pathParts[pathParts.size - 1]
                        var mimeType: String? = null
                        if (extension != null) {
                            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        }
                        // Files in internal storage, and any file from Android N on, go out as
                        // FileProvider content URIs with read permission, because other apps
                        // cannot read them by plain file path. Older versions pass the parsed path
                        // directly.
                        if (FormUtilBase.isInternalStorage(zcLayout.targetfilePath!!)) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(zcLayout.mActivity!!, zcLayout.mActivity!!.packageName + ".provider", File(zcLayout.targetfilePath)), mimeType)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(zcLayout.mActivity!!, zcLayout.mActivity!!.packageName + ".provider", File(zcLayout.targetfilePath)), mimeType)
                        } else {
                            intent.setDataAndType(uri, mimeType)
                        }
                        val activities = zcLayout.context.packageManager.queryIntentActivities(intent, 0)
                        // If no app can play the file, the app's own audio player is used instead.
                        val isIntentSafe = activities.size > 0
                        if (isIntentSafe) {
                            zcLayout.mActivity!!.startActivity(intent)
                        } else {
                            ZCBaseUtil.getCustomAudioPlayer(zcLayout.targetfilePath, zcLayout.mActivity)
                        }
                    } else if (value == zcLayout.context.resources.getString(R.string.form_label_removeaudio)) {
                        zcLayout.fragment.setExitFormWithAlert(true)
                        val audioRemoveDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(zcLayout.mActivity!!, "", zcLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcLayout.zcField.displayName!!.lowercase()), zcLayout.mActivity!!.getString(R.string.ui_label_remove))
                        // After confirmation the recording is deleted, its values are cleared, any
                        // upload for it stops, and the empty box comes back.
                        ZCBaseUtil.getAlertDialogButton(audioRemoveDialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            ZCFormUtil.deleteFileFromPath(zcLayout.recValue!!.filePath)
                            zcLayout.recValue!!.fileSelected = false
                            zcLayout.recValue!!.filePath = ""
                            zcLayout.recValue!!.orgFilePath = ""
                            zcLayout.recValue!!.value = ""
                            zcLayout.recValue!!.fileValueId = ""
                            zcLayout.recValue!!.fileName = ""
                            zcLayout.fragment.loadedForm!!.clearFileUploadThread(zcLayout.recValue!!.fileUploaderThreadId)
                            fieldValueBeforeSelect.visibility = VISIBLE
                            playBackLayout.visibility = GONE
                            playBackLayoutContainer.visibility = GONE
                            audioRemoveDialog.dismiss()
                            zcLayout.fragment.checkAndCallOnUserInput(zcLayout.recValue!!.field)
                        }
                    }
                }
                dialog.dismiss()
            }
        }
    }

    private fun onFileFieldClick(
        zcLayout: ZCFieldlLayoutAndroid,
        mandatoryAlertView: LinearLayout,
        view: View,
    ) {
        // Does nothing while a file value is held; it must be removed first.
        if (zcLayout.recValue!!.fileValue != null) return
        zcLayout.requestFocus()
        if (mandatoryAlertView.visibility == VISIBLE) {
            mandatoryAlertView.visibility = GONE
            if (zcLayout.zcField.isSubformField) {
                zcLayout.recValue!!.errorOccured = false
                zcLayout.recValue!!.errorMessage = ""
            }
        }
        // The fragment is given the record value under "UPLOADFILE" so the picked file can be
        // stored on it.
        zcLayout.fragment.setUserObject("UPLOADFILE", zcLayout.recValue)
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Any MIME type is accepted, and the system chooser lets the user pick the source.
        intent.setType("*/*")
        if (zcLayout.zcField.isSubformField) {
            ZCBaseUtil.setUserObject("FILE_UPLOAD_UI_OBJECT" + zcLayout.zcField.fieldName, zcLayout)
        }
        zcLayout.fragment.storeFileUploadPickerIntent(intent, 15)
        // From SDK 29 the picker starts without a storage permission check; older versions must
        // pass the check with code 103.
        if (FormUtilBase.isSDK29andAbove()) {
            zcLayout.fragment.startActivityForResult(Intent.createChooser(intent, zcLayout.mActivity!!.resources.getString(R.string.form_mediafield_message_pickafile)), 15)
        } else if (AppPermissionsUtil.checkAppPermission(zcLayout.mActivity, zcLayout.fragment, 103, 51, true)) {
            zcLayout.fragment.startActivityForResult(Intent.createChooser(intent, zcLayout.mActivity!!.resources.getString(R.string.form_mediafield_message_pickafile)), 15)
        }
    }

    private fun onFilePreviewClick(
        zcLayout: ZCFieldlLayoutAndroid,
        fieldValueBeforeSelect: RelativeLayout,
        previewLayoutAfterSelect: RelativeLayout,
        filePreviewTextView: ZCCustomTextView,
        view: View,
    ) {
        val imageRemoveDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(zcLayout.mActivity!!, "", zcLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, zcLayout.zcField.displayName!!.lowercase()), zcLayout.mActivity!!.getString(R.string.ui_label_remove))
        // Nothing is removed until the positive button is pressed; the clearing work lives in
        // onClearFileClicked.
        ZCBaseUtil.getAlertDialogButton(imageRemoveDialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            onClearFileClicked(zcLayout, fieldValueBeforeSelect, previewLayoutAfterSelect, filePreviewTextView, imageRemoveDialog, it)
        }
    }

    /**
     * Wires the AR field's box and its inline tooltip to open the model bottom sheet.
     * constructLayout must have inflated v first.
     */
    fun buildARBottomSheet() {
        val fieldValueEditText: ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText)
        val fieldValueBeforeSelect = v!!.findViewById<View>(R.id.fieldValueBeforeSelect)

        val mandatoryAlertView: LinearLayout = v!!.findViewById(R.id.mandatoryAlertView)
        val toolTipViewLayout: LinearLayout = v!!.findViewById(R.id.toolTipViewLayout)

        val onClickListener = View.OnClickListener {
            // Hide the soft keyboard before opening the bottom sheet
            requestFocus()
            if (mActivity!!.currentFocus != null) {
                val m = mActivity!!.application
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                m.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
            }
            if (mandatoryAlertView.visibility == VISIBLE) {
                mandatoryAlertView.visibility = GONE
                // Dropdown fields keep their tint, so the tint is cleared only for other types.
                if (zcField.type !== ZCFieldType.DROPDOWN) {
                    clearColorFiter(fieldValueEditText)
                }
            }
            if (zcField.isSubformField) {
                ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
            }
            if (bottomSheetDialogFragment?.isVisible == true) {
                return@OnClickListener
            }
            // The listener passed in receives the chosen model, and a sheet already showing is
            // never doubled.
            bottomSheetDialogFragment = ARModelBottomSheetFragment(fragment, recValue!!, ARBottomSheetClickListener(this@ZCFieldlLayoutAndroid))
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
        fieldValueBeforeSelect.setOnClickListener(onClickListener)
        fieldValueEditText.setOnClickListener(onClickListener)

        if (zcField.descriptiontype == 2) {

            toolTipViewLayout.visibility = VISIBLE
            val toolTipTextView = toolTipViewLayout.findViewById<ZCCustomTextView>(R.id.ToolTipTextView)

            if (formLayoutType == 3 || formLayoutType == 2) {
                // 5 dp rounded to the nearest pixel: at density 2.625, 5 × 2.625 + 0.5 = 13.625,
                // which gives 13 px.
                toolTipTextView.setPaddingRelative((5f * scale + 0.5).toInt(), 0, (5f * scale + 0.5).toInt(), (5f * scale + 0.5).toInt())
            }

            toolTipTextView.text = zcField.descriptionMessage
            toolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
            // In layouts 2 and 3 the tooltip text also opens the sheet.
            if(formLayoutType == 2 || formLayoutType == 3) {
                toolTipViewLayout.setOnClickListener(onClickListener)
            }

        }
    }

    /**
     * Shows the chosen model's name, thumbnail and annotation marker, or resets the box when no
     * model is chosen.
     */
    fun setValueToARField(recordValue: ZCRecordValue) {
        val model = recordValue.selectedARModel

        if (model != null) {
            // Does nothing when v has not been built.
            v?.let { rootView ->
                val fieldValueBeforeSelect = rootView.findViewById<View>(R.id.fieldValueBeforeSelect)
                val fieldValueAfterSelect = rootView.findViewById<View>(R.id.fieldValueAfterSelect)
                fieldValueBeforeSelect.visibility = GONE
                fieldValueAfterSelect.visibility = VISIBLE
                rootView.findViewById<ZCCustomTextView>(R.id.modelNameTextView).text = model.name
                val thumbnailImageView = rootView.findViewById<ImageView>(R.id.ar_model_thumbnail_imageview)
                // The thumbnail URL is built from the model's file key. The image is loaded into
                // the view with a placeholder if loading fails, and is skipped when no URL can be
                // made.
                val urlPair = ZOHOCreatorFormUtil.arAssetFileDownloadURL(zcField, model.thumbnailFileKey)
                val glideUrl = ZCBaseUtilKt.getGlideUrl(urlPair)

                if (glideUrl != null) {
                    ZCBaseUtilKt.getGlideRequestManager(fragment.context!!)
                            .load(glideUrl)
                            .error(R.drawable.ic_imageplaceholder)
                            .into(thumbnailImageView)
                }

                val annotationNotifier = rootView.findViewById<View>(R.id.arAnnotationNotifier)
                if (model.hasAnnotations()){
                    annotationNotifier.visibility = VISIBLE
                } else {
                    annotationNotifier.visibility = GONE
                }

                val clickListener : OnClickListener = OnClickListener {
                    // A tap first checks asynchronously whether the device supports AR; the
                    // callback gets the model and the view.
                    ARUtil.isDeviceSupportAR(mActivity!!, ARDeviceSupportCallback(this, recordValue, fieldValueAfterSelect, model))
                }

                fieldValueAfterSelect.setOnClickListener(clickListener)

                // Choosing a model counts as user input, so field actions and on-user-input run
                // here.
                arFieldRulesAndOnUserInput(zcField)
            }
        } else {
            v!!.findViewById<ZCCustomTextView>(R.id.modelNameTextView).text = ""
            v!!.findViewById<ImageView>(R.id.ar_model_thumbnail_imageview).setImageResource(0)
            val fieldValueBeforeSelect = v!!.findViewById<View>(R.id.fieldValueBeforeSelect)
            val fieldValueAfterSelect = v!!.findViewById<View>(R.id.fieldValueAfterSelect)
            fieldValueBeforeSelect.visibility = VISIBLE
            fieldValueAfterSelect.visibility = GONE
        }
    }

    /**
     * Runs the field's actions and rebuilds the form when the field is a condition field, then
     * runs on-user-input.
     */
    fun arFieldRulesAndOnUserInput(field: ZCField){
        if (field.isFieldActionsExists() && field.isConditionField) {
            field.executeFieldActions()
            fragment.reBuildUI()
        }
        fragment.checkAndCallOnUserInput(field)
    }

    /**
     * Chooses between an inline radio list and a box that opens a bottom sheet. The choice depends
     * on type, lookup and the number of choices.
     */
    fun buildSingleChoiceList(fieldType: ZCFieldType) {
        val fieldValueEditText : ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText)
        val allowOtherEditText: ZCCustomEditText = v!!.findViewById(R.id.allowOtherChoiceEdittext)
        val listView : ExpandableHeightListViewConditions = v!!
                .findViewById(R.id.inlineChoiceListView)
        val displayNameTextView: ZCCustomTextView = v!!.findViewById(R.id.fieldDisplayName)
        val noChoiceAvailableText: ZCCustomTextView = v!!
                .findViewById(R.id.no_choice_available_text)
        val mandatoryAlertView: LinearLayout = v!!.findViewById(R.id.mandatoryAlertView)
        val fieldLayout: View = v!!.findViewById(R.id.fieldLayout)
        val inlineToolTipViewLayout: LinearLayout = v!!.findViewById(R.id.inlineChoiceToolTipViewLayout)
        val toolTipViewLayout: LinearLayout = v!!.findViewById(R.id.toolTipViewLayout)

        val selChoice = recValue!!.choiceValue
        val choiceList = recValue!!.choices

        // Inline only for a non-lookup radio with at most inlineChoiceMaxCount choices.
        if ((fieldType == ZCFieldType.RADIO) && (!zcField.isLookup) && (choiceList.size <= inlineChoiceMaxCount)) {
            //show Radio Button
            if (choiceList.size == 0) {
                noChoiceAvailableText.visibility = VISIBLE
                listView.visibility = GONE
                fieldValueEditText.visibility = GONE
            } else {
                // When the list already has an adapter, as on a rebuild, it is refreshed in place
                // with the current choices and selection.
                if (listView.adapter != null) {
                    noChoiceAvailableText.visibility = GONE
                    listView.visibility = VISIBLE
                    fieldValueEditText.visibility = GONE
                    val adapter = listView.adapter as SingleSelectAdapter
                    adapter.setZCChoicesAndSelChoice(choiceList, selChoice)
                    adapter.notifyDataSetChanged()
                } else {
                    noChoiceAvailableText.visibility = GONE
                    listView.visibility = VISIBLE
                    fieldValueEditText.visibility = GONE
                    val adapter = SingleSelectAdapter.getInstance(mActivity, recValue!!.choices,
                            recValue!!.choiceValue, false, fieldType, true, formLayoutType)
                    // Expanded so the list shows all of its rows at full height.
                    listView.isExpanded = true
                    listView.adapter = adapter

                    // The "other" box is shown only when the saved choice is the allow-other key,
                    // and it is filled with the text saved for it.
                    if (selChoice != null){
                        if (selChoice.key == ZCRecordValue.allowOtherChoiceKey){
                            allowOtherEditText.setText(recValue!!.otherChoiceValue)
                            allowOtherEditText.visibility = VISIBLE
                        }else{
                            allowOtherEditText.visibility = GONE
                        }
                    }

                    listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, position, _->
                        val tag = view.tag
                        // Rows tagged as the loading placeholder are not choices, so the click is
                        // ignored.
                        if(tag == ZCBaseUtil.listLoadingPlaceHolderTagName) {
                            return@OnItemClickListener
                        }
                        onSingleChoiceItemClick(listView, allowOtherEditText, fieldValueEditText, displayNameTextView, position)
                    }
                }
            }

            // An inline list uses its own tooltip layout, and the regular one is hidden.
            if (zcField.descriptiontype == 2) {
                toolTipViewLayout.visibility = View.GONE
                inlineToolTipViewLayout.visibility = View.VISIBLE
                val toolTipTextView = inlineToolTipViewLayout
                        .findViewById<ZCCustomTextView>(R.id.ToolTipTextView)

                if (formLayoutType == 3 || formLayoutType == 2) {
                    toolTipTextView.setPaddingRelative((5f * scale + 0.5).toInt(), 0, (5f * scale + 0.5).toInt(), (5f * scale + 0.5).toInt())
                }

                toolTipTextView.text = zcField.descriptionMessage
                toolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
            }

        } else {
            noChoiceAvailableText.visibility = GONE
            listView.visibility = GONE
            fieldValueEditText.visibility = VISIBLE

            // Refresh the choices of the single select bottom sheet that is already shown
            if(bottomSheetDialogFragment?.isVisible == true && bottomSheetDialogFragment is SingleSelectBottomSheetFragment){
                if (zcField.isSubformField) {
                    ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                }
                (bottomSheetDialogFragment as SingleSelectBottomSheetFragment).refreshChoices()
            }

            val onClickListener = View.OnClickListener {
                // External fields use their own pickers instead of the sheet.
                if (fieldType == ZCFieldType.EXTERNAL_FIELD) {
                    // an integration field picks from its service's records on the integration pickers
                    onSingleChoiceFieldClick(mandatoryAlertView, fieldValueEditText, fieldType)
                    return@OnClickListener
                }
                // Hide the soft keyboard before opening the bottom sheet
                requestFocus()
                if (mActivity!!.currentFocus != null) {
                    val m = mActivity!!.application
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    m.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
                }
                if (mandatoryAlertView.visibility == VISIBLE) {
                    mandatoryAlertView.visibility = GONE
                    if (zcField.type !== ZCFieldType.DROPDOWN) {
                        clearColorFiter(fieldValueEditText)
                    }
                }
                if (zcField.isSubformField) {
                    ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                }
                if (bottomSheetDialogFragment?.isVisible == true) {
                    return@OnClickListener
                }
                // The sheet reads the field through this shared user object.
                ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)

                bottomSheetDialogFragment = SingleSelectBottomSheetFragment(fragment, recValue, formLayoutType)
                bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
            }
            fieldLayout.setOnClickListener(onClickListener)
            fieldValueEditText.setOnClickListener(onClickListener)

            if (zcField.descriptiontype == 2) {
                inlineToolTipViewLayout.visibility = View.GONE
                toolTipViewLayout.visibility = View.VISIBLE
                val toolTipTextView = toolTipViewLayout
                        .findViewById<ZCCustomTextView>(R.id.ToolTipTextView)

                if (formLayoutType == 3 || formLayoutType == 2) {
                    toolTipTextView.setPaddingRelative((5f * scale + 0.5).toInt(), 0, (5f * scale + 0.5).toInt(), (5f * scale + 0.5).toInt())
                }

                toolTipTextView.text = zcField.descriptionMessage
                toolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                // In layouts 2 and 3 the tooltip text also opens the sheet.
                if(formLayoutType == 2 || formLayoutType == 3) {
                    toolTipViewLayout.setOnClickListener(onClickListener)
                }
            }
        }
    }

    // Item click on the inline single choice list.
    private fun onSingleChoiceItemClick(inlineChoiceListView: ExpandableHeightListViewConditions, allowOtherChoiceEdittext: ZCCustomEditText, fieldValueEditText: ZCCustomEditText, fieldDisplayNameTextView: ZCCustomTextView, position: Int) {
        fragment.exitFormWithAlert = true
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
        }
        val adapter = inlineChoiceListView.getAdapter() as SingleSelectAdapter
        // The adapter toggles the tapped row, and the checked item afterwards may be null if the
        // row was unchecked.
        adapter.toggleChecked(position)
        val checkedItem: ZCChoice? = adapter.getCheckedItem()
        val showToolTip: Boolean
        if (checkedItem != null) {
            // Picking "other" clears and shows its text box, then focuses it and opens the
            // keyboard after 100 ms. This gives the list time to settle first.
            if (checkedItem.key == ZCRecordValue.allowOtherChoiceKey) {
                allowOtherChoiceEdittext.setText("")
                allowOtherChoiceEdittext.visibility = View.VISIBLE
                fieldValueEditText.setText(checkedItem.value)
                allowOtherChoiceEdittext.clearFocus()
                val inputManager = mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Focus the "other" input and open the keyboard shortly after the selection.
                allowOtherChoiceEdittext.postDelayed({
                    allowOtherChoiceEdittext.requestFocus()
                    inputManager.showSoftInput(allowOtherChoiceEdittext, 0)
                }, 100)
                recValue!!.choiceValue = checkedItem
                showToolTip = false
            } else {
                allowOtherChoiceEdittext.visibility = View.GONE
                recValue!!.choiceValue = checkedItem
                // A normal choice drops any earlier "other" text.
                recValue!!.otherChoiceValue = ""
                fieldValueEditText.setText(checkedItem.displayValue)
                showToolTip = true
            }
        } else {
            allowOtherChoiceEdittext.visibility = View.GONE
            fieldValueEditText.setText("")
            recValue!!.choiceValue = null
            recValue!!.otherChoiceValue = ""
            showToolTip = true
        }
        // The previous copy follows only user picks, not changes made while rules run.
        if (!fragment.isRulesRunning && ZCFieldType.isSingleChoiceField(zcField.type)) {
            zcField.previousRecordValue!!.choiceValue = zcField.recordValue!!.choiceValue
        }
        // Field actions run only when no rules are running. The flag is set around the run so the
        // rebuilt UI does not start them again.
        if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRulesRunning) {
            fragment.isRulesRunning = true
            zcField.executeFieldActions()
            fragment.reBuildUI()
            fragment.isRulesRunning = false
        }
        // A type 1 description shows as a 3 s popup above the field name, but not when "other" was
        // picked, because the keyboard opens for its box.
        if (zcField.descriptiontype == 1 && showToolTip) {
            if (toolTipPopUpWindow == null || !toolTipPopUpWindow!!.isShowing) {
                constructToolTipPopupWindow(fieldDisplayNameTextView, true)
                Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
            }
        }
        // For "other", on-user-input waits for the typed text, so it is skipped here.
        if (checkedItem == null || checkedItem.key != ZCRecordValue.allowOtherChoiceKey) {
            fragment.checkAndCallOnUserInput(zcField)
        }
    }

    // Click on the single choice field when the choices are not shown inline.
    private fun onSingleChoiceFieldClick(mandatoryAlertView: LinearLayout, fieldValueEditText: ZCCustomEditText, fieldType: ZCFieldType) {
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
        }
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            if (zcField.type != ZCFieldType.DROPDOWN) {
                clearColorFiter(fieldValueEditText)
            }
        }
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        if (zcField.isSubformField) {
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
        }
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
        // External fields are routed by their external type and module. A "users" module opens the
        // choice screen with ISUSERS (code 17). Otherwise, an existing choice opens DialogActivity
        // (code 16) and no choice opens the choice screen (code 9).
        if (fieldType == ZCFieldType.EXTERNAL_FIELD) {
            if (zcField.externalFieldType == "ZOHOCRM") {
                if (zcField.moduleType.equals("users", ignoreCase = true)) {
                    val singleselectLayoutIntent = Intent(context, SingleSelectChoiceActivity::class.java)
                    singleselectLayoutIntent.putExtra("ISCRM", true)
                    singleselectLayoutIntent.putExtra("ISUSERS", true)
                    ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                    singleselectLayoutIntent.putExtra("formLayout", ZCTheme.layoutType)
                    singleselectLayoutIntent.putExtra("TOOLTIP_TYPE", zcField.descriptiontype)
                    singleselectLayoutIntent.putExtra("TOOLTIP_MESSAGE", zcField.descriptionMessage)
                    fragment.startActivityForResult(singleselectLayoutIntent, 17)
                } else {
                    if (recValue!!.choiceValue != null) {
                        val dialogActivityLayoutIntent = Intent(context, DialogActivity::class.java)
                        fragment.startActivityForResult(dialogActivityLayoutIntent, 16)
                        // The dialog screen opens with no transition animation.
                        mActivity!!.overridePendingTransition(0, 0)
                    } else {
                        val singleselectLayoutIntent = Intent(context, SingleSelectChoiceActivity::class.java)
                        singleselectLayoutIntent.putExtra("ISCRM", true)
                        singleselectLayoutIntent.putExtra("formLayout", ZCTheme.layoutType)
                        ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                        singleselectLayoutIntent.putExtra("TOOLTIP_TYPE", zcField.descriptiontype)
                        singleselectLayoutIntent.putExtra("TOOLTIP_MESSAGE", zcField.descriptionMessage)
                        fragment.startActivityForResult(singleselectLayoutIntent, 9)
                    }
                }
            }
        } else {
            ZCBaseUtil.setUserObject("choiceValue", recValue)
            ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
            // A sheet already showing is not opened again.
            if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible()) {
                return
            }
            val singleSelectBottomSheet = SingleSelectBottomSheetFragment(fragment, recValue, formLayoutType)
            bottomSheetDialogFragment = singleSelectBottomSheet
            singleSelectBottomSheet.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

    /**
     * Chooses between an inline checkbox list and a box that opens a multi-select bottom sheet,
     * using the same count and lookup rule as single choice.
     */
    fun buildMultiChoiceList(fieldType: ZCFieldType) {
        val fieldValueEditText: ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText) as ZCCustomEditText
        val inlineChoiceListView: ExpandableHeightListViewConditions = v!!.findViewById(R.id.inlineChoiceListView) as ExpandableHeightListViewConditions
        val noChoiceAvailable: ZCCustomTextView = v!!.findViewById(R.id.no_choice_available_text) as ZCCustomTextView
        val mandatoryAlertView: LinearLayout = v!!.findViewById(R.id.mandatoryAlertView) as LinearLayout
        val fieldLayout: View = v!!.findViewById(R.id.fieldLayout)
        val fieldDisplayName: ZCCustomTextView = v!!.findViewById(R.id.fieldDisplayName) as ZCCustomTextView
        val inlineToolTipLayout: LinearLayout = v!!.findViewById(R.id.inlineChoiceToolTipViewLayout) as LinearLayout
        val defaultToolTipViewLayout: LinearLayout = v!!.findViewById(R.id.toolTipViewLayout) as LinearLayout


        val selValues = recValue!!.choiceValues
        val choiceVallueList = recValue!!.choices
        if (fieldType === ZCFieldType.CHECKBOXES && !zcField.isLookup && choiceVallueList.size <= inlineChoiceMaxCount) {
            if (choiceVallueList.size == 0) {
                noChoiceAvailable.visibility = View.VISIBLE
                inlineChoiceListView.visibility = View.GONE
                fieldValueEditText.visibility = View.GONE
            } else {
                if (inlineChoiceListView.getAdapter() != null) {
                    noChoiceAvailable.visibility = View.GONE
                    inlineChoiceListView.visibility = View.VISIBLE
                    fieldValueEditText.visibility = View.GONE
                    val adapter: MultiChoiceAdapter = inlineChoiceListView.getAdapter() as MultiChoiceAdapter
                    // toMutableList copies the lists, so changes the adapter makes to its own
                    // lists do not touch the record value's lists.
                    adapter.setZCChoicesAndSelChoice(choiceVallueList.toMutableList(), selValues.toMutableList())
                    adapter.notifyDataSetChanged()
                } else {
                    noChoiceAvailable.visibility = View.GONE
                    inlineChoiceListView.visibility = View.VISIBLE
                    fieldValueEditText.visibility = View.GONE
                    // Expanded so the list shows all of its rows at full height.
                    inlineChoiceListView.setExpanded(true)
                    inlineChoiceListView.setAdapter(MultiChoiceAdapter.getInstance(null, mActivity, recValue!!.choices.toMutableList(), recValue!!.choiceValues.toMutableList(), fieldType, true, formLayoutType))
                    inlineChoiceListView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, clickedView, position, id ->
                        onInlineChoiceSelected(inlineChoiceListView, fieldDisplayName, parent, clickedView, position, id)
                    })
                }
            }
            if (zcField.descriptiontype == 2) {
                defaultToolTipViewLayout.visibility = View.GONE
                inlineToolTipLayout.visibility = View.VISIBLE
                val inlineToolTipMessageView: ZCCustomTextView = inlineToolTipLayout.findViewById(R.id.ToolTipTextView)
                if (formLayoutType == 3 || formLayoutType == 2) {
                    inlineToolTipMessageView.setPaddingRelative((5 * scale + 0.5).toInt(), 0, (5 * scale + 0.5).toInt(), (5 * scale + 0.5).toInt())
                }
                inlineToolTipMessageView.setText(zcField.descriptionMessage)
                inlineToolTipMessageView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
            }
        } else {
            noChoiceAvailable.visibility = View.GONE
            inlineChoiceListView.visibility = View.GONE
            fieldValueEditText.visibility = View.VISIBLE
            // If this field's multi-select sheet is showing during a rebuild, it reloads its
            // choices. Subform fields first register this view again.
            if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible()) {
                if (bottomSheetDialogFragment is MultiSelectBottomSheetFragment) {
                    if (zcField.isSubformField) {
                        ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                    }
                    val currentBottomSheetDialogFragment: MultiSelectBottomSheetFragment = bottomSheetDialogFragment as MultiSelectBottomSheetFragment
                    currentBottomSheetDialogFragment.refreshChoices()
                }
            }
            val onClickListener: View.OnClickListener = View.OnClickListener { _ ->
                fragment.exitFormWithAlert = true
                requestFocus()
                if (mActivity!!.currentFocus != null) {
                    val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
                }
                if (mandatoryAlertView.visibility == View.VISIBLE) {
                    mandatoryAlertView.visibility = View.GONE
                    if (zcField.type !== ZCFieldType.DROPDOWN) {
                        clearColorFiter(fieldValueEditText)
                    }
                }
                ZCBaseUtil.setUserObject("choiceValue", recValue)
                if (zcField.isSubformField) {
                    ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                }
                ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
                // External fields follow the same routing, and the same request codes, as in
                // onSingleChoiceFieldClick.
                if (zcField.type === ZCFieldType.EXTERNAL_FIELD) {
                    if (zcField.externalFieldType == "ZOHOCRM") {
                        if (zcField.moduleType.equals("users", ignoreCase = true)) {
                            val singleselectLayoutIntent: Intent = Intent(context, SingleSelectChoiceActivity::class.java)
                            singleselectLayoutIntent.putExtra("ISCRM", true)
                            singleselectLayoutIntent.putExtra("ISUSERS", true)
                            ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                            singleselectLayoutIntent.putExtra("formLayout", ZCTheme.layoutType)
                            singleselectLayoutIntent.putExtra("TOOLTIP_TYPE", zcField.descriptiontype)
                            singleselectLayoutIntent.putExtra("TOOLTIP_MESSAGE", zcField.descriptionMessage)
                            fragment.startActivityForResult(singleselectLayoutIntent, 17)
                        } else {
                            if (recValue!!.choiceValue != null) {
                                val dialogActivityLayoutIntent: Intent = Intent(context, DialogActivity::class.java)
                                fragment.startActivityForResult(dialogActivityLayoutIntent, 16)
                                mActivity!!.overridePendingTransition(0, 0)
                            } else {
                                val singleselectLayoutIntent: Intent = Intent(context, SingleSelectChoiceActivity::class.java)
                                singleselectLayoutIntent.putExtra("ISCRM", true)
                                singleselectLayoutIntent.putExtra("formLayout", ZCTheme.layoutType)
                                ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                                singleselectLayoutIntent.putExtra("TOOLTIP_TYPE", zcField.descriptiontype)
                                singleselectLayoutIntent.putExtra("TOOLTIP_MESSAGE", zcField.descriptionMessage)
                                fragment.startActivityForResult(singleselectLayoutIntent, 9)
                            }
                        }
                    }
                } else {
                    ZCBaseUtil.setUserObject("choiceValue", recValue)
                    ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                    // A sheet already showing is not opened again.
                    if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible()) {
                        return@OnClickListener
                    }
                    bottomSheetDialogFragment = MultiSelectBottomSheetFragment(fragment, recValue, formLayoutType)
                    bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
                }
            }
            fieldLayout.setOnClickListener(onClickListener)
            fieldValueEditText.setOnClickListener(onClickListener)
            if (zcField.descriptiontype == 2) {
                inlineToolTipLayout.visibility = View.GONE
                val defaultToolTipMessageView: ZCCustomTextView = defaultToolTipViewLayout.findViewById(R.id.ToolTipTextView)
                defaultToolTipViewLayout.visibility = View.VISIBLE
                if (formLayoutType == 3 || formLayoutType == 2) {
                    defaultToolTipMessageView.setPaddingRelative((5 * scale + 0.5).toInt(), 0, (5 * scale + 0.5).toInt(), (5 * scale + 0.5).toInt())
                }
                defaultToolTipMessageView.setText(zcField.descriptionMessage)
                defaultToolTipMessageView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                // In layouts 2 and 3 the tooltip text also opens the sheet.
                if (formLayoutType == 2 || formLayoutType == 3) {
                    defaultToolTipViewLayout.setOnClickListener(onClickListener)
                }
            }
        }
    }


    /**
     * Handles a tap on an inline checkbox. The toggled selection becomes the record value's
     * choiceValues, then rules, the tooltip and on-user-input follow.
     */
    private fun onInlineChoiceSelected(
        inlineChoiceListView: ExpandableHeightListViewConditions,
        fieldDisplayNameTextView: ZCCustomTextView,
        parent: AdapterView<*>,
        clickedView: View,
        position: Int,
        id: Long
    ) {
        requestFocus()
        if (mActivity!!.currentFocus != null) {
            (mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)

        }
        fragment.setExitFormWithAlert(true)
        val multiChoiceAdapter = inlineChoiceListView.adapter as MultiChoiceAdapter
        multiChoiceAdapter.toggleChecked(position)
        multiChoiceAdapter.notifyDataSetChanged()
        val choiceRecordValuesArrayList = multiChoiceAdapter.getSelectedItems()
        // The adapter's selected items replace the record value's choices as a whole.
        recValue!!.choiceValues = choiceRecordValuesArrayList

        // The previousRecordValue is not updated while rules are running.
        if (!fragment.isRulesRunning && ZCFieldType.isSingleChoiceField(zcField.type)) {
            zcField.previousRecordValue!!.choiceValue = zcField.recordValue!!.choiceValue
        }

        // Field actions run only when no rules are running. The flag is set around the run so the
        // rebuilt UI does not start them again.
        if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRulesRunning) {
            fragment.isRulesRunning = true
            zcField.executeFieldActions()
            fragment.reBuildUI()
            fragment.isRulesRunning = false
        }
        if (zcField.descriptiontype == 1) {
            // While a popup is already showing, no new one is built, and on-user-input runs before
            // the early return.
            if (toolTipPopUpWindow != null ) {
                if (toolTipPopUpWindow!!.isShowing) {
                    fragment.checkAndCallOnUserInput(zcField)
                    return
                }
            }
            // The popup sits above the field name and closes after 3 s.
            constructToolTipPopupWindow(fieldDisplayNameTextView, true)
            Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
        }
        fragment.checkAndCallOnUserInput(zcField)
    }

    /**
     * Clears the alert, then opens the multi-select sheet, but only for lookups, multiselect
     * types, or fields with more than inlineChoiceMaxCount choices.
     */
    private fun onMandatoryAlertTap(
        mandatoryAlertView: LinearLayout,
        editText: ZCCustomEditText,
        view: View
    ) {
        requestFocus()
        val choicesList = recValue!!.choices
        if (mandatoryAlertView.visibility == View.VISIBLE) {
            mandatoryAlertView.visibility = View.GONE
            clearColorFiter(editText)
        }
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        if (zcField.isSubformField) {
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
        }
        if (zcField.isLookup || zcField.type == ZCFieldType.MULTISELECT
            || zcField.type == ZCFieldType.USERS_MULTISELECT || choicesList.size > inlineChoiceMaxCount) {

            ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
            ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
            if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
                return
            }
            bottomSheetDialogFragment = MultiSelectBottomSheetFragment(fragment, recValue, formLayoutType)
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

    private fun addMandatorySymbolToDisplayName(displayName: String): String {
        // For example, "Name" becomes "Name<font color=#ea3030> *</font>", which Html.fromHtml
        // shows as a coloured asterisk.
        return "$displayName<font color=#ea3030> *</font>"
    }

    @SuppressLint("NewApi")
    private fun setGravityForDisplayName(view: ZCCustomTextView) {
        // Layout 2 aligns the field name to the start; every other layout aligns it to the end.
        if (formLayoutType == 2) {
            view.gravity = Gravity.START
            view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        } else {
            view.gravity = Gravity.END
            view.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
        }
    }

    private fun measureAndSetFieldValueLayoutMinHeight(view: ZCCustomTextView) {
        // The name may take 40% of the display width after the card margin. For example, a 1080 px
        // display at density 3 gives (1080 − 54) × 0.4 = 410 px.
        val fieldLayoutMaxWidth =
            ((defaultDisplay!!.width - ((formCardRightLeftMargin * scale) + 0.5f).toInt())) * 0.4
        view.measure(
            View.MeasureSpec.makeMeasureSpec(
                fieldLayoutMaxWidth.toInt(),
                View.MeasureSpec.AT_MOST
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val measuredFieldLayoutFieldDisplayNameHeight = view.measuredHeight
        // 48 dp rounded to pixels; at density 3 this is 144 px.
        val minHeight = (48 * scale + 0.5f).toInt()

        val fieldLayout = v!!.findViewById<View>(R.id.fieldLayout) as View
        // The field row grows only when the measured name is taller than 48 dp; otherwise its
        // minimum height is left as it is.
        if (measuredFieldLayoutFieldDisplayNameHeight > minHeight) {
            // ConstraintLayout keeps its own minimum height, so it has to be set with its own
            // setter.
            if (fieldLayout is ConstraintLayout) {
                fieldLayout.setMinHeight(measuredFieldLayoutFieldDisplayNameHeight)
            } else {
                fieldLayout.minimumHeight = measuredFieldLayoutFieldDisplayNameHeight
            }
        }
    }

    /**
     * Lets a tap on the inline description focus the box and bring up the keyboard.
     */
    fun gainFocusOnTapOfToolTipMessage(
        toolTipView: View,
        fieldValueEditText: ZCCustomEditText
    ) {
        toolTipView.setOnClickListener {
            fieldValueEditText.requestFocus()
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(fieldValueEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun setFieldProperties(text: ZCCustomEditText, layout: LinearLayout) {
        // One focus listener handles the tooltip, the keyboard, validation on blur, and scrolling
        // on focus.
        text.setOnFocusChangeListener { view, hasFocus ->

            if (zcField.descriptiontype == 1) {
                if (hasFocus) {
                    if (toolTipPopUpWindow != null) {
                        if (toolTipPopUpWindow!!.isShowing) {
                            toolTipPopUpWindow!!.dismiss()
                        }
                    }
                    constructToolTipPopupWindow(view, false)
                } else {
                    if (toolTipPopUpWindow != null) {
                        if (toolTipPopUpWindow!!.isShowing) {
                            toolTipPopUpWindow!!.dismiss()
                        }
                    }
                }

            }
            // Unless the back button caused this focus change, the keyboard is hidden when focus
            // has gone to something other than a custom edit text. The fragment is told to skip
            // its own keyboard-hide handling for this change.
            if (!fragment.isBackButtonPressed) {
                if (mActivity!!.currentFocus !is ZCCustomEditText) {

                    if (fragment.getExtraView() != null) {
                        fragment.getExtraView()!!.visibility = View.GONE
                    }
                    fragment.setIgnoreOnSoftKeyBoardHideFocusHandling(true)
                    val imm =
                        mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }
            }
            // The back-press flag is cleared on every focus change, so it covers only one change.
            fragment.setBackButtonPressed(false)
            // The blur handling is skipped while the fragment rebuilds the UI.
            if (!hasFocus && !fragment.isRebuildingUI) {
                if (zcField.type == ZCFieldType.PHONE_NUMBER) {

                    val dialCodeEditText =
                        v!!.findViewById<View>(R.id.fieldValueEditTextDialCode) as ZCCustomEditText

                    val dialCode = dialCodeEditText.text.toString()
                    val phoneNumberToValidate = text.text.toString()
                    // The dial code and the number are validated together as one text. An empty
                    // number is never flagged, and an invalid one shows the alert and marks the
                    // record value as in error.
                    if (phoneNumberToValidate.length > 0 && !ZCFormUtil.validatePhoneNumber(
                            dialCode + phoneNumberToValidate
                        )
                    ) {
                        layout.visibility = View.VISIBLE
                        val mandatoryTextView = v!!.findViewById<View>(R.id.mandatoryAlertTextView) as ZCCustomTextView
                        mandatoryTextView.visibility = View.VISIBLE
                        mandatoryTextView.text =
                            resources.getString(R.string.form_field_phonenumber_enteravalidphonenumber)
                        if (formLayoutType == 1) {
                            val backgroundDrawable = text.background
                            backgroundDrawable.mutate()
                            backgroundDrawable.setColorFilter(
                                resources.getColor(R.color.form_mandatory_fields_alert_color),
                                PorterDuff.Mode.SRC_ATOP
                            )
                        }
                        if (recValue != null) {
                            recValue!!.setErrorOccured(true)
                        }
                    } else {
                        layout.visibility = View.GONE
                        clearColorFiter(dialCodeEditText)
                        clearColorFiter(text)
                        if (recValue != null) {
                            recValue!!.setErrorOccured(false)
                        }
                    }
                }
                // An address that captures coordinates registers this view under its field name so
                // the coordinate lookup can find it.
                if (zcField.type == ZCFieldType.ADDRESS && zcField.isCaptureGeoCoordinates) {
                    ZCBaseUtil.setUserObject("ADDRESS_FIELD_COORDINATES_UI_OBJECT" + zcField.fieldName, this)
                } else if (zcField.type == ZCFieldType.CURRENCY) {

                    // Currency is normalised on blur. The validator's result replaces the text
                    // only when it is non-null.
                    val appendedValue = ZOHOCreator.validateCurrencyValue(
                        text.text.toString(), zcField.numberFormat
                    )
                    if (appendedValue != null) {
                        text.setText(appendedValue)
                    }

                }
                // Marks the value as changed, runs on-user-input and clears the suggestions list.
                recValue!!.setChoiceValueChange(true, false)
                fragment.checkAndCallOnUserInput(zcField)
                fragment.clearSuggestions()
            } else {
                fragment.dismissSnackbarIfShowing()
                if (layout.visibility == View.VISIBLE) {
                    layout.visibility = View.GONE
                    if (zcField.type != ZCFieldType.DROPDOWN) {
                        clearColorFiter(text)
                    }
                }
                // The fragment may offer scanned values for this box.
                fragment.checkForScannedValuesList(zcField, text, recValue, this)

                // Layouts 2 and 3 scroll the box clear of the keyboard at once. Layout 1 records
                // the focused field and its y position only when the keyboard height is not yet
                // known (0), so the fragment can scroll later.
                if (formLayoutType == 2 || formLayoutType == 3) {
                    doScroll(view)
                    isLongPress = false
                } else if (ZCFieldType.isNumberField(zcField.type) || ZCFieldType.PHONE_NUMBER == zcField.type) {
                    if (ZCFormUtil.getKeyboardHeightForNumberPad(mActivity!!) == 0) {
                        fragment.setFocusedField(zcField)
                        val location = IntArray(2)
                        view.getLocationOnScreen(location)
                        fragment.setfocusedFieldLocation(location[1])
                    }
                } else if (ZCFormUtil.getKeyboardHeight(fragmentContext!!) == 0) {
                    fragment.setFocusedField(zcField)
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    fragment.setfocusedFieldLocation(location[1])
                }
                // Removes the thousand separators from a non-empty currency value while editing.
                if (zcField.type == ZCFieldType.CURRENCY && zcField.numberFormat != 0
                    && (text.text.toString().length != 0)
                ) {
                    text.setText(
                        text.text.toString().replace(
                            ZCField.getThousandSeparatorForFormat(
                                zcField.numberFormat
                            ), ""
                        )
                    )
                }
            }
        }
        text.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val assisst = ZCBaseDelegate.getHelper(UIProjectHelper::class.java)
                if (assisst.isApplicationDashBoardActivity(mActivity)) {
                    assisst.makeBottomBarVisibileForApplicationDashBoard(mActivity)
                }
                requestFocus()
            }
            // Returning false leaves the default editor action handling in place.
            false
        }

        text.setOnLongClickListener { view ->
            isLongPress = true
            false
        }
    }

    /**
     * Replaces every filter on the box with the one for the field type, so any filter set earlier
     * is dropped.
     */
    fun setMaxCharInputFilter(editText: ZCCustomEditText) {
        if (ZCFieldType.isNumberField(zcField.type)) {
            // Currency is a number field, so it is checked inside the number branch. It gets a
            // filter that also knows the number format.
            if (ZCFieldType.CURRENCY == zcField.type) {
                editText.filters = arrayOf<InputFilter>(
                    CurrencyDigitsInputFilter(
                        zcField.maxChar,
                        zcField.maxDecimalCharLength,
                        zcField.numberFormat
                    )
                )
            } else {
                // Other number types are limited by total and decimal character counts.
                editText.filters = arrayOf<InputFilter>(
                    DecimalDigitsInputFilter(
                        zcField.maxChar,
                        zcField.maxDecimalCharLength
                    )
                )
            }
        } else {
            editText.filters = setMaxChar(zcField.maxChar)
        }
    }


    /**
     * Builds the input filters that limit the characters entered in a TextView.
     * @param length Maximum characters allowed to be entered in a TextView
     * @return the input filters, empty for multi line and rich text fields
     */
    private fun setMaxChar(length: Int): Array<InputFilter> {
        // For example, maxChar 255 stops input at 255 characters. Multi-line and rich text have no
        // length limit here.
        return if (zcField.type == ZCFieldType.MULTI_LINE || zcField.type == ZCFieldType.RICH_TEXT) {
            arrayOf()
        } else arrayOf<InputFilter>(InputFilter.LengthFilter(length))
    }


    /**
     * Builds a new shared popup and shows it below the view with an up arrow, or above it with a
     * down arrow. Callers dismiss any popup still showing first, because the companion reference
     * is overwritten here.
     */
    fun constructToolTipPopupWindow(editTextView: View, showDown: Boolean) {
        toolTipPopUpWindow = PopupWindow(this.getContext())
        val locOfViewInWindow = IntArray(2)

        // The view's y position on screen decides the side: with y = 300 and a keyboard height of
        // 800, 300 ≤ 800, so the popup goes below.
        editTextView.getLocationOnScreen(locOfViewInWindow)
        val layoutInflater = (this.getContext() as Activity).layoutInflater
        val popUpTooltipViewPopup =
            layoutInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null)
        val tooltipMsg = popUpTooltipViewPopup.findViewById<ZCCustomTextView>(R.id.toolTip_Text_message)
        tooltipMsg.setText(zcField.descriptionMessage)
        tooltipMsg.setTextColor(Color.WHITE)
        toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tooltipMsg.setBackgroundDrawable(
            this.getResources().getDrawable(R.drawable.tooltip_popup)
        )
        val mArrowUp = popUpTooltipViewPopup.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Up)
        mArrowUp.setFillColorArrow(Color.parseColor("#616161"))
        mArrowUp.setStrokeWidth(0.toDouble())
        mArrowUp.setDisableArrowShadowLayer(true)

        val mArrowDown = popUpTooltipViewPopup.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Down)
        mArrowDown.setFillColorArrow(Color.parseColor("#616161"))
        mArrowDown.setStrokeWidth(0.toDouble())
        mArrowDown.setDisableArrowShadowLayer(true)

        toolTipPopUpWindow!!.setContentView(popUpTooltipViewPopup)
        toolTipPopUpWindow!!.setOutsideTouchable(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tooltipMsg.setElevation(3 * scale)
        }
        // Both are measured unconstrained so that their measured sizes can drive the offsets
        // below.
        popUpTooltipViewPopup.measure(0, 0)
        editTextView.measure(0, 0)
        val popupheight = popUpTooltipViewPopup.measuredHeight + 0
        val popupNewHgt = locOfViewInWindow[1] - popupheight
        val mCenterValue = locOfViewInWindow[1] + popupheight
        val mValueAfterDivide = locOfViewInWindow[1]
        // A view that sits no lower than the keyboard height gets the popup below it.
        if (mValueAfterDivide <= ZCFormUtil.getKeyboardHeight(mActivity!!)) {

            mArrowUp.setVisibility(View.VISIBLE)
            mArrowDown.setVisibility(View.GONE)
            // Layout types 2 and 3 position the tooltip relative to the screen width
            if (formLayoutType != 2 && formLayoutType != 3) {
                // API 19 and older use showAtLocation with absolute coordinates.
                if (Build.VERSION.SDK_INT > 19) {
                    if (showDown != true) {
                        // Centred on the row: x = row width / 2 − popup width / 2 − 10 dp. For
                        // example, 1000 / 2 − 400 / 2 − 20 = 280 at density 2.
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                            editTextView.getScrollY(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    } else {
                        // showDown (used by choice fields) pins the arrow 10 dp from the left and
                        // the popup 20 dp in.
                        val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                        arrowIcon.gravity = Gravity.TOP or Gravity.LEFT
                        arrowIcon.leftMargin = (10 * scale).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            (20 * scale).toInt(),
                            editTextView.getScrollY(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.NO_GRAVITY,
                        fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 + (4 * scale).toInt(),
                        mCenterValue + (10 * scale).toInt()
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    run {
                        if (showDown != true) {
                            // Layouts 2 and 3 start the popup just past the 40% label column. For
                            // example, 1080 px at density 3 gives 432 + 30 = 462 px.
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else if (formLayoutType == 2) {
                            val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.TOP or Gravity.LEFT
                            arrowIcon.leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (10 * scale).toInt(),
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else {
                            // Layout 3 aligns the popup and its arrow to the right, using a
                            // negative offset equal to the popup's width.
                            val arrowIcon = mArrowUp.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.TOP or Gravity.RIGHT
                            arrowIcon.rightMargin = (20 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                -popUpTooltipViewPopup.measuredWidth,
                                editTextView.getScrollY(),
                                Gravity.TOP or Gravity.RIGHT
                            )
                        }
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        popupNewHgt + (85 * scale).toInt()
                    )
                }
            }
        } else {
            // Otherwise the popup is lifted above the view by its own height plus the view's
            // height.
            mArrowUp.setVisibility(View.GONE)
            mArrowDown.setVisibility(View.VISIBLE)
            if (formLayoutType != 2 && formLayoutType != 3) {
                if (Build.VERSION.SDK_INT > 19) {
                    when {
                        showDown == true -> {
                            val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                            arrowIcon.gravity = Gravity.BOTTOM or Gravity.LEFT
                            arrowIcon.leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (20 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popupheight,
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                        // Name, address and URL fields lift the popup by its set height plus 45 dp
                        // instead.
                        zcField.type == ZCFieldType.NAME || zcField.type == ZCFieldType.ADDRESS || zcField.type == ZCFieldType.URL -> {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                        else -> run {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 - (10 * scale).toInt(),
                                editTextView.getScrollY() - editTextView.getMeasuredHeight() - popupheight,
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(popUpTooltipViewPopup.measuredWidth)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        fieldLinearlayout!!.width / 2 - popUpTooltipViewPopup.measuredWidth / 2 + (16 * scale + 0.5f).toInt(),
                        popupNewHgt
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    when {
                        showDown == true -> {
                            if (formLayoutType == 2) {
                                val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                                arrowIcon.gravity = Gravity.BOTTOM or Gravity.LEFT
                                arrowIcon.leftMargin = (10 * scale).toInt()
                                toolTipPopUpWindow!!.showAsDropDown(
                                    editTextView,
                                    (10 * scale).toInt(),
                                    editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                    Gravity.TOP or Gravity.LEFT
                                )
                            } else {
                                val arrowIcon = mArrowDown.getLayoutParams() as FrameLayout.LayoutParams
                                arrowIcon.gravity = Gravity.BOTTOM or Gravity.RIGHT
                                arrowIcon.rightMargin = (20 * scale).toInt()
                                toolTipPopUpWindow!!.showAsDropDown(
                                    editTextView,
                                    -popUpTooltipViewPopup.measuredWidth,
                                    editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                    Gravity.TOP or Gravity.RIGHT
                                )
                            }
                        }
                        else -> {
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                                editTextView.getScrollY() - editTextView.getHeight() - popUpTooltipViewPopup.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        }
                    }
                } else {
                    toolTipPopUpWindow!!.setWidth(LayoutParams.WRAP_CONTENT)
                    toolTipPopUpWindow!!.setHeight(LayoutParams.WRAP_CONTENT)
                    tooltipMsg.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.LEFT or Gravity.TOP,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        popupNewHgt
                    )
                }
            }
        }
    }

    /**
     * Only layout 1 tints backgrounds for the mandatory alert, so only layout 1 has a tint to
     * clear.
     */
    fun clearColorFiter(editText: ZCCustomEditText) {
        if (formLayoutType == 1) {
            val background = editText.getBackground()
            background.clearColorFilter()
            editText.setBackgroundDrawable(background)
        }
    }

    /**
     * Scrolls the form so the focused box stays above the keyboard and the suggestions bar, or
     * lets the window resize when the keyboard height is unknown.
     */
    fun doScroll(editTextView: View) {

        mActivity!!.let {
            val mScrollView = it.findViewById<NestedScrollView>(R.id.scrollview)

            val suggestionParentLayout = it.findViewById<RelativeLayout>(R.id.suggestions_parent_layout)

            this@ZCFieldlLayoutAndroid.fragment.extraView

            val location = IntArray(2)
            editTextView.getLocationOnScreen(location)

            val screenHeight = editTextView.rootView.height

            // Extra margin added to the scroll: 45 dp in layout 1 and 30 dp otherwise.
            val scrollValue = (if (this.formLayoutType == 1) {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 45f, this@ZCFieldlLayoutAndroid.fragment.resources.displayMetrics)
            } else {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30f, this@ZCFieldlLayoutAndroid.fragment.resources.displayMetrics)
            }).toInt()

            val softKeyboardHeight: Int
            // A long press counts as having no keyboard height, and the number pad's height is
            // used for number and phone fields.
            if (!isLongPress) {
                softKeyboardHeight = if (ZCFieldType.isNumberField(zcField.type) || zcField.type == ZCFieldType.PHONE_NUMBER) {
                    ZCFormUtil.getKeyboardHeightForNumberPad(it)
                } else {
                    ZCFormUtil.getKeyboardHeight(it)
                }
            } else {
                softKeyboardHeight = 0
            }

            var suggestionViewBottomPos = 0
            var originalExtraViewPos = 0
            var extraViewHeightIfSuggestionPresent = 0
            if (suggestionParentLayout != null) {

                suggestionParentLayout.measure(0, 0)

                extraViewHeightIfSuggestionPresent = suggestionParentLayout.measuredHeight

                // If the suggestions bar has not been laid out yet, a height of 53 dp is assumed.
                if (extraViewHeightIfSuggestionPresent == 0) {
                    extraViewHeightIfSuggestionPresent = (53 * scale).toInt()
                }

                if (!isLongPress) {
                    originalExtraViewPos = suggestionParentLayout.bottom + extraViewHeightIfSuggestionPresent
                    // The bar's target offset is the room left under it above the keyboard: screen
                    // height − keyboard height − (bar bottom + bar height).
                    suggestionViewBottomPos = screenHeight - softKeyboardHeight - originalExtraViewPos
                } else {
                    suggestionViewBottomPos = 0
                }
            }


            // With an unknown keyboard height, the window resizes itself, and the fragment records
            // the focused field and its y position.
            if (softKeyboardHeight == 0 && !isLongPress) {
                // Keyboard height unknown: let the window resize for the keyboard
                it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                this@ZCFieldlLayoutAndroid.fragment.focusedField = zcField
                this@ZCFieldlLayoutAndroid.fragment.setfocusedFieldLocation(location[1])
            } else {
                // The window is left as it is; the inner container is scrolled below
                it.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

                val extraView = this@ZCFieldlLayoutAndroid.fragment.extraView!!

                extraView.visibility = View.VISIBLE


                // Scrolls only by the shortfall. For example, with a 2000 px screen, a box at y
                // 1500 (500 px left), an 800 px keyboard, a 150 px bar and a 90 px margin, it
                // scrolls by 950 − 500 + 90 = 540 px after 200 ms.
                if (screenHeight - location[1] < softKeyboardHeight + extraViewHeightIfSuggestionPresent) {
                    Handler().postDelayed(Runnable { mScrollView.scrollBy(0, softKeyboardHeight + extraViewHeightIfSuggestionPresent - (screenHeight - location[1]) + scrollValue) }, 200)
                }


                // Hide the suggestions bar and slide it back into place after a short delay
                if (suggestionParentLayout != null) {
                    val scrollLayoutParent = it.findViewById<View>(R.id.linearlayout_scrollview) as SoftKeyboardHandledLinearLayout
                    val s = AnimatorSet()
                    val suggestionAnim = ObjectAnimator.ofFloat(suggestionParentLayout, "translationY", 0f, suggestionViewBottomPos.toFloat())
                    suggestionParentLayout.visibility = View.GONE
                    Handler().postDelayed({
                        suggestionParentLayout.visibility = View.VISIBLE
                        s.playTogether(suggestionAnim)
                        s.setInterpolator(DecelerateInterpolator())
                        s.setDuration(200).start()
                    }, 200)
                }
            }
        }

    }

    /**
     * Applies the field's hidden flag to this whole view. For name and address fields it also
     * applies each part's hidden flag, matching the part to its box by link name.
     */
    fun setFieldVisiblity(zcField: ZCField) {
        if (zcField.isHidden) {
            setVisibility(View.GONE)
        } else {
            setVisibility(View.VISIBLE)
            if (zcField.type == ZCFieldType.NAME) {
                if (this.formLayoutType == 1) {
                    // Layout 1 hides the part's edit text itself.
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isPrefix() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.prefixLabelName) {
                                val prefixEdittext = findViewById<View>(R.id.fieldValueEditTextPrefix) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    prefixEdittext.visibility = View.GONE
                                } else {
                                    prefixEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isFirstName() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.firstNameLabelName) {
                                val firstNameEdittext = findViewById<View>(R.id.fieldValueEditTextFirstName) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    firstNameEdittext.visibility = View.GONE
                                } else {
                                    firstNameEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isLastName() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.lastNameLabelName) {
                                val lastNameEdittext = findViewById<View>(R.id.fieldValueEditTextLastName) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    lastNameEdittext.visibility = View.GONE
                                } else {
                                    lastNameEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isSuffix() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.suffixLabelName) {
                                val suffixEdittext = findViewById<View>(R.id.fieldValueEditTextSuffix) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    suffixEdittext.visibility = View.GONE
                                } else {
                                    suffixEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
                // Layouts 2 and 3 hide ConstraintLayout Groups, which also hide every view they
                // reference, such as the part's label.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isPrefix() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.prefixLabelName) {
                                val prefixGroup = findViewById<View>(R.id.prefixGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    prefixGroup.visibility = View.GONE
                                } else {
                                    prefixGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isFirstName() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.firstNameLabelName) {
                                val firstNameGroup = v!!.findViewById<View>(R.id.firstNameGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    firstNameGroup.visibility = View.GONE
                                } else {
                                    firstNameGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isLastName() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.lastNameLabelName) {
                                val lastNameGroup = v!!.findViewById<View>(R.id.lastNameGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    lastNameGroup.visibility = View.GONE
                                } else {
                                    lastNameGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isSuffix() && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.suffixLabelName) {
                                val suffixGroup = v!!.findViewById<View>(R.id.suffixGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    suffixGroup.visibility = View.GONE
                                } else {
                                    suffixGroup.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            } else if (zcField.type == ZCFieldType.ADDRESS) {
                // Layout 1 hides the part's edit text itself.
                if (this.formLayoutType == 1) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isAddressLine1 && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.addressLine1LabelName) {
                                val addressLine1Edittext = findViewById<View>(R.id.fieldValueEditTextAddressLine1) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    addressLine1Edittext.visibility = View.GONE
                                } else {
                                    addressLine1Edittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isAddressLine2 && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.addressLine2LabelName) {
                                val addressLine2Edittext = findViewById<View>(R.id.fieldValueEditTextAddressLine2) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    addressLine2Edittext.visibility = View.GONE
                                } else {
                                    addressLine2Edittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isDistrictCity && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.districtCityLabelName) {
                                val cityEdittext = findViewById<View>(R.id.fieldValueEditTextCity) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    cityEdittext.visibility = View.GONE
                                } else {
                                    cityEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isStateProvince && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.stateProvinceLabelName) {
                                val stateEdittext = findViewById<View>(R.id.fieldValueEditTextState) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    stateEdittext.visibility = View.GONE
                                } else {
                                    stateEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isPostalCode && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.postalCodeLabelName) {
                                val postalCodeEdittext = findViewById<View>(R.id.fieldValueEditTextPostalCode) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    postalCodeEdittext.visibility = View.GONE
                                } else {
                                    postalCodeEdittext.visibility = View.VISIBLE
                                }
                            } else if (zcField.isCountry && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.countryLabelName) {
                                val countryEdittext = findViewById<View>(R.id.fieldValueEditTextCountry) as ZCCustomEditText
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    countryEdittext.visibility = View.GONE
                                } else {
                                    countryEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
                // Layouts 2 and 3 hide the part's Group together with its label.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    for (i in 0..zcField.zcSubFieldsList.size - 1) {
                        if (zcField.zcSubFieldsList.get(i) != null) {
                            if (zcField.isAddressLine1 && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.addressLine1LabelName) {
                                val addressLine1Group = v!!.findViewById<View>(R.id.addressLine1Group) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    addressLine1Group.visibility = View.GONE
                                } else {
                                    addressLine1Group.visibility = View.VISIBLE
                                }
                            } else if (zcField.isAddressLine2 && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.addressLine2LabelName) {
                                val addressLine2Group = v!!.findViewById<View>(R.id.addressLine2Group) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    addressLine2Group.visibility = View.GONE
                                } else {
                                    addressLine2Group.visibility = View.VISIBLE
                                }
                            } else if (zcField.isDistrictCity && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.districtCityLabelName) {
                                val cityGroup = v!!.findViewById<View>(R.id.cityGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    cityGroup.visibility = View.GONE
                                } else {
                                    cityGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isStateProvince && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.stateProvinceLabelName) {
                                val stateGroup = v!!.findViewById<View>(R.id.stateGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    stateGroup.visibility = View.GONE
                                } else {
                                    stateGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isPostalCode && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.postalCodeLabelName) {
                                val poscodeGroup = v!!.findViewById<View>(R.id.postalCodeGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    poscodeGroup.visibility = View.GONE
                                } else {
                                    poscodeGroup.visibility = View.VISIBLE
                                }
                            } else if (zcField.isCountry && zcField.zcSubFieldsList.get(i).subFieldLinkName == zcField.countryLabelName) {
                                val countryEdittext = v!!.findViewById<View>(R.id.countryGroup) as Group
                                if (zcField.zcSubFieldsList.get(i).isSubFieldHidden) {
                                    countryEdittext.visibility = View.GONE
                                } else {
                                    countryEdittext.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Enables or disables the views of a form field according to the field's
    // type and the form layout type.
    @SuppressLint("NewApi")
    fun setFieldEnabled(enabled: Boolean) {
        val fieldType = zcField.type
        // A zero-length animation with fillAfter dims the view to 30% at once, and the dimming
        // stays until clearAnimation.
        val alphaAnimation = AlphaAnimation(1.0f, 0.3f)
        alphaAnimation.duration = 0
        alphaAnimation.fillAfter = true
        val value = zcField.recordValue
        if ((fieldType === ZCFieldType.SINGLE_LINE
                || fieldType === ZCFieldType.DECIMAL
                || fieldType === ZCFieldType.NUMBER
                || fieldType === ZCFieldType.EMAIL
                || fieldType === ZCFieldType.FORMULA
                || fieldType === ZCFieldType.CURRENCY
                || fieldType === ZCFieldType.PERCENTAGE
                || fieldType === ZCFieldType.MULTI_LINE
                || fieldType === ZCFieldType.RICH_TEXT
                || fieldType === ZCFieldType.EXTERNAL_LINK
                || fieldType === ZCFieldType.DATE
                || fieldType === ZCFieldType.TIME
                || fieldType === ZCFieldType.DATE_TIME
                || ZCFieldType.isZiaField(fieldType)) || fieldType === ZCFieldType.SUB_FORM) {
            // A subform that has entries is never disabled here, so its list can still be opened;
            // onInterceptTouchEvent lets its touches through for the same reason.
            if (fieldType == ZCFieldType.SUB_FORM && !enabled && zcField.subFormEntriesSize > 0) {
                return
            }
            val valueLayout = getChildAt(0) as View
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipView = v!!.findViewById<View>(R.id.ToolTipView) as LinearLayout
            // Layout 1 dims the whole row; layouts 2 and 3 dim the value parts one by one, because
            // their labels stay outside.
            if (formLayoutType != 3 && formLayoutType != 2) {
                val fieldLayout = findViewById<View>(R.id.fieldLayout) as View
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    fieldLayout.clearAnimation()
                }
            } else {
                toolTipView.isEnabled = enabled
                val extraInfoLayout = findViewById<View>(R.id.extraInfoLayout) as LinearLayout
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldValueEditText.startAnimation(alphaAnimation)
                    extraInfoLayout.startAnimation(alphaAnimation)
                    toolTipView.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    fieldValueEditText.clearAnimation()
                    extraInfoLayout.clearAnimation()
                    toolTipView.clearAnimation()
                }
            }
            valueLayout.isEnabled = enabled
            if (!isManualEntryEnabled) {
                fieldValueEditText.isEnabled = enabled
            }
            // Every type in this branch except subform has a scan button to toggle.
            if (fieldType != ZCFieldType.SUB_FORM) {
                val scanInputButton = v!!.findViewById<View>(R.id.scanInputButton_ImageView) as View
                scanInputButton.isEnabled = enabled
            }
        } else if (fieldType === ZCFieldType.URL) {
            val valueLayout = getChildAt(0) as View
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val linkNameEditText = v!!.findViewById<View>(R.id.linkNameEdittext) as ZCCustomEditText
            val titleEditText = v!!.findViewById<View>(R.id.titleEditText) as ZCCustomEditText
            val extraInfoLayout = findViewById<View>(R.id.extraInfoLayout) as LinearLayout
            val toolTipView = v!!.findViewById<View>(R.id.ToolTipView) as LinearLayout
            if (formLayoutType != 3 && formLayoutType != 2) {
                val fieldLayout = findViewById<View>(R.id.fieldLayout) as LinearLayout
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    fieldLayout.clearAnimation()
                }
            } else {
                toolTipView.isEnabled = enabled
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldValueEditText.startAnimation(alphaAnimation)
                    linkNameEditText.startAnimation(alphaAnimation)
                    titleEditText.startAnimation(alphaAnimation)
                    extraInfoLayout.startAnimation(alphaAnimation)
                    toolTipView.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    fieldValueEditText.clearAnimation()
                    linkNameEditText.clearAnimation()
                    titleEditText.clearAnimation()
                    extraInfoLayout.clearAnimation()
                    toolTipView.clearAnimation()
                }
            }
            val scanInputButton = v!!.findViewById<View>(R.id.scanInputButton) as LinearLayout
            scanInputButton.isEnabled = enabled
            valueLayout.isEnabled = enabled
            fieldValueEditText.isEnabled = enabled
            linkNameEditText.isEnabled = enabled
            titleEditText.isEnabled = enabled
            extraInfoLayout.isEnabled = enabled
        } else if (fieldType === ZCFieldType.AR_FIELD) {
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val linearlayoutForARField = v!!.findViewById<LinearLayout>(R.id.linearlayoutForARField)
            val toolTipViewLayout = v!!.findViewById<View>(R.id.toolTipViewLayout) as LinearLayout
            if (formLayoutType != 3 && formLayoutType != 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    // The AR field is dimmed through its alpha property instead of an animation.
                    linearlayoutForARField.alpha = 0.3f
                    toolTipViewLayout.alpha = 0.3f
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    linearlayoutForARField.alpha = 1f
                    toolTipViewLayout.alpha = 1f
                }
            } else if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                fieldValueEditText.startAnimation(alphaAnimation)
                toolTipViewLayout.alpha = 0.3f
            } else {
                displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                fieldValueEditText.clearAnimation()
                toolTipViewLayout.alpha = 1f
            }
            linearlayoutForARField.isEnabled = enabled
            fieldValueEditText.isEnabled = enabled
        } else if (ZCFieldType.isChoiceField(fieldType)) {
            val valueLayout = getChildAt(0) as View
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val fieldLayout = findViewById<View>(R.id.fieldLayout) as View
            val allowOtherChoiceEditText = v!!.findViewById<View>(R.id.allowOtherChoiceEdittext) as ZCCustomEditText
            val noChoiceAvailableText = v!!.findViewById<View>(R.id.no_choice_available_text) as ZCCustomTextView
            val toolTipViewLayout = v!!.findViewById<View>(R.id.toolTipViewLayout) as LinearLayout
            // Checkboxes and radios shown inline use their own tooltip layout
            val activeToolTipLayout: LinearLayout
            // Only checkbox and radio fields shown inline use the inline tooltip layout, by the
            // same rule used when the list is built.
            if (!zcField.isLookup() && (fieldType === ZCFieldType.CHECKBOXES || fieldType === ZCFieldType.RADIO)) {
                activeToolTipLayout = if (value!!.choices.size <= inlineChoiceMaxCount) {
                    v!!.findViewById<View>(R.id.inlineChoiceToolTipViewLayout) as LinearLayout
                } else {
                    toolTipViewLayout
                }
            } else {
                activeToolTipLayout = toolTipViewLayout
            }
            if (formLayoutType != 3 && formLayoutType != 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldLayout.startAnimation(alphaAnimation)
                    allowOtherChoiceEditText.alpha = 0.3f
                    activeToolTipLayout.alpha = 0.3f
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    fieldLayout.clearAnimation()
                    allowOtherChoiceEditText.alpha = 1f
                    activeToolTipLayout.alpha = 1f
                }
            } else {
                val inlineChoiceListView = v!!.findViewById<View>(R.id.inlineChoiceListView) as ExpandableHeightListViewConditions
                val dropdownIconTextView = v!!.findViewById<View>(R.id.dropdownIconTextView) as ZCCustomTextView
                val otherChoiceEditText = v!!.findViewById<View>(R.id.allowOtherChoiceEdittext) as ZCCustomEditText
                activeToolTipLayout.isEnabled = enabled
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldValueEditText.startAnimation(alphaAnimation)
                    dropdownIconTextView.startAnimation(alphaAnimation)
                    inlineChoiceListView.alpha = 0.3f
                    otherChoiceEditText.alpha = 0.3f
                    noChoiceAvailableText.alpha = 0.3f
                    activeToolTipLayout.alpha = 0.3f
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    fieldValueEditText.clearAnimation()
                    dropdownIconTextView.clearAnimation()
                    inlineChoiceListView.alpha = 1f
                    otherChoiceEditText.alpha = 1f
                    noChoiceAvailableText.alpha = 1f
                    activeToolTipLayout.alpha = 1f
                }
            }
            valueLayout.isEnabled = enabled
            fieldValueEditText.isEnabled = enabled
            allowOtherChoiceEditText.isEnabled = enabled
        } else if (fieldType === ZCFieldType.DECISION_CHECK_BOX) {
            val mandatoryAlertView = findViewById<View>(R.id.mandatoryAlertView) as LinearLayout
            val fieldLayout = findViewById<View>(R.id.fieldLayout) as View
            val switchButton = findViewById<View>(R.id.switchButton) as SwitchCompat
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            val displayNameTextView = findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            if (!enabled) {
                toolTipLayout.startAnimation(alphaAnimation)
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                if (formLayoutType == 1) {
                    mandatoryAlertView.startAnimation(alphaAnimation)
                }
            } else {
                if (formLayoutType == 3 || formLayoutType == 2) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                }
                toolTipLayout.clearAnimation()
                if (formLayoutType == 1) {
                    mandatoryAlertView.clearAnimation()
                }
            }
            fieldLayout.isEnabled = enabled
            switchButton.isEnabled = enabled
        } else if ((fieldType === ZCFieldType.IMAGE || fieldType === ZCFieldType.FILE_UPLOAD || fieldType === ZCFieldType.VIDEO) && (fieldType !== ZCFieldType.IMAGE || zcField.imageType != 1)) {
            val valueLayout = getChildAt(0) as View
            val fieldLayout = findViewById<View>(R.id.fieldLayout) as LinearLayout
            val fieldValueBeforeSelect = v!!.findViewById<View>(R.id.fieldValueBeforeSelect) as RelativeLayout
            val linkValueEditText = v!!.findViewById<View>(R.id.linkValueEditText) as ZCCustomEditText
            val removeLinkLayout = v!!.findViewById<View>(R.id.removeLink) as LinearLayout
            val mediaFieldValueEditText = v!!.findViewById<View>(R.id.mediaFieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            val previewImageLayout = v!!.findViewById<View>(R.id.previewImageLayout) as RelativeLayout
            val filePreviewLayout = v!!.findViewById<View>(R.id.filePreviewLayout) as LinearLayout
            if (formLayoutType == 3 || formLayoutType == 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    mediaFieldValueEditText.startAnimation(alphaAnimation)
                    linkValueEditText.startAnimation(alphaAnimation)
                    removeLinkLayout.startAnimation(alphaAnimation)
                    previewImageLayout.startAnimation(alphaAnimation)
                    filePreviewLayout.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                    if (fieldType === ZCFieldType.VIDEO) {
                        val previewImageView = fieldLayout.findViewById<View>(R.id.previewImageView) as ImageView
                        previewImageView.startAnimation(alphaAnimation)
                    }
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    mediaFieldValueEditText.clearAnimation()
                    linkValueEditText.clearAnimation()
                    removeLinkLayout.clearAnimation()
                    previewImageLayout.clearAnimation()
                    filePreviewLayout.clearAnimation()
                    toolTipLayout.clearAnimation()
                    if (fieldType === ZCFieldType.VIDEO) {
                        val previewImageView = fieldLayout.findViewById<View>(R.id.previewImageView) as ImageView
                        previewImageView.clearAnimation()
                    }
                }
            } else if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                fieldLayout.startAnimation(alphaAnimation)
            } else {
                displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                fieldLayout.clearAnimation()
            }
            linkValueEditText.isEnabled = enabled
            removeLinkLayout.isEnabled = enabled
            filePreviewLayout.isEnabled = enabled
            mediaFieldValueEditText.isEnabled = enabled
            valueLayout.isEnabled = enabled
            previewImageLayout.isEnabled = enabled
            fieldValueBeforeSelect.isEnabled = enabled
            fieldLayout.isEnabled = enabled
            if (fieldType === ZCFieldType.VIDEO) {
                val previewImageView = fieldLayout.findViewById<View>(R.id.previewImageView) as ImageView
                previewImageView.isEnabled = enabled
            }
        } else if (fieldType === ZCFieldType.IMAGE && zcField.imageType == 1) {
            val valueLayout = getChildAt(0) as View
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            if (formLayoutType != 3 && formLayoutType != 2) {
                val fieldLayout = findViewById<View>(R.id.fieldLayout) as View
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    fieldLayout.clearAnimation()
                }
            } else {
                val extraInfoLayout = findViewById<View>(R.id.extraInfoLayout) as LinearLayout
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldValueEditText.startAnimation(alphaAnimation)
                    extraInfoLayout.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    fieldValueEditText.clearAnimation()
                    extraInfoLayout.clearAnimation()
                    toolTipLayout.clearAnimation()
                }
            }
            valueLayout.isEnabled = enabled
            fieldValueEditText.isEnabled = enabled
        } else if (fieldType === ZCFieldType.SIGNATURE) {
            val valueLayout = getChildAt(0) as View
            val fieldValueEditText = findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val signatureContainerLayout = v!!.findViewById<View>(R.id.signatureContainerLayout) as LinearLayout
            val signatureImageView = v!!.findViewById<View>(R.id.signatureImageView) as ImageView
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            if (formLayoutType == 3 || formLayoutType == 2) {
                val signatureAfterSelectLayout = v!!.findViewById<View>(R.id.signatureAfterSelectLayout) as LinearLayout
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldValueEditText.startAnimation(alphaAnimation)
                    signatureAfterSelectLayout.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    fieldValueEditText.clearAnimation()
                    signatureAfterSelectLayout.clearAnimation()
                    toolTipLayout.clearAnimation()
                }
            } else {
                val fieldLayout = findViewById<View>(R.id.fieldLayout) as LinearLayout
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    fieldLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                    fieldLayout.clearAnimation()
                }
            }
            valueLayout.isEnabled = enabled
            fieldValueEditText.isEnabled = enabled
            signatureImageView.isEnabled = enabled
            signatureContainerLayout.isEnabled = enabled
        } else if (fieldType === ZCFieldType.AUDIO) {
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            val valueLayout = getChildAt(0) as View
            val fieldLayout = findViewById<View>(R.id.fieldLayout) as LinearLayout
            val fieldValueBeforeSelect = v!!.findViewById<View>(R.id.fieldValueBeforeSelect) as RelativeLayout
            val mediaFieldValueEditText = v!!.findViewById<View>(R.id.mediaFieldValueEditText) as ZCCustomEditText
            val playBackLayout = v!!.findViewById<View>(R.id.playBackLayout) as LinearLayout
            val playBackLayoutContainer = v!!.findViewById<View>(R.id.playBackLayoutContainer) as LinearLayout
            if (formLayoutType == 3 || formLayoutType == 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    mediaFieldValueEditText.startAnimation(alphaAnimation)
                    playBackLayout.startAnimation(alphaAnimation)
                    playBackLayoutContainer.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    mediaFieldValueEditText.clearAnimation()
                    playBackLayout.clearAnimation()
                    playBackLayoutContainer.clearAnimation()
                    toolTipLayout.clearAnimation()
                }
            } else if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                fieldLayout.startAnimation(alphaAnimation)
            } else {
                displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                fieldLayout.clearAnimation()
            }
            fieldLayout.isEnabled = enabled
            valueLayout.isEnabled = enabled
            mediaFieldValueEditText.isEnabled = enabled
            playBackLayout.isEnabled = enabled
            playBackLayoutContainer.isEnabled = enabled
            fieldValueBeforeSelect.isEnabled = enabled
        } else if (fieldType === ZCFieldType.NAME) {
            val valueLayout = getChildAt(0) as View
            val fieldLayout = valueLayout.findViewById<View>(R.id.fieldLayout) as View
            val prefixEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextPrefix) as ZCCustomEditText
            val firstNameEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextFirstName) as ZCCustomEditText
            val lastNameEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextLastName) as ZCCustomEditText
            val suffixEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextSuffix) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.toolTipLayout) as LinearLayout
            valueLayout.isEnabled = enabled
            firstNameEditText.isEnabled = enabled
            lastNameEditText.isEnabled = enabled
            suffixEditText.isEnabled = enabled
            prefixEditText.isEnabled = enabled
            toolTipLayout.isEnabled = enabled
            if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                if (formLayoutType == 3 || formLayoutType == 2) {
                    prefixEditText.startAnimation(alphaAnimation)
                    firstNameEditText.startAnimation(alphaAnimation)
                    lastNameEditText.startAnimation(alphaAnimation)
                    suffixEditText.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                } else {
                    fieldLayout.startAnimation(alphaAnimation)
                }
            } else {
                if (formLayoutType == 3 || formLayoutType == 2) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                }
                fieldLayout.clearAnimation()
                prefixEditText.clearAnimation()
                firstNameEditText.clearAnimation()
                lastNameEditText.clearAnimation()
                suffixEditText.clearAnimation()
                toolTipLayout.clearAnimation()
                // After the name is enabled, parts marked as disabled are dimmed and disabled
                // again one by one.
                var i = 0
                val size = zcField.zcSubFieldsList.size
                while (i < size) {
                    if (zcField.zcSubFieldsList[i] != null) {
                        if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.prefixLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                prefixEditText.startAnimation(alphaAnimation)
                            } else {
                                prefixEditText.clearAnimation()
                            }
                            prefixEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.firstNameLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                firstNameEditText.startAnimation(alphaAnimation)
                            } else {
                                firstNameEditText.clearAnimation()
                            }
                            firstNameEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.lastNameLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                lastNameEditText.startAnimation(alphaAnimation)
                            } else {
                                lastNameEditText.clearAnimation()
                            }
                            lastNameEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.suffixLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                suffixEditText.startAnimation(alphaAnimation)
                            } else {
                                suffixEditText.clearAnimation()
                            }
                            suffixEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        }
                    }
                    i++
                }
            }
        } else if (fieldType === ZCFieldType.ADDRESS) {
            val valueLayout = getChildAt(0) as View
            val fieldLayout = valueLayout.findViewById<View>(R.id.fieldLayout) as View
            val addressLine1EditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextAddressLine1) as ZCCustomEditText
            val addressLine2EditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextAddressLine2) as ZCCustomEditText
            val cityEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextCity) as ZCCustomEditText
            val stateEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextState) as ZCCustomEditText
            val postalEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextPostalCode) as ZCCustomEditText
            val countryEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextCountry) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.toolTipLayout) as LinearLayout
            val backgroundForLatLong = v!!.findViewById<View>(R.id.backgroundForLatLong) as View
            val fieldValueLatLng = v!!.findViewById<View>(R.id.fieldValueLatLng) as ZCCustomTextView
            val locationIcon = v!!.findViewById<View>(R.id.location_icon) as ZCCustomTextView
            val latLngValueInfo = v!!.findViewById<View>(R.id.latLngValueInfo) as ZCCustomTextView
            valueLayout.isEnabled = enabled
            addressLine1EditText.isEnabled = enabled
            addressLine2EditText.isEnabled = enabled
            cityEditText.isEnabled = enabled
            stateEditText.isEnabled = enabled
            postalEditText.isEnabled = enabled
            countryEditText.isEnabled = enabled
            backgroundForLatLong.isEnabled = enabled
            latLngValueInfo.isEnabled = enabled
            toolTipLayout.isEnabled = enabled
            fieldValueLatLng.isEnabled = enabled
            locationIcon.isEnabled = enabled
            if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                if (formLayoutType == 3 || formLayoutType == 2) {
                    addressLine1EditText.startAnimation(alphaAnimation)
                    addressLine2EditText.startAnimation(alphaAnimation)
                    cityEditText.startAnimation(alphaAnimation)
                    countryEditText.startAnimation(alphaAnimation)
                    postalEditText.startAnimation(alphaAnimation)
                    stateEditText.startAnimation(alphaAnimation)
                    backgroundForLatLong.startAnimation(alphaAnimation)
                    latLngValueInfo.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                    fieldValueLatLng.startAnimation(alphaAnimation)
                    locationIcon.startAnimation(alphaAnimation)
                } else {
                    fieldLayout.startAnimation(alphaAnimation)
                }
            } else {
                if (formLayoutType == 3 || formLayoutType == 2) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                }
                fieldLayout.clearAnimation()
                addressLine1EditText.clearAnimation()
                addressLine2EditText.clearAnimation()
                cityEditText.clearAnimation()
                countryEditText.clearAnimation()
                postalEditText.clearAnimation()
                stateEditText.clearAnimation()
                backgroundForLatLong.clearAnimation()
                latLngValueInfo.clearAnimation()
                toolTipLayout.clearAnimation()
                fieldValueLatLng.clearAnimation()
                locationIcon.clearAnimation()
                // After the address is enabled, parts marked as disabled are dimmed and disabled
                // again one by one.
                var i = 0
                val size = zcField.zcSubFieldsList.size
                while (i < size) {
                    if (zcField.zcSubFieldsList[i] != null) {
                        if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.addressLine1LabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                addressLine1EditText.startAnimation(alphaAnimation)
                            } else {
                                addressLine1EditText.clearAnimation()
                            }
                            addressLine1EditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.addressLine2LabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                addressLine2EditText.startAnimation(alphaAnimation)
                            } else {
                                addressLine2EditText.clearAnimation()
                            }
                            addressLine2EditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.districtCityLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                cityEditText.startAnimation(alphaAnimation)
                            } else {
                                cityEditText.clearAnimation()
                            }
                            cityEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.stateProvinceLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                stateEditText.startAnimation(alphaAnimation)
                            } else {
                                stateEditText.clearAnimation()
                            }
                            stateEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.postalCodeLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                postalEditText.startAnimation(alphaAnimation)
                            } else {
                                postalEditText.clearAnimation()
                            }
                            postalEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.countryLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled) {
                                countryEditText.startAnimation(alphaAnimation)
                            } else {
                                countryEditText.clearAnimation()
                            }
                            countryEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled
                        }
                    }
                    i++
                }
            }
        } else if (fieldType === ZCFieldType.PHONE_NUMBER) {
            val valueLayout = getChildAt(0) as View
            val fieldLayout = valueLayout.findViewById<View>(R.id.fieldLayout) as View
            val dialCodeEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextDialCode) as ZCCustomEditText
            val phoneEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextPhoneNumber) as ZCCustomEditText
            val contactsIcon = v!!.findViewById<View>(R.id.contacts_icon) as ZCCustomTextView
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            if (formLayoutType == 3 || formLayoutType == 2) {
                toolTipLayout.isEnabled = enabled
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    dialCodeEditText.startAnimation(alphaAnimation)
                    phoneEditText.startAnimation(alphaAnimation)
                    contactsIcon.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                } else {
                    displayNameTextView.setTextColor(resources.getColor(R.color.right_left_form_label_font))
                    dialCodeEditText.clearAnimation()
                    phoneEditText.clearAnimation()
                    contactsIcon.clearAnimation()
                    toolTipLayout.clearAnimation()
                }
            } else if (!enabled) {
                displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                fieldLayout.startAnimation(alphaAnimation)
            } else {
                displayNameTextView.setTextColor(resources.getColor(R.color.android_form_field_display_name_color))
                fieldLayout.clearAnimation()
            }
            valueLayout.isEnabled = enabled
            dialCodeEditText.isEnabled = enabled
            phoneEditText.isEnabled = enabled
            contactsIcon.isEnabled = enabled
        }
    }



    /**
     * A computed property, so each read builds a new drawable.
     */
    private val nameFieldRightDrawable: FontIconDrawable
        get() {
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(4, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }

    private val addressFieldRightDrawable: FontIconDrawable
        get() {
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(4, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }

    /**
     * A date icon drawable with 12 dp of right padding; each read builds a new drawable.
     */
    private val dateFieldLeftDrawable: FontIconDrawable
        get() {
            val dateLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_date), 14, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            dateLeftDrawable.setPadding(0, 0, (12 * scale).toInt(), 0)
            return dateLeftDrawable
        }

    private val dateTimeFieldLeftDrawable: FontIconDrawable
        get() {
            val datetimeLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_datetime), 16, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            datetimeLeftDrawable.setPadding(0, 0, (10 * scale).toInt(), 0)
            return datetimeLeftDrawable
        }

    private val timeFieldLeftDrawable: FontIconDrawable
        get() {
            val timeLeftDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_time), 16, mActivity!!.resources.getColor(R.color.form_date_field_icon_color))
            timeLeftDrawable.setPadding(0, 0, (10 * scale).toInt(), 0)
            return timeLeftDrawable
        }

    private val phoneNoRightDrawable: FontIconDrawable
        get() {
            val fontIconDrawable = FontIconDrawable(mActivity!!, mActivity!!.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            fontIconDrawable.setPadding(0, ZCBaseUtil.dp2px(0, mActivity), ZCBaseUtil.dp2px(8, mActivity), 0)
            return fontIconDrawable
        }


    /**
     * Marks the file as selected, shows the empty box again, hides the preview and sets the given
     * bitmap on the preview image.
     */
    private fun setBitmapVideoFieldNew(bitmap: Bitmap?, videoFrameLayoutBeforeSelect: RelativeLayout, videoFrameLayoutAfterSelect: RelativeLayout, videoPreviewImageView: ImageView) {
        recValue!!.isFileSelected = true
        videoFrameLayoutBeforeSelect.visibility = View.VISIBLE
        videoFrameLayoutAfterSelect.visibility = View.GONE
        videoPreviewImageView.setImageBitmap(bitmap)
    }

    /**
     * Offers to play or remove the selected video. A tap is matched back by comparing the row's
     * label with the same string resources.
     */
    private fun showVideoFieldOptions(previewLayoutAfterSelect: View, fieldValueBeforeSelectLayout: View, videoFile: File) {
        val alertDialog = AlertDialog.Builder(mActivity!!)
        val inflater = mActivity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.alert_dialog_listview, null)
        alertDialog.setView(layout)
        val listView = layout.findViewById<View>(R.id.alertDialogListview) as ListView
        val list = ArrayList<ValueAndIconPair>()
        var value: String? = null
        var styleCodeForIcon: String? = null
        value = resources.getString(R.string.form_label_playvideo)
        styleCodeForIcon = resources.getString(R.string.icon_Play)
        var valueIconPair: ValueAndIconPair? = ValueAndIconPair(value, styleCodeForIcon)
        list.add(valueIconPair!!)
        value = resources.getString(R.string.form_label_removevideo)
        styleCodeForIcon = resources.getString(R.string.icon_Remove)
        valueIconPair = ValueAndIconPair(value, styleCodeForIcon)
        list.add(valueIconPair)
        val defaultAdapter = AlertDialogListviewAdapter(mActivity!!, list)
        listView.adapter = defaultAdapter
        alertDialog.setNegativeButton(resources.getString(R.string.ui_label_cancel), null)
        alertDialog.create()
        val changeFileNameDialog = alertDialog.show()
        if (ZOHOCreator.currentApplication != null) {
            changeFileNameDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(mActivity))
        }
        ZCBaseUtil.customizeTextInAlertDialog(changeFileNameDialog, context as Activity)

        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, which, id ->
            if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                val valueIconPairObj = (parent.adapter as AlertDialogListviewAdapter).getItem(which)
                val stringFromList = (valueIconPairObj!! as ValueAndIconPair).value
                if (stringFromList == mActivity!!.resources.getString(R.string.form_label_playvideo)) {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val filePath = videoFile.path
                    // Internal files, and any file from Android N on, go out as FileProvider
                    // content URIs with read permission. Older versions share a readable file URI.
                    if (FormUtilBase.isInternalStorage(filePath)) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.setDataAndType(FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", videoFile), "video/*")
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            intent.setDataAndType(FileProvider.getUriForFile(mActivity!!, mActivity!!.packageName + ".provider", videoFile), "video/*")
                        } else {
                            videoFile.setReadable(true)
                            intent.setDataAndType(Uri.fromFile(videoFile), "video/*")
                        }
                    }
                    val list = mActivity!!.packageManager.queryIntentActivities(intent, 0)
                    // The video is opened only if some app can play it; otherwise an alert says no
                    // action is available.
                    if (list.size > 0)
                        fragment.startActivity(intent)
                    else
                        ZCBaseUtil.showAlertDialog(mActivity, resources.getString(R.string.form_message_noactionstoperform), "")
                } else if (stringFromList == mActivity!!.resources.getString(R.string.form_label_removevideo)) {
                    fragment.exitFormWithAlert = true
                    val displayName = zcField.displayName
                    val fieldName = mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, displayName!!.lowercase(Locale.getDefault()))
                    val dialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(mActivity!!, "", fieldName, mActivity!!.getString(R.string.ui_label_remove))
                    // After confirmation the preview is hidden, the file is deleted, and the file
                    // values are cleared.
                    ZCBaseUtil.getAlertDialogButton(dialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        previewLayoutAfterSelect.visibility = View.GONE
                        fieldValueBeforeSelectLayout.visibility = View.VISIBLE
                        ZCFormUtil.deleteFileFromPath(recValue!!.filePath)
                        recValue!!.setFileName(null)
                        recValue!!.isFileSelected = true
                        recValue!!.filePath = ""
                        recValue!!.orgFilePath = ""
                        recValue!!.setFileValue(null)
                        recValue!!.fileValueId = ""
                        recValue!!.value = ""
                        fragment.checkAndCallOnUserInput(this.recValue!!.field)
                        val queueSize = FormFragment.videoQueue.size
                        // Stops compression for every queued video whose fieldLinkName equals this
                        // field's name.
                        for (i in 0 until queueSize) {
                            val field = FormFragment.videoQueue[i]
                            val fieldName_ = field.fieldLinkName
                            if (fieldName_ == this.recValue!!.field.fieldName) {
                                field.stopCompression()
                            }
                        }
                        dialog.dismiss()
                    }
                }
            }
            changeFileNameDialog.dismiss()
        }
    }


    private fun isClickToOptionsUrl(url: String?): Boolean {
        if (url == null || url.isEmpty())
            return false
        // Characters up to and including the space (whitespace and control characters) are trimmed
        // first. For example, "  tel:123" passes. The scheme match is case-sensitive, so "TEL:"
        // does not.
        val protocol = url.trim { it <= ' ' }
        return protocol.startsWith("tel:") || protocol.startsWith("mailto:") || protocol.startsWith("geo:") || protocol.startsWith("maps:")
    }

    fun setBitmapLoaderRunning(isBitmapLoaderRunning: Boolean) {
        this.isBitmapLoaderRunning = isBitmapLoaderRunning
    }

    private val dropDownDrawable: FontIconDrawable
        get() {
            val dropDownImage = FontIconDrawable(mActivity!!, mActivity!!.resources.getString(R.string.icon_dropdown), 5, mActivity!!.resources.getColor(R.color.form_dropdown_arrow_color))
            dropDownImage.setPadding(0, 0, ZCBaseUtil.dp2px(8, mActivity), 0)
            return dropDownImage
        }

    /**
     * Country to preselect. The field's default country comes first if it is in the allowed list,
     * compared without regard to case; otherwise the first allowed country is used. A default with
     * no allowed list is used as it is. With neither, the network country, then the configured
     * locale, then the device locale decide, and if none of those resolves, the first entry of
     * ZCCountries is used.
     */
    val defaultCountryToDisplay: Country?
        get() {
            var country: Country? = null
            if (zcField.defaultCountry != null && !zcField.defaultCountry!!.isEmpty()) {
                if (zcField.allowedCountries.size > 0) {
                    var isFound = false
                    for (c in zcField.allowedCountries) {
                        if (zcField.defaultCountry!!.equals(c, true)) {
                            isFound = true
                            country = ZCFormUtil.getCountryFromRegionCode(zcField.defaultCountry!!)
                        }
                    }
                    if (!isFound) {
                        country = ZCFormUtil.getCountryFromRegionCode(zcField.allowedCountries[0])
                    }
                } else
                    country = ZCFormUtil.getCountryFromRegionCode(zcField.defaultCountry!!)
            } else {
                if (zcField.allowedCountries.size > 0)
                    country = ZCFormUtil.getCountryFromRegionCode(zcField.allowedCountries[0])
                else {
                    var userCountry = (mActivity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
                    if (userCountry == null || userCountry.isEmpty()) {
                        userCountry = context.resources.configuration.locale.country
                        if (userCountry == null || userCountry.isEmpty()) {
                            userCountry = ZOHOCreator.deviceLocale.country
                        }
                    }

                    country = ZCFormUtil.getCountryFromRegionCode(userCountry)
                    if (country == null) {
                        country = ZCFormUtil.getCountryFromRegionCode(ZCCountries.COUNTRIES[0].code)
                    }
                }
            }// default country given by user we  will prioritize this country over all

            return country
        }

    /**
     * Lets other classes mark the form as changed (or not) through this view.
     */
    fun setExitAlertInZCFieldLayoutAndroid(value : Boolean){
        fragment.exitFormWithAlert = value
    }


    /**
     * A disabled field takes every touch at ACTION_DOWN, so its child views get no clicks and
     * onTouchEvent below sees the gesture. Sections are left alone, and so are subforms with
     * entries, so their list can still be opened.
     */
    override fun onInterceptTouchEvent(motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            if (zcField.isDisabled) {
                // Disabled fields swallow touches, except sections and subforms that have entries.
                if (zcField.type != ZCFieldType.SECTION) {
                    if (zcField.type != ZCFieldType.SUB_FORM || zcField.type == ZCFieldType.SUB_FORM && zcField.subFormEntriesSize == 0) {
                        return true
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(motionEvent)
    }

    /**
     * Straight-line distance converted to dp. For example, dx 30 and dy 40 give 50 px, which is 25
     * dp at density 2.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = (y1 - y2).toDouble()
        val distanceInPx = Math.sqrt(dx * dx + dy * dy).toFloat()
        return pxToDp(distanceInPx)
    }

    private fun pxToDp(px: Float): Float {
        val displayMetrics = resources.displayMetrics
        return px / displayMetrics.density
    }


    fun setMultiselectPopupVisible(visible: Boolean): Unit{}

    /**
     * On a disabled field, a tap (under 1000 ms and under 15 dp of movement) clears focus from any
     * focused box and asks the fragment to show its snackbar. The event is then consumed.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val field = this.zcField
        if (field != null && field.isDisabled && ZCFieldType.SECTION !== field.type) {
            // Subforms are only handled here while they have no entries
            if (ZCFieldType.SUB_FORM !== field.type || (ZCFieldType.SUB_FORM === field.type && field.getSubFormEntriesSize() == 0)) {
                when (ev.action) {

                    MotionEvent.ACTION_DOWN -> {
                        pressStartTime = System.currentTimeMillis()
                        pressedX = ev.x
                        pressedY = ev.y
                    }

                    MotionEvent.ACTION_UP -> {
                        var pressDuration = System.currentTimeMillis() - pressStartTime
                        if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, ev.x, ev.y) < MAX_CLICK_DISTANCE) {
                            val focusedView = mActivity!!.currentFocus
                            val edit = if (focusedView is ZCCustomEditText) focusedView else null
                            edit?.clearFocus()
                            fragment?.showSnackbar(v)
                            return true
                        }
                    }

                }
            }
        }
        return super.onTouchEvent(ev)
    }


    companion object {
        /**
         * One popup shared by every field view, so at most one tooltip shows at a time. Each
         * handler dismisses the old popup before building a new one.
         */
        private var toolTipPopUpWindow: PopupWindow? = null

        /**
         * The only way to build a field view: construct it, build its layout, then tag it with the
         * field name so the form can find it later.
         */
        fun getInstance(fragment: FormFragment, zcField: ZCField, formLayoutType: Int): ZCFieldlLayoutAndroid {

            var zfl = ZCFieldlLayoutAndroid(fragment, zcField, formLayoutType)

            zfl.constructLayout()

            zfl.tag = zcField.fieldName
            // Every view except a section gets the id field_parent.
            if (zcField.type != ZCFieldType.SECTION) {
                zfl.id = R.id.field_parent
            }
            return zfl
        }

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
            // A subform field registers its view under the field name so the image result can find
            // it.
            if (owner.zcField.isSubformField) {
                ZCBaseUtil.setUserObject("IMAGE_FIELD_UI_OBJECT" + owner.zcField.fieldName, owner)
            }

            if (owner.zcField.isAnnotate && owner.zcField.annotationType == 1) {
                owner.zcField.annotationType = 3
            }

            owner.requestFocus()

            // Hides the image-type alert and, in a subform, clears the record value's error state.
            if (imageTypeSpinnerLayout.visibility == View.VISIBLE) {
                imageTypeSpinnerLayout.visibility = View.GONE
                if (owner.zcField.isSubformField) {
                    owner.recValue!!.isErrorOccured = false
                    owner.recValue!!.errorMessage = ""
                }
            }

            // Camera-only image field: open the camera directly instead of offering choices
            if (owner.zcField.imageType == 2 && iZCUserInput != null && !iZCUserInput.isImageFromGalleryAllowed) {
                owner.fragment.setUserObject(owner.zcField.fieldName, owner.recValue)
                owner.fragment.setUserObject("CAMERA_FIELD", owner.recValue)

                val activity = owner.mActivity
                val imageFieldProperties = ImageFieldProperties()
                imageFieldProperties.fieldId = owner.zcField.fieldName
                imageFieldProperties.defaultCamera = iZCUserInput.defaultCamera
                imageFieldProperties.compDisplayName = owner.zcField.displayName
                imageFieldProperties.isCameraSwitchEnabled = iZCUserInput.isCameraSwitchAllowed
                imageFieldProperties.isImageFromGalleryEnabled =
                    iZCUserInput.isImageFromGalleryAllowed
                imageFieldProperties.isTimerEnabled = iZCUserInput.isTimerEnabled

                val cameraIntent = CameraUtil.getCameraIntent(activity, imageFieldProperties)
                // The intent is stored with code 24 before the camera and storage check that may
                // start it.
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

                // "Take photo" is always listed. "Upload" is added when the gallery is allowed,
                // and "link" when imageType is 3. With no user input, only "take photo" (and
                // "link" for type 3) appears.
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

                val alertDialog = builder.show()
                if (ZOHOCreator.currentApplication != null) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                        ZCBaseUtil.getThemeColor(owner.context as Activity)
                    )
                }
                ZCBaseUtil.customizeTextInAlertDialog(alertDialog, owner.context as Activity)

                alertDialogListview.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
                        // The rows hold labels with their icons, so the tapped row is matched back
                        // to its action by comparing its label with the same resource strings used
                        // to build it; changing a label string changes both sides together.
                        val item = (alertDialogListview.getItemAtPosition(position) as ValueAndIconPair).value
                        val takePhotoLabel = owner.resources.getString(R.string.form_label_takephoto)

                        // Taking a photo uses the same camera path as the direct branch, with the
                        // user-input settings applied when present.
                        if (item == takePhotoLabel) {
                            owner.fragment.setUserObject(owner.zcField.fieldName, owner.recValue)
                            owner.fragment.setUserObject("CAMERA_FIELD", owner.recValue)

                            val activity = owner.mActivity as Activity
                            val imageFieldProperties = ImageFieldProperties()
                            imageFieldProperties.fieldId = owner.zcField.fieldName
                            imageFieldProperties.compDisplayName = owner.zcField.displayName
                            if (iZCUserInput != null) {
                                imageFieldProperties.defaultCamera = iZCUserInput.defaultCamera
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

                            alertDialog.dismiss()
                        } else {
                            val uploadPhotoLabel =
                                owner.resources.getString(R.string.form_label_uploadphoto)
                            if (item == uploadPhotoLabel) {
                                // The fragment handles the gallery pick for this record value.
                                owner.fragment.pickImageFromGallery(owner.recValue)

                                alertDialog.dismiss()
                            } else {
                                val linkImageLabel =
                                    owner.resources.getString(R.string.form_urlfield_label_link)
                                if (item == linkImageLabel) {
                                    // The link option swaps the upload box for a URL box, focuses
                                    // it empty, and keeps the keyboard showing.
                                    urlValueLayout.visibility = View.VISIBLE
                                    fieldValueBeforeSelectTextView.clearAnimation()
                                    fieldValueBeforeSelectTextView.visibility = View.GONE
                                    // The link box is enabled so a link can be typed; removing
                                    // the link brings the upload field back.
                                    urlEditText.isEnabled = true
                                    urlEditText.requestFocus()
                                    urlEditText.setText("")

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

        /**
         * Clearing the link: an empty URL box reverts to the upload box at once, while a filled
         * one asks for confirmation first.
         */
        private fun onLinkFieldClick(
            owner: ZCFieldlLayoutAndroid,
            urlValue: ZCCustomEditText,
            urlValueLayout: RelativeLayout,
            fieldValueBeforeSelectTextView: RelativeLayout,
            uploadEditText: ZCCustomEditText,
            v: View
        ) {
            owner.fragment.setExitFormWithAlert(true)

            if (urlValue.text != null && urlValue.text.toString().length == 0) {
                urlValueLayout.visibility = View.GONE
                fieldValueBeforeSelectTextView.clearAnimation()
                fieldValueBeforeSelectTextView.visibility = View.VISIBLE
                uploadEditText.isEnabled = true
                urlValue.setText("")
                owner.recValue!!.value = ""
                // The second argument is passed as false to on-user-input.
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

        private fun confirmRemoveLink(
            urlValueLayout: RelativeLayout,
            fieldValueBeforeSelectTextView: RelativeLayout,
            uploadEditText: ZCCustomEditText,
            urlValue: ZCCustomEditText,
            owner: ZCFieldlLayoutAndroid,
            alertDialog: AlertDialog,
            v: View
        ) {
            // After confirmation the URL box is hidden, the upload box comes back, and the value
            // is emptied.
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
         * Asks before removing the chosen AR model.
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
         * Clears the model from the record value, resets the thumbnail and name, shows the empty
         * box, then runs the field's rules and on-user-input.
         */
        private fun confirmRemove(owner: ZCFieldlLayoutAndroid, alertDialog: AlertDialog, v: View) {
            if (owner.recValue != null) {
                owner.recValue!!.setSelectedARModel(null)
            }

            val imgView: ImageView =
                owner.v!!.findViewById<View>(R.id.ar_model_thumbnail_imageview) as ImageView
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
         * Clears the alert and opens the list bottom sheet for the country choice, unless a sheet
         * is already showing.
         */
        private fun onCountryFieldClick(
            owner: ZCFieldlLayoutAndroid,
            alertMessage: LinearLayout,
            fieldValueEditText: ZCCustomEditText,
            v: View
        ) {
            owner.requestFocus()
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

            ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", owner.fragment)
            if (owner.zcField.isSubformField) {
                ZCBaseUtil.setUserObject(
                    "CHOICE_FIELD_UI_OBJECT" + owner.zcField.fieldName,
                    owner
                )
            }

            ZCBaseUtil.setUserObject("choiceValue", owner.recValue)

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

            // Opens the map only while the location marker is shown and both coordinates are
            // valid.
            if (locationMarker.visibility == View.VISIBLE) {
                if (ZCBaseUtil.isValidCoordinate(owner.recValue!!.latitude) && ZCBaseUtil.isValidCoordinate(
                        owner.recValue!!.longitude
                    )
                ) {
                    // The row is disabled during launch to block a second tap, and it is enabled
                    // again after 300 ms.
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
                    val intent = Intent(owner.context, AdjustLocationForAddressActivity::class.java)
                    // The map screen reads the record value and the field from the user objects
                    // set above, and returns under code 997.
                    owner.fragment.startActivityForResult(intent, 997)

                    // Re-enable the views shortly after the location screen is launched
                    latLngLayout.handler.postDelayed(
                        { enableLatLngViews(latLngLayout, latLng) },
                        300
                    )
                }
            }
        }

        private fun enableLatLngViews(latLngLayout: View, latLng: ZCCustomTextView) {
            latLngLayout.isEnabled = true
            latLng.isEnabled = true
        }

        /**
         * Options for the image preview of a file field: view (not while the bitmap is still
         * loading) and remove.
         */
        private fun showPreviewOptionsDialog(fieldLayout: ZCFieldlLayoutAndroid, previewLayout: RelativeLayout, previewImageView: ImageView, fileUploadLayout: RelativeLayout, txtViewFilePreview: ZCCustomTextView, view: View) {
            val builder = AlertDialog.Builder(fieldLayout.mActivity!!)
            val inflater = fieldLayout.mActivity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dialogView = inflater.inflate(R.layout.alert_dialog_listview, null)

            builder.setView(dialogView)
            val listView = dialogView.findViewById<View>(R.id.alertDialogListview) as ListView

            val options: ArrayList<ValueAndIconPair> = ArrayList()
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

            if (ZOHOCreator.currentApplication != null) {
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ZCBaseUtil.getThemeColor(fieldLayout.context as Activity))
            }
            ZCBaseUtil.customizeTextInAlertDialog(alertDialog, fieldLayout.context as Activity)

            //OnItemClick of the listview
            listView.onItemClickListener = AdapterView.OnItemClickListener { parent, clickedView, i, _ ->

                if (parent.adapter != null && parent.adapter is AlertDialogListviewAdapter) {
                    val valueAndIconPair = parent.adapter.getItem(i) as ValueAndIconPair
                    val optionSelected = valueAndIconPair.value
                    val viewPhotoStr = fieldLayout.context.resources.getString(R.string.form_label_viewphoto)
                    val removePhotoStr = fieldLayout.context.resources.getString(R.string.form_label_removephoto)

                    if (optionSelected == viewPhotoStr) {
                        val intent = Intent(fieldLayout.context, ImageViewerForFileUploadActivity::class.java)
                        intent.putExtra("ZCFIELD_DISPLAY_NAME", fieldLayout.zcField.displayName)
                        intent.putExtra("IS_CANCEL_REQUIRED", false)
                        // The preview's tag must hold a Bitmap here; the cast fails if it does
                        // not.
                        val bitmapDrawable = previewLayout.tag as Bitmap
                        ZCBaseUtil.setUserObject("FORMACTIVITY", fieldLayout.mActivity)
                        ZCBaseUtil.setUserObject("CAMERA_FIELD", fieldLayout.recValue)
                        ZCBaseUtil.setUserObject("BITMAPIMAGE", bitmapDrawable)
                        ZCFormUtil.previewImageFromThumb(fieldLayout.mActivity!!, previewImageView, fieldLayout.recValue, bitmapDrawable);
                    } else if (optionSelected == removePhotoStr) {
                        fieldLayout.fragment.exitFormWithAlert = true

                        val message: String = fieldLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, fieldLayout.zcField.displayName!!.lowercase())
                        val alertDialogWithPositiveAndNegativeButtons = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(fieldLayout.mActivity!!, "", message, fieldLayout.mActivity!!.getString(R.string.ui_label_remove))
                        val btn = ZCBaseUtil.getAlertDialogButton(alertDialogWithPositiveAndNegativeButtons, DialogInterface.BUTTON_POSITIVE)

                        // After confirmation the empty box is restored, the file is deleted, and
                        // the file values are cleared.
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
                            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
                            fieldLayout.recValue!!.filePath = ""
                            fieldLayout.recValue!!.orgFilePath = ""

                            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.zcField)
                            alertDialogWithPositiveAndNegativeButtons.dismiss()

                        }
                    }
                }
                alertDialog.dismiss()
            }


        }


        /**
         * Runs after the user confirms removal of a file. It restores the empty box, clears and
         * deletes the file, runs on-user-input and stops any upload for the value.
         */
        private fun onClearFileClicked(fieldLayout: ZCFieldlLayoutAndroid, fileUploadLayout: RelativeLayout, previewLayout: RelativeLayout, txtViewFilePreview: ZCCustomTextView, alertDialogWithPositiveAndNegativeButtons: AlertDialog, view: View) {

            fieldLayout.recValue!!.isFileUploadImageType = false

            fieldLayout.fragment.exitFormWithAlert = true

            fileUploadLayout.visibility = VISIBLE
            previewLayout.visibility = GONE
            txtViewFilePreview.text = ""
            fieldLayout.recValue!!.fileName = null
            fieldLayout.recValue!!.isFileSelected = true
            fieldLayout.recValue!!.fileValue = null
            fieldLayout.recValue!!.value = ""
            fieldLayout.recValue!!.fileValueId = ""
            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
            fieldLayout.recValue!!.filePath = ""
            fieldLayout.recValue!!.orgFilePath = ""

            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.zcField)

            fieldLayout.fragment.loadedForm!!.clearFileUploadThread(fieldLayout.recValue!!.fileUploaderThreadId)

            alertDialogWithPositiveAndNegativeButtons.dismiss()

        }

        /**
         * Asks before removing the signature.
         */
        private fun showRemoveSignatureDialog(fieldLayout: ZCFieldlLayoutAndroid, signatureImageView: ImageView, fileUploadLayout: LinearLayout, signatureLayout: LinearLayout, view: View) {
            val message: String = fieldLayout.mActivity!!.getString(R.string.do_you_want_to_remove_msg_with_dynamic_fieldName, fieldLayout.zcField.displayName!!.lowercase())
            val alertDialogWithPositiveAndNegativeButtons = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(fieldLayout.mActivity!!, "", message, fieldLayout.mActivity!!.getString(R.string.ui_label_remove))
            val btn = ZCBaseUtil.getAlertDialogButton(alertDialogWithPositiveAndNegativeButtons, DialogInterface.BUTTON_POSITIVE)

            btn.setOnClickListener { view -> onRemoveSignatureConfirmed(fieldLayout, signatureImageView, fileUploadLayout, signatureLayout, alertDialogWithPositiveAndNegativeButtons, view) }
        }

        /**
         * Clears the signature image and its values, deletes the local file, stops any upload, and
         * shows the empty box again.
         */
        private fun onRemoveSignatureConfirmed(fieldLayout: ZCFieldlLayoutAndroid, signatureImageView: ImageView, fileUploadLayout: LinearLayout, signatureLayout: LinearLayout, alertDialogWithPositiveAndNegativeButtons: AlertDialog, view: View) {

            fieldLayout.fragment.exitFormWithAlert = true

            fieldLayout.recValue!!.isFileSelected = true
            signatureImageView.setImageBitmap(null)
            fieldLayout.recValue!!.fileValue = null
            fieldLayout.recValue!!.value = ""
            fieldLayout.recValue!!.fileName = null
            fieldLayout.recValue!!.fileValueId = ""
            ZCFormUtil.deleteFileFromPath(fieldLayout.recValue!!.filePath)
            fieldLayout.recValue!!.filePath = ""
            fieldLayout.recValue!!.orgFilePath = ""

            fieldLayout.fragment.loadedForm!!.clearFileUploadThread(fieldLayout.recValue!!.fileUploaderThreadId)

            fileUploadLayout.visibility = VISIBLE
            signatureLayout.visibility = GONE
            alertDialogWithPositiveAndNegativeButtons.dismiss()
            fieldLayout.fragment.checkAndCallOnUserInput(fieldLayout.recValue!!.field)
        }

        private fun onSignatureClicked(fieldLayout: ZCFieldlLayoutAndroid, mandatoryAlertView: LinearLayout, fileUploadEditText: ZCCustomEditText, view: View) {
            // Does nothing while a drawn signature is held.
            if (fieldLayout.recValue!!.fileValue == null) {
                fieldLayout.requestFocus()
                if (mandatoryAlertView.visibility == VISIBLE) {
                    mandatoryAlertView.visibility = GONE
                    fieldLayout.clearColorFiter(fileUploadEditText)
                }

                // The signature screen reads the record value from SIGNATURERECVALUE and opens
                // with no animation. Its result returns under code 14.
                if (fieldLayout.isImageObtained) {
                    ZCBaseUtil.setUserObject("SIGNATURERECVALUE", fieldLayout.recValue)
                    val signIntent = Intent(fieldLayout.mActivity, SignatureFieldActivity::class.java)
                    signIntent.putExtra("Tooltip_Type", fieldLayout.zcField.descriptiontype)
                    signIntent.putExtra("Tooltip_Message", fieldLayout.zcField.descriptionMessage)
                    signIntent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

                    if (fieldLayout.zcField.isSubformField) {
                        ZCBaseUtil.setUserObject("SIGNATURE_FIELD_UI_OBJECT" + fieldLayout.zcField.fieldName, fieldLayout)
                    }

                    fieldLayout.fragment.startActivityForResult(signIntent, 14)
                }
            }
        }

        /**
         * Opens the subform under code 3. An auto-save subform always opens a new entry. A subform
         * at its row limit shows an alert. One with entries opens the entry list, and an empty one
         * opens its first entry.
         */
        private fun onSubformClicked(fieldLayout: ZCFieldlLayoutAndroid, mandatoryAlertView: LinearLayout, fileUploadEditText: ZCCustomEditText, view: View) {
            fieldLayout.fragment.exitFormWithAlert = true

            fieldLayout.requestFocus()
            if (mandatoryAlertView.visibility == VISIBLE) {
                mandatoryAlertView.visibility = GONE
                fieldLayout.clearColorFiter(fileUploadEditText)
            }

            val subFormCount = fieldLayout.zcField.subFormEntriesSize

            // The base field is stored under a key suffixed with the form's link name when a form
            // is loaded, and under the plain key otherwise.
            if (fieldLayout.fragment.loadedForm != null) {
                ZCBaseUtil.setUserObject("BASESUBFORMFIELD" + fieldLayout.fragment.loadedForm!!.componentLinkName, fieldLayout.zcField)
            } else {
                ZCBaseUtil.setUserObject("BASESUBFORMFIELD", fieldLayout.zcField)
            }

            ZCBaseUtil.setUserObject("LOADEDFORM", fieldLayout.fragment.loadedForm)

            if (fieldLayout.zcField.isAutoSaveEnabled) {
                fieldLayout.fragment.writeLog("Subform Click", "Subform with deluge")
                val subFormIntent = Intent(fieldLayout.context, FormActivity::class.java)
                subFormIntent.putExtra("isSubFormEntry", true)
                fieldLayout.fragment.startActivityForResult(subFormIntent, 3)
            } else if (fieldLayout.zcField.maximumRows != 0 && subFormCount >= fieldLayout.zcField.maximumRows) {
                ZCBaseUtil.showAlertDialog(fieldLayout.context, fieldLayout.resources.getString(R.string.form_subform_maximumentries), "")
            } else if (subFormCount > 0) {
                fieldLayout.fragment.writeLog("Subform Click", "Subform without deluge, subFormEntriesCount: $subFormCount")
                val recordListingIntent = Intent(fieldLayout.context, SUBFormRecordListingActivity::class.java)
                fieldLayout.fragment.startActivityForResult(recordListingIntent, 3)
            } else {
                fieldLayout.fragment.writeLog("Subform Click", "Subform without deluge")
                val subFormIntent = Intent(fieldLayout.context, FormActivity::class.java)
                subFormIntent.putExtra("isSubFormEntry", true)
                subFormIntent.putExtra("isFirstEntry", true)
                fieldLayout.fragment.startActivityForResult(subFormIntent, 3)
            }
        }


        /**
         * Puts the new view at the old view's index, so the field keeps its place in the form. The
         * old view must have a ViewGroup parent.
         */
        fun removeAndReplaceFieldLayout(layoutToRemove: View, layoutToReplace: View) {
            val parent = layoutToRemove.parent as ViewGroup
            val indexOfChild = parent.indexOfChild(layoutToRemove)
            parent.removeViewAt(indexOfChild)
            parent.addView(layoutToReplace, indexOfChild)
        }
    }
}
