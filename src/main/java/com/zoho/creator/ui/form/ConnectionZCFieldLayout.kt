/*
 * Builds the on-screen view for one field of a connection form and keeps the field's record value
 * in step with what the user types or picks. getInstance creates the layout and runs
 * constructLayout, which inflates a layout chosen by field type (single-line, number or password
 * text, dropdown, or checkboxes) and by formLayoutType. It then wires listeners that write input
 * back into the field's ZCRecordValue and, for condition fields, run field actions and ask the
 * fragment to rebuild the UI, with fragment.isRulesRunning and isRebuildingUI blocking re-entry.
 * Choice fields open single- or multi-select bottom sheets and hand them state through
 * ZCBaseUtil.setUserObject keys. Description tooltips show either inline or in a PopupWindow held
 * in a companion field that every instance shares. constructLayout must run before setFieldEnabled
 * or any tooltip placement, because those read v and fieldLinearlayout, which it sets.
 */
package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.CustomTooltipArrowView
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextStyle
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.interfaces.UIProjectHelper

/**
 * One form field rendered as a vertical LinearLayout. The constructor is private, so instances
 * come only from getInstance, which runs constructLayout immediately; a bare instance would leave
 * v null and make setFieldEnabled fail on v!!. formLayoutType picks the layout family: 1 applies
 * the custom value color and size, 2 and 3 inflate the side-by-side layouts, and 3 also aligns the
 * display name to the end.
 */
@SuppressLint("ViewConstructor")
class ConnectionZCFieldLayout private constructor(
    val fragment: ConnectionFormFragment,
    val zcField: ZCField,
    val formLayoutType: Int
) : LinearLayout(fragment.context) {
    /**
     * Choice-count threshold for the choice paths. With at most 5 choices the checkbox value text
     * is cleared and no dropdown icon appears; with 6 or more the end padding is widened and the
     * icon is shown.
     */
    private val inlineChoiceMaxCount = 5
    /**
     * Card margin in dp. measureAndSetFieldValueLayoutMinHeight subtracts it from the display
     * width before taking 40% as the label's maximum width.
     */
    private val formCardRightLeftMargin = 18
    /**
     * Captured once in init and read with !! for keyboard-height checks in the focus listener, so
     * the fragment must have a context when the layout is built.
     */
    private var fragmentContext: Context?
    private var mActivity: AppCompatActivity
    /**
     * Root of the inflated field layout. constructLayout, measureAndSetFieldValueLayoutMinHeight
     * and setFieldEnabled all look up child views through it with v!!, so it has to be assigned
     * before any of them run.
     */
    var v: View? = null
    /**
     * The field's record value, taken from zcField.recordValue in constructLayout. Text watchers
     * and choice clicks write typed text, the selected choice and the "other" text into it, and it
     * is published to the bottom sheets under the "choiceValue" key.
     */
    var recValue: ZCRecordValue? = null

    /**
     * Display density, used to turn dp into pixels as (dp * scale + 0.5).toInt(). At density 1.5,
     * 5dp gives 7.5 + 0.5 = 8px; at 2.0 it gives 10.5, which truncates to 10px.
     */
    private var scale: Float = 0.toFloat()

    /**
     * Its width is the base for the label width measured in the side-by-side layouts.
     */
    var defaultDisplay: Display? = null

    /**
     * Stays -1 unless ZOHOCreator.currentApplication is non-null when constructLayout runs.
     */
    var appTheme = -1

    /**
     * Derived from the application's theme color in constructLayout; stays -1 when there is no
     * current application.
     */
    var cursorDrawableId = -1

    /**
     * Inner container of v that becomes this view's only child through addView. setFieldEnabled
     * reaches it with getChildAt(0), and constructToolTipPopupWindow centres the popup on its
     * width.
     */
    var fieldLinearlayout: LinearLayout? = null
    /**
     * Colors are stored as hex strings without the leading '#', which is prepended when
     * Color.parseColor is called; the eight-digit form carries alpha. init swaps in the dark-mode
     * values before any view is built.
     */
    var fieldNameColor = "80000000" // Normal text color for form view & up & down layout
    /**
     * Sizes are applied in sp. The name size is used only by the top/bottom layouts, and the value
     * size only when formLayoutType is 1.
     */
    var fieldNameSize = 14
    var fieldNameFont = "normal"
    var fieldNameStyle = 1

    /**
     * Applied to the value edit text only when formLayoutType is 1; dark mode replaces it in init.
     */
    var fieldValueColor = "000000" // Normal text color for form edit
    var fieldValueSize = 16
    var fieldValueFont = "normal"

    /**
     * The currently open single- or multi-select sheet. Click listeners return early while it is
     * visible, so a second tap cannot open a duplicate, and a rebuild refreshes its choices
     * instead of recreating it.
     */
    var bottomSheetDialogFragment: BottomSheetDialogFragment? = null
    /**
     * Set to the fragment in init; the checkbox click listener calls setTempChoices on it with a
     * copy of the current selections.
     */
    private var zcFormMethodInterface: ZCFormMethodsInterface? = null
    /**
     * Set true by a long press on an edit text set up in setFieldProperties, and reset to false
     * when such a field gains focus in the side-by-side layouts.
     */
    private var isLongPress = false

    /**
     * Runs before constructLayout. fragment.activity must be an AppCompatActivity; a null or
     * different activity makes the cast throw, so the fragment has to be attached when getInstance
     * is called.
     */
    init {
        fragmentContext = fragment.context
        mActivity = fragment.activity as AppCompatActivity
        scale = context.resources.displayMetrics.density
        defaultDisplay = mActivity.windowManager.defaultDisplay
        zcFormMethodInterface = fragment


        // The color strings are swapped here, before any view exists, so every later parseColor
        // call picks up the dark-mode values.
        if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
            fieldNameColor = "b3ffffff"
            fieldValueColor = "ffffff"
        }
    }

    /**
     * Builds the whole field view once: it inflates a layout for the field type, styles the label,
     * wires listeners that keep recValue in sync, adds fieldLinearlayout as the child, and finally
     * applies hidden and disabled state. Field types other than the three handled cases get no
     * child view and go straight to the visibility and enabled steps.
     */
    @SuppressLint("NewApi")
    private fun constructLayout() {
        // This container is made focusable in touch mode so that the requestFocus() calls in click
        // and editor-action handlers can pull focus away from an edit text. That fires the edit
        // text's focus-loss handling in setFieldProperties.
        orientation = VERTICAL

        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true

        val inflater = mActivity.layoutInflater
        recValue = zcField.recordValue
        val fieldType = zcField.type
        // Label gravity is START by default and END only for formLayoutType 3.
        var gravity = Gravity.START
        if (formLayoutType == 3) {
            gravity = Gravity.END
        }

        // The theme color and cursor id are read only when a current application exists; otherwise
        // both fields keep -1.
        val zcApplication = ZOHOCreator.currentApplication
        if (zcApplication != null) {
            appTheme = zcApplication.themeColor
            cursorDrawableId = ZCFormUtil.getCursorDrawableId(zcApplication.themeColor)
        }


        // For required fields an HTML suffix is appended and later rendered with Html.fromHtml.
        // The !! means a required field with a null display name throws here.
        var displayName = zcField.displayName
        if (zcField.isRequired) {
            displayName = addMandatorySymbolToDisplayName(displayName!!)
        }
        when (fieldType) {

            // Single-line, number and password fields share one layout and one text watcher; they
            // differ only in input type and in the password toggle button.
            ZCFieldType.SINGLE_LINE, ZCFieldType.NUMBER, ZCFieldType.PASSWORD -> {
                val fieldDisplayNameView: ZCCustomTextView
                // Side-by-side layouts (2 or 3) position the label with setGravityForDisplayName
                // and keep the layout's own colors. Every other layout value inflates the
                // top/bottom layout and applies fieldNameColor and fieldNameSize.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    v = inflater.inflate(R.layout.android_singleline_field_layout_left_right, null)
                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)
                    setGravityForDisplayName(fieldDisplayNameView)
                } else {
                    v = inflater.inflate(R.layout.android_singleline_field_layout_top_bottom, null)
                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)

                    fieldDisplayNameView.setTextColor(Color.parseColor("#" + fieldNameColor))
                    fieldDisplayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldNameSize.toFloat())
                }

                fieldDisplayNameView.text=Html.fromHtml(displayName)
                fieldDisplayNameView.gravity = gravity
                fieldDisplayNameView.setTextStyle(ZCCustomTextStyle.BOLD)

                // In side-by-side layouts a long label can wrap to several lines, so the row's
                // minimum height is raised to the label's measured height.
                if (formLayoutType == 3 || formLayoutType == 2) {
                    measureAndSetFieldValueLayoutMinHeight(fieldDisplayNameView)
                }

                // Only this inner container is added to the field, so v is inflated with a null
                // parent and its root never joins the hierarchy.
                fieldLinearlayout = v!!.findViewById(R.id.linearlayoutForSingleLine)
                val et = v!!.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)

                // For layout 1 the value text takes the configured color and sp size; the same
                // assignment is repeated after setSingleLine below.
                if (formLayoutType == 1) {
                    et.setTextColor(Color.parseColor("#" + fieldValueColor))
                    et.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldValueSize.toFloat())
                }


                val mandatoryAlertView = v!!.findViewById<LinearLayout>(R.id.mandatoryAlertView)
                val mandatoryAlertTextView = v!!.findViewById<ZCCustomTextView>(R.id.mandatoryAlertTextView)

                // Side-by-side layouts give the mandatory alert text 5dp of padding on the start,
                // end and bottom.
                if (formLayoutType == 2 || formLayoutType == 3) {
                    mandatoryAlertTextView.setPaddingRelative(
                        (5 * scale + 0.5).toInt(),
                        0,
                        (5 * scale + 0.5).toInt(),
                        (5 * scale + 0.5).toInt()
                    )
                }

                et.setSingleLine(true)

                if (formLayoutType == 1) {
                    et.setTextColor(Color.parseColor("#" + fieldValueColor))
                    et.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldValueSize.toFloat())
                }

                //start TooltipMessage
                val tooltiplayout = v!!.findViewById<LinearLayout>(R.id.ToolTipView)

                // Description type 2 shows the message inline under the field. Type 1 is handled
                // instead by the popup tooltip in setFieldProperties' focus listener.
                if (zcField.descriptiontype == 2) {
                    tooltiplayout.visibility = View.VISIBLE

                    val ToolTipTextView = v!!.findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
                    if (formLayoutType == 3 || formLayoutType == 2) {
                        ToolTipTextView.setPaddingRelative(
                            (5 * scale + 0.5).toInt(),
                            0,
                            (5 * scale + 0.5).toInt(),
                            (5 * scale + 0.5).toInt()
                        )
                    }
                    ToolTipTextView.text = zcField.descriptionMessage
                    ToolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                }
                //end


                setFieldProperties(et, mandatoryAlertView)

                // SINGLE_LINE gets only the sentence-capitalisation flag, NUMBER a signed numeric
                // keypad, and PASSWORD masked text input.
                if (zcField.type == ZCFieldType.SINGLE_LINE) {
                    et.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                } else if (zcField.type == ZCFieldType.NUMBER) {
                    et.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                } else if (zcField.type == ZCFieldType.PASSWORD) {
                    // The password branch reuses the scanInputButton container as a show/hide
                    // toggle. It starts with the "hide" icon while the text is masked by the
                    // password input type.
                    et.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

                    val scanInputButton = v!!.findViewById<LinearLayout>(R.id.scanInputButton)
                    val scanInputButtonImageView =
                        (v!!.findViewById<ZCCustomTextView>(R.id.scanInputButton_ImageView)as ZCCustomTextView)
                    scanInputButtonImageView.setTextColor(
                        ContextCompat.getColor(context, R.color.password_field_icon_color)
                    )
                    scanInputButtonImageView.text =
                        mActivity.resources.getString(R.string.icon_password_hide)
                    scanInputButtonImageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
                    scanInputButtonImageView.setPaddingRelative(
                        scanInputButtonImageView.paddingLeft,
                        scanInputButtonImageView.paddingTop,
                        scanInputButtonImageView.paddingRight,
                        (6 * scale).toInt()
                    )
                    scanInputButton.visibility = View.VISIBLE

                    // The icon text is the only record of state. If it currently shows the "show"
                    // icon, the text is masked again and the icon goes back to "hide"; otherwise
                    // masking is removed by setting transformationMethod to null and the icon
                    // switches to "show".
                    scanInputButton.setOnClickListener {
                        val displayImageTag = scanInputButtonImageView.text
                        if (displayImageTag ==
                            mActivity.resources.getString(R.string.icon_password_show)
                        ) {
                            et.transformationMethod = PasswordTransformationMethod()
                            scanInputButtonImageView.text =
                                mActivity.resources.getString(R.string.icon_password_hide)
                        } else {
                            et.transformationMethod = null
                            scanInputButtonImageView.text =
                                mActivity.resources.getString(R.string.icon_password_show)
                        }
                    }
                }
                // The input filters are installed before the watcher, so text rejected by a filter
                // never reaches onTextChanged.
                setMaxCharInputFilter(et)
                // Every edit marks the form as needing an exit alert. previousRecordValue is
                // updated only while no rules are running. recValue is updated only outside a
                // rebuild, so text set by reBuildUI does not overwrite the stored value.
                // previousRecordValue!! and recValue!! must be non-null.
                et.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        fragment.setExitFormWithAlert(true)
                        if (!fragment.isRulesRunning) {
                            zcField.previousRecordValue!!.value = et.text.toString()
                        }
                        if (!fragment.isRebuildingUI) {
                            recValue!!.value = s.toString()
                        }

                        // Field actions run only for condition fields that have actions, and only
                        // when neither a rebuild nor a rule run is in progress. isRulesRunning is
                        // raised around executeFieldActions and reBuildUI so that text changes
                        // made during the rebuild re-enter this watcher without starting the
                        // actions again.
                        if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRebuildingUI && !fragment.isRulesRunning) {
                            fragment.isRulesRunning = true
                            zcField.executeFieldActions()
                            fragment.reBuildUI()
                            fragment.isRulesRunning = false
                        }
                    }

                    override fun afterTextChanged(s: Editable) {

                    }
                })

                // Only the inner container is attached; v itself is kept just for later lookups.
                addView(fieldLinearlayout)


            }

            // Single-choice dropdown: the value edit text only displays the selection, and picking
            // happens either in an inline list or in a SingleSelectBottomSheetFragment.
            ZCFieldType.DROPDOWN -> {
                val fieldDisplayNameView: ZCCustomTextView

                if (formLayoutType == 2 || formLayoutType == 3) {
                    v = inflater.inflate(R.layout.android_choice_field_layout_right_left, null)

                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)
                    setGravityForDisplayName(fieldDisplayNameView)

                } else {
                    v = inflater.inflate(R.layout.android_choice_field_layout_top_bottom, null)
                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)

                    fieldDisplayNameView.setTextColor(Color.parseColor("#" + fieldNameColor))
                    fieldDisplayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldNameSize.toFloat())
                }

                fieldDisplayNameView.gravity = gravity
                fieldDisplayNameView.text = Html.fromHtml(displayName)
                fieldDisplayNameView.setTextStyle(ZCCustomTextStyle.BOLD)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    measureAndSetFieldValueLayoutMinHeight(fieldDisplayNameView)
                }

                fieldLinearlayout = v!!.findViewById(R.id.linearlayoutForChoiceField)

                // recValue!! requires the field to carry a record value; choices is read once here
                // for the layout decisions below.
                val choices = recValue!!.choices
                val et = v!!.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)
                if (formLayoutType == 1) {
                    et.setTextColor(Color.parseColor("#" + fieldValueColor))
                    et.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldValueSize.toFloat())
                }
                // The edit text shows the selection but takes no cursor, focus or typing; taps are
                // routed to the shared click listener set further down.
                et.setCursorVisible(false)
                et.setFocusable(false)
                et.setClickable(false)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    et.hint = "-" + mActivity.resources.getString(R.string.ui_label_select) + "-"
                } else {
                    et.hint = "-" + mActivity.resources.getString(R.string.ui_label_select) + "-"
                }

                val dropdownIconLayout = v!!.findViewById<LinearLayout>(R.id.dropdownIconLayout)

                // Extra end padding of 15dp keeps the text clear of the dropdown icon. At density
                // 2.0 that is 30.5, truncated to 30px, added to the edit text's current end
                // padding.
                val paddingRight = (15 * scale + 0.5).toInt()
                val paddingRightforET = et.paddingRight
                val paddingLeftforET = et.paddingLeft
                val paddingTopforET = et.paddingTop
                val paddingBottonforET = et.paddingBottom
                // In this branch an empty choice list clears the value text and leaves the icon
                // hidden; any non-empty list widens the end padding and shows the dropdown icon.
                if (fieldType == ZCFieldType.RADIO || choices.size <= 0) {
                    if (choices.size <= inlineChoiceMaxCount) {
                        et.setText("")
                    } else {
                        et.setPaddingRelative(
                            paddingLeftforET,
                            paddingTopforET,
                            paddingRightforET + paddingRight,
                            paddingBottonforET
                        )
                        dropdownIconLayout.visibility = View.VISIBLE
                    }
                } else {
                    et.setPaddingRelative(
                        paddingLeftforET,
                        paddingTopforET,
                        paddingRightforET + paddingRight,
                        paddingBottonforET
                    )
                    dropdownIconLayout.visibility = View.VISIBLE
                }

                val mandatoryAlertView = v!!.findViewById<LinearLayout>(R.id.mandatoryAlertView)
                val mandatoryAlertTextView = v!!.findViewById<ZCCustomTextView>(R.id.mandatoryAlertTextView)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    mandatoryAlertTextView.setPaddingRelative(
                        (5 * scale + 0.5).toInt(),
                        0,
                        (5 * scale + 0.5).toInt(),
                        (5 * scale + 0.5).toInt()
                    )
                }

                val fieldValueContainerLayout =
                    v!!.findViewById<LinearLayout>(R.id.fieldValueContainerLayout)

                val allowOtherChoiceEdittextContainer =
                    v!!.findViewById<LinearLayout>(R.id.allowOtherChoiceEdittextContainer)
                val allowOtherChoiceEdittext =
                    v!!.findViewById<ZCCustomEditText>(R.id.allowOtherChoiceEdittext)

                val inlineChoiceListView =
                    v!!.findViewById<ExpandableHeightListViewConditions>(R.id.inlineChoiceListView)
                val choiceListViewNoChoiceAvailableText =
                    v!!.findViewById<ZCCustomTextView>(R.id.no_choice_available_text)

                // The "other" text box is a single-line free-text input. setFieldProperties gives
                // it the same focus, tooltip, keyboard and Done handling as the main text fields.
                allowOtherChoiceEdittext.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                allowOtherChoiceEdittext.setSingleLine(true)

                setFieldProperties(allowOtherChoiceEdittext, mandatoryAlertView)
                // The inline list is used only for a non-lookup RADIO field with at most
                // inlineChoiceMaxCount choices; in that case the read-only edit text is hidden and
                // the choices render as an expanded list.
                if (fieldType == ZCFieldType.RADIO && !zcField.isLookup && choices.size <= inlineChoiceMaxCount) {
                    inlineChoiceListView.visibility = View.VISIBLE
                    // Layout 1 pulls the list 5dp toward the start with a negative margin, while
                    // other layouts push it 5dp in. The start margin is also set on API 17 and
                    // above so right-to-left layouts match.
                    if (formLayoutType == 1) {
                        val lp = inlineChoiceListView.getLayoutParams() as android.widget.LinearLayout.LayoutParams
                        lp.setMargins(ZCBaseUtil.dp2px(-5, context), 0, 0, 0)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            lp.setMarginStart(ZCBaseUtil.dp2px(-5, context))
                        }
                    } else {
                        val lp = inlineChoiceListView.getLayoutParams() as android.widget.LinearLayout.LayoutParams
                        lp.setMargins(ZCBaseUtil.dp2px(5, context), 0, 0, 0)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            lp.setMarginStart(ZCBaseUtil.dp2px(5, context))
                        }
                    }
                    et.visibility = View.GONE
                    // An empty choice list shows the "no choice available" text in place of the
                    // list.
                    if (choices.size == 0) {
                        choiceListViewNoChoiceAvailableText.visibility = View.VISIBLE
                        inlineChoiceListView.visibility = View.GONE
                    } else {
                        choiceListViewNoChoiceAvailableText.visibility = View.GONE
                        inlineChoiceListView.visibility = View.VISIBLE
                        // The adapter is seeded with the current choices and selection. If the
                        // stored selection is the allow-other key, the other-text box opens with
                        // the saved other text; otherwise it stays hidden.
                        val singleSelectAdapter = SingleSelectAdapter.getInstance(
                            mActivity,
                            recValue!!.choices,
                            recValue!!.choiceValue,
                            false,
                            fieldType,
                            true,
                            formLayoutType
                        )
                        inlineChoiceListView.setExpanded(true)
                        inlineChoiceListView.adapter = singleSelectAdapter
                        if (recValue!!.choiceValue != null) {
                            if (recValue!!.choiceValue!!.key == ZCRecordValue.allowOtherChoiceKey) {
                                allowOtherChoiceEdittext.setText(recValue!!.otherChoiceValue)
                                allowOtherChoiceEdittextContainer.visibility = View.VISIBLE
                            } else {
                                allowOtherChoiceEdittextContainer.visibility = View.GONE
                            }
                        }
                    }
                    // Tapping an item toggles it in the adapter and then reads back the checked
                    // item. There are three outcomes: the allow-other key opens and clears the
                    // text box and focuses it; a normal choice hides the box and clears
                    // otherChoiceValue; no selection clears both the choice and the text.
                    inlineChoiceListView.setOnItemClickListener { _, _, position, _ ->
                        fragment.setExitFormWithAlert(true)
                        requestFocus()
                        if (mActivity.currentFocus != null) {
                            val inputManager =
                                mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(
                                mActivity.currentFocus!!.windowToken,
                                0
                            )
                        }

                        val singleSelectAdapter = inlineChoiceListView.adapter as SingleSelectAdapter
                        singleSelectAdapter.toggleChecked(position)
                        val checkedItem = singleSelectAdapter.getCheckedItem()
                        var shouldScreenMove = true
                        if (checkedItem != null) {
                            if (checkedItem.key == ZCRecordValue.allowOtherChoiceKey) {
                                shouldScreenMove = false
                                allowOtherChoiceEdittext.setText("")
                                allowOtherChoiceEdittextContainer.visibility = View.VISIBLE

                                et.setText(checkedItem.value)

                                allowOtherChoiceEdittextContainer.clearFocus()
                                val inputManager =
                                    mActivity
                                        .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                // Focus and the soft keyboard are requested 100 ms later, after
                                // the other-text container has been made visible and focus was
                                // cleared from it.
                                allowOtherChoiceEdittext.postDelayed({
                                    allowOtherChoiceEdittext.requestFocus()
                                    inputManager.showSoftInput(allowOtherChoiceEdittext, 0)
                                }, 100)
                                recValue!!.choiceValue = checkedItem
                            } else {
                                allowOtherChoiceEdittextContainer.visibility = View.GONE
                                recValue!!.choiceValue = checkedItem
                                recValue!!.otherChoiceValue = ""
                                et.setText(checkedItem.displayValue)
                            }
                        } else {
                            allowOtherChoiceEdittextContainer.visibility = View.GONE
                            et.setText("")
                            recValue!!.choiceValue = null
                            recValue!!.otherChoiceValue = ""
                        }

                        // The previous value is synced only outside rule runs and only for
                        // single-choice field types, mirroring the guard used in the text watcher.
                        if (!fragment.isRulesRunning && ZCFieldType.isSingleChoiceField(zcField.type)) {
                            zcField.previousRecordValue!!.choiceValue = zcField.recordValue!!.choiceValue
                        }

                        // Same guarded action run as the text watcher, except that no
                        // isRebuildingUI check is made here.
                        if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRulesRunning) {
                            fragment.isRulesRunning = true
                            zcField.executeFieldActions()
                            fragment.reBuildUI()
                            fragment.isRulesRunning = false
                        }

                        // For popup descriptions (type 1), a normal pick shows the tooltip under
                        // the label and dismisses it after 3000 ms. Because the popup reference is
                        // shared by all fields, a popup still showing from any field stops a new
                        // one from opening. Choosing "other" sets shouldScreenMove to false and
                        // skips the tooltip.
                        if (zcField.descriptiontype == 1) {
                            if (shouldScreenMove) {
                                if (toolTipPopUpWindow != null) {
                                    if (!toolTipPopUpWindow!!.isShowing()) {
                                        constructToolTipPopupWindow(fieldDisplayNameView, true)
                                        Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
                                    }
                                } else {
                                    constructToolTipPopupWindow(fieldDisplayNameView, true)
                                    Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
                                }
                            }
                        }

                        // checkAndCallOnUserInput runs for a normal choice or a cleared selection,
                        // but not when the allow-other key is picked.
                        if (checkedItem == null || checkedItem.key != ZCRecordValue.allowOtherChoiceKey) {
                            fragment.checkAndCallOnUserInput(zcField)
                        }
                    }
                    // Inline choices have their own description container, separate from the one
                    // used by the bottom-sheet path.
                    if (zcField.descriptiontype == 2) {
                        val InlineChoiceToolTipLayout =
                            v!!.findViewById<LinearLayout>(R.id.inlineChoiceToolTipViewLayout)
                        val ToolTipTextView = InlineChoiceToolTipLayout
                            .findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
                        InlineChoiceToolTipLayout.visibility = View.VISIBLE
                        if (formLayoutType == 3 || formLayoutType == 2) {
                            ToolTipTextView.setPaddingRelative(
                                (5 * scale + 0.5).toInt(),
                                0,
                                (5 * scale + 0.5).toInt(),
                                (5 * scale + 0.5).toInt()
                            )
                        }
                        ToolTipTextView.text = zcField.descriptionMessage
                        ToolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                    }
                } else {
                    // Bottom-sheet path: the inline list is hidden and the read-only edit text
                    // acts as the tap target.
                    inlineChoiceListView.visibility = View.GONE
                    et.visibility = View.VISIBLE

                    // If a single-select sheet is still open when the layout is rebuilt, it is
                    // refreshed in place. Subform fields first re-register this new layout under
                    // their "CHOICE_FIELD_UI_OBJECT" key.
                    if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
                        if (bottomSheetDialogFragment is SingleSelectBottomSheetFragment) {
                            if (zcField.isSubformField) {
                                ZCBaseUtil.setUserObject(
                                    "CHOICE_FIELD_UI_OBJECT" + zcField.fieldName,
                                    this
                                )
                            }
                            val zcSingleSelectBottomSheetFragment =
                                bottomSheetDialogFragment as SingleSelectBottomSheetFragment
                            zcSingleSelectBottomSheetFragment.refreshChoices()
                        }
                    }


                    // Tapping hides the keyboard and clears a visible mandatory alert, then
                    // publishes recValue, the fragment, the field and, for subforms, this layout
                    // under fixed setUserObject keys. The sheet reads them from there. The objects
                    // are refreshed even when the visibility guard below returns early.
                    val onClickListener = OnClickListener {
                        requestFocus()
                        val choiceValues = recValue!!.choices
                        if (mActivity.currentFocus != null) {
                            val inputManager =
                                mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(
                                mActivity.currentFocus!!.windowToken,
                                0
                            )
                        }
                        if (mandatoryAlertView.visibility == View.VISIBLE) {
                            mandatoryAlertView.visibility = View.GONE
                            if (zcField.type != ZCFieldType.DROPDOWN) {
                                clearColorFiter(et)
                            }
                        }
                        ZCBaseUtil.setUserObject("choiceValue", recValue)
                        if (zcField.isSubformField) {
                            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this@ConnectionZCFieldLayout)
                        }
                        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
                        ZCBaseUtil.setUserObject("choiceValue", recValue)
                        ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                        if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
                            return@OnClickListener
                        }
                        // A fresh sheet is created on every opening tap, built from the fragment's
                        // application, connection and form. Its reference is kept so later taps
                        // and rebuilds can find it.
                        bottomSheetDialogFragment =
                            SingleSelectBottomSheetFragment(
                                fragment,
                                recValue,
                                formLayoutType,
                                fragment.zcApplication,
                                fragment.zcConnection,
                                fragment.zcConnectionForm
                            )
                        bottomSheetDialogFragment!!.show(
                            mActivity.supportFragmentManager,
                            bottomSheetDialogFragment!!.tag
                        )
                    }
                    // Both the surrounding container and the edit text open the sheet; in the
                    // side-by-side layouts the description row does too.
                    fieldValueContainerLayout.setOnClickListener(onClickListener)
                    et.setOnClickListener(onClickListener)

                    if (zcField.descriptiontype == 2) {
                        val toolTipViewLayout = v!!.findViewById<LinearLayout>(R.id.toolTipViewLayout)
                        val ToolTipTextView = toolTipViewLayout.findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
                        toolTipViewLayout.visibility = View.VISIBLE
                        if (formLayoutType == 3 || formLayoutType == 2) {
                            ToolTipTextView.setPaddingRelative(
                                (5 * scale + 0.5).toInt(),
                                0,
                                (5 * scale + 0.5).toInt(),
                                (5 * scale + 0.5).toInt()
                            )
                        }
                        ToolTipTextView.text = zcField.descriptionMessage
                        ToolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                        if (formLayoutType == 2 || formLayoutType == 3) {
                            toolTipViewLayout.setOnClickListener(onClickListener)
                        }
                    }
                }
                // The other-text watcher marks the form dirty on each change and stores the text
                // in afterTextChanged. Unlike the main text watcher it has no rebuild or rules
                // guard.
                allowOtherChoiceEdittext.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        fragment.setExitFormWithAlert(true)
                    }

                    override fun afterTextChanged(s: Editable) {
                        recValue!!.otherChoiceValue = s.toString()
                    }
                })

                // Restores the displayed value from an existing selection. For non-lookup,
                // non-external fields with the allow-other key, an inline radio shows the key's
                // value and opens the text box; otherwise the other text itself is shown in the
                // edit text and the box stays hidden.
                if (recValue!!.choiceValue != null && !zcField.isLookup && zcField.type != ZCFieldType.EXTERNAL_FIELD) {
                    if (recValue!!.choiceValue!!.key == ZCRecordValue.allowOtherChoiceKey) {
                        if (zcField.type === ZCFieldType.RADIO && recValue!!.choices.size <= inlineChoiceMaxCount) {
                            et.setText(recValue!!.choiceValue!!.getValue())
                            allowOtherChoiceEdittextContainer.visibility = View.VISIBLE
                            allowOtherChoiceEdittext.setText(recValue!!.otherChoiceValue)
                        } else {
                            et.setText(recValue!!.otherChoiceValue)
                            allowOtherChoiceEdittext.setText(recValue!!.otherChoiceValue)
                            allowOtherChoiceEdittextContainer.visibility = View.GONE
                        }
                    } else {

                        // A normal selection is shown only if its key is still among the choices,
                        // unless the field is a lookup or USERS field, which show the display
                        // value directly.
                        val key = recValue!!.choiceValue!!.key
                        val value = recValue!!.choiceValue!!.displayValue

                        if (zcField.isLookup || zcField.type === ZCFieldType.USERS) {
                            et.setText(value)
                        } else {

                            // For example, choices keyed "a" and "b" with a selected key "b" show
                            // that selection's display value; a selected key "c" finds no match,
                            // leaves the text empty and keeps the "-Select-" hint.
                            for (i in 0 until choices.size) {
                                if (choices[i]!=null) {
                                    if (choices[i].key == key) {
                                        et.setText(value)
                                        break
                                    }
                                }
                            }

                        }
                    }
                } else if (recValue!!.choiceValue != null) {
                    // Lookup and external fields show the stored display value directly. An empty
                    // value also removes the hint so the field appears blank instead of showing
                    // "-Select-".
                    et.setText(recValue!!.choiceValue!!.displayValue)
                    if (recValue!!.choiceValue!!.value.length == 0) {
                        et.hint = ""
                    }
                }
                addView(fieldLinearlayout)
            }
            // Multi-select checkboxes: selections are always edited in a
            // MultiSelectBottomSheetFragment, and the edit text shows them as a comma-joined
            // summary.
            ZCFieldType.CHECKBOXES -> {
                var valueString = ""
                val fieldDisplayNameView: ZCCustomTextView
                if (formLayoutType == 2 || formLayoutType == 3) {
                    v = inflater.inflate(R.layout.android_choice_field_layout_right_left, null)

                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)
                    setGravityForDisplayName(fieldDisplayNameView)
                } else {
                    v = inflater.inflate(R.layout.android_choice_field_layout_top_bottom, null)
                    fieldDisplayNameView = v!!.findViewById(R.id.fieldDispalyName)

                    fieldDisplayNameView.setTextColor(Color.parseColor("#" + fieldNameColor))
                    fieldDisplayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldNameSize.toFloat())
                }

                fieldLinearlayout = v!!.findViewById(R.id.linearlayoutForChoiceField)

                fieldDisplayNameView.text=Html.fromHtml(displayName)
                fieldDisplayNameView.gravity = gravity
                fieldDisplayNameView.setTextStyle(ZCCustomTextStyle.BOLD)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    measureAndSetFieldValueLayoutMinHeight(fieldDisplayNameView)
                }

                val et = v!!.findViewById<ZCCustomEditText>(R.id.fieldValueEditText)

                if (formLayoutType == 1) {
                    et.setTextColor(Color.parseColor("#" + fieldValueColor))
                    et.setTextSize(TypedValue.COMPLEX_UNIT_SP, fieldValueSize.toFloat())
                }
                et.setCursorVisible(false)
                et.setFocusable(false)
                et.setClickable(false)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    et.hint = "-" + mActivity.resources.getString(R.string.ui_label_select) + "-"
                } else {
                    et.hint = "-" + mActivity.resources.getString(R.string.ui_label_select) + "-"
                }

                val dropdownIconLayout = v!!.findViewById<LinearLayout>(R.id.dropdownIconLayout)

                val paddingRight = (15 * scale + 0.5).toInt()
                val paddingRightforET = et.paddingRight
                val paddingLeftforET = et.paddingLeft
                val paddingTopforET = et.paddingTop
                val paddingBottonforET = et.paddingBottom
                if (fieldType != ZCFieldType.CHECKBOXES && recValue!!.choices.size > 0) {
                    et.setPaddingRelative(
                        paddingLeftforET,
                        paddingTopforET,
                        paddingRightforET + paddingRight,
                        paddingBottonforET
                    )
                    dropdownIconLayout.visibility = View.VISIBLE
                } else {

                    // For checkboxes this else branch decides the padding: 5 or fewer choices just
                    // clear the text, while 6 or more widen the end padding and show the dropdown
                    // icon. The text is filled again from choiceValues below.
                    if (recValue!!.choices.size <= inlineChoiceMaxCount) {
                        et.setText("")
                    } else {
                        et.setPaddingRelative(
                            paddingLeftforET,
                            paddingTopforET,
                            paddingRightforET + paddingRight,
                            paddingBottonforET
                        )
                        dropdownIconLayout.visibility = View.VISIBLE
                    }

                }

                if (formLayoutType == 2 || formLayoutType == 3) {
                    // For example, an existing end padding of 20px at density 2.0 adds 8 * 2 + 0.5
                    // = 16.5, truncated to 16, giving 36px.
                    val paddingEnd = et.paddingRight + (8 * scale + 0.5f).toInt()//setting fieldExecutionLoader padding based on value edit text to  align while loading and not loading
                    val fieldExecutionLoader = v!!.findViewById<LinearLayout>(R.id.fieldExecutionLoader)
                    fieldExecutionLoader.setPaddingRelative(0, 0, paddingEnd, 0)
                }

                // Selected values are joined with ", ". For instance ["Red", "Blue", "Green"]
                // becomes "Red, Blue, Green"; a single value is shown as is; an empty list leaves
                // the text cleared above with the hint visible.
                val choiceValues = recValue!!.choiceValues
                if (choiceValues.size == 1) {
                    et.setText(choiceValues[0].displayValue)
                } else if (choiceValues.size > 1) {
                    for (i in choiceValues.indices) {
                        if (i == 0) {
                            valueString = choiceValues[i].displayValue
                        } else {
                            valueString = "$valueString, ${choiceValues[i].displayValue}"
                        }
                    }
                    et.setText(valueString)
                }

                val mandatoryAlertView = v!!.findViewById<LinearLayout>(R.id.mandatoryAlertView)
                val mandatoryAlertTextView = v!!.findViewById<ZCCustomTextView>(R.id.mandatoryAlertTextView)

                if (formLayoutType == 2 || formLayoutType == 3) {
                    mandatoryAlertTextView.setPaddingRelative(
                        (5 * scale + 0.5).toInt(),
                        0,
                        (5 * scale + 0.5).toInt(),
                        (5 * scale + 0.5).toInt()
                    )
                }

                val fieldValueContainerLayout =
                    v!!.findViewById<LinearLayout>(R.id.fieldValueContainerLayout)
                val inlineChoiceListView =
                    v!!.findViewById<ExpandableHeightListViewConditions>(R.id.inlineChoiceListView)
                val choiceListViewNoChoiceAvailableText =
                    v!!.findViewById<ZCCustomTextView>(R.id.no_choice_available_text)
                recValue!!.choices
                inlineChoiceListView.visibility = View.GONE
                et.visibility = View.VISIBLE

                // As with the dropdown, an open multi-select sheet is refreshed rather than
                // replaced when the layout is rebuilt.
                if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
                    if (bottomSheetDialogFragment is MultiSelectBottomSheetFragment) {
                        if (zcField.isSubformField) {
                            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                        }
                        val multiSelectBottomSheetFragment = bottomSheetDialogFragment as MultiSelectBottomSheetFragment
                        multiSelectBottomSheetFragment.refreshChoices()
                    }
                }


                // Mirrors the dropdown tap, but it always clears the background color filter and
                // also hands the fragment a new mutable list holding the current selections
                // through setTempChoices, before the sheet opens.
                val onClickListener = OnClickListener {
                    requestFocus()
                    if (mandatoryAlertView.visibility == View.VISIBLE) {
                        mandatoryAlertView.visibility = View.GONE
                        clearColorFiter(et)
                    }

                    ZCBaseUtil.setUserObject("choiceValue", recValue)
                    zcFormMethodInterface!!.setTempChoices(recValue!!.choiceValues.toMutableList())
                    if (zcField.isSubformField) {
                        ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                    }
                    ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                    ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
                    if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible) {
                        return@OnClickListener
                    }
                    bottomSheetDialogFragment =
                        MultiSelectBottomSheetFragment(
                            fragment,
                            recValue,
                            formLayoutType,
                            fragment.zcApplication,
                            fragment.zcConnection,
                            fragment.zcConnectionForm
                        )
                    bottomSheetDialogFragment!!.show(
                        mActivity.supportFragmentManager,
                        bottomSheetDialogFragment!!.tag
                    )
                }
                // The inline description is shown for type 2; in side-by-side layouts tapping it
                // opens the same sheet as tapping the field.
                if (zcField.descriptiontype == 2) {
                    val toolTipViewLayout = v!!.findViewById<LinearLayout>(R.id.toolTipViewLayout)
                    val ToolTipTextView = toolTipViewLayout.findViewById<ZCCustomTextView>(R.id.ToolTipTextView)
                    toolTipViewLayout.visibility = View.VISIBLE
                    if (formLayoutType == 3 || formLayoutType == 2) {
                        ToolTipTextView.setPaddingRelative(
                            (5 * scale + 0.5).toInt(),
                            0,
                            (5 * scale + 0.5).toInt(),
                            (5 * scale + 0.5).toInt()
                        )
                    }
                    ToolTipTextView.text = zcField.descriptionMessage
                    ToolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
                    if (formLayoutType == 2 || formLayoutType == 3) {
                        toolTipViewLayout.setOnClickListener(onClickListener)
                    }
                }

                fieldValueContainerLayout.setOnClickListener(onClickListener)
                et.setOnClickListener(onClickListener)
                addView(fieldLinearlayout)
            }

            else -> {
            }
        }
        // Visibility and enabled state are applied last, after fieldLinearlayout is attached,
        // because setFieldEnabled reaches it through getChildAt(0).
        setFieldVisiblity(zcField)
        if (zcField.isDisabled) {
            setFieldEnabled(false)
        } else {
            setFieldEnabled(true)
        }
    }

    /**
     * Appends a space and an asterisk wrapped in a font tag, so "Name" becomes "Name<font
     * color=#ea3030> *</font>". Any HTML already in the display name is also interpreted by the
     * Html.fromHtml call that renders it.
     */
    private fun addMandatorySymbolToDisplayName(displayName: String): String {
        val mandatorySymbol=" *"
        return "$displayName<font color=#ea3030>$mandatorySymbol</font>"
    }

    /**
     * Layout 2 aligns the label to the start and every other value to the end. It is called only
     * for layouts 2 and 3, and the label's layout params must be LinearLayout.LayoutParams or the
     * cast throws.
     */
    @SuppressLint("NewApi")
    private fun setGravityForDisplayName(fieldDisplayNameView: ZCCustomTextView) {
        val layoutParams =
            fieldDisplayNameView.layoutParams as LinearLayout.LayoutParams

        if (formLayoutType == 2) {
            layoutParams.gravity = Gravity.START
            fieldDisplayNameView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
        } else {
            layoutParams.gravity = Gravity.END
            fieldDisplayNameView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END)
        }
    }

    /**
     * Measures the label at up to 40% of the display width minus the 18dp margin. At 1080px and
     * density 3.0 the margin is 54px, giving (1080 - 54) * 0.4 = 410px. The row minimum is 48dp,
     * or 144px; a label measuring 200px raises fieldLayout's minimum height to 200px, while
     * shorter labels leave it alone.
     */
    private fun measureAndSetFieldValueLayoutMinHeight(fieldDisplayNameView: ZCCustomTextView) {
        fieldDisplayNameView.measure(
            View.MeasureSpec.makeMeasureSpec(
                ((defaultDisplay!!.width - (formCardRightLeftMargin * scale + 0.5f).toInt()) * 0.4).toInt(),
                MeasureSpec.AT_MOST
            ), View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        val measuredHeight = fieldDisplayNameView.measuredHeight
        val formFieldLayoutMinElementHeight = (48 * scale + 0.5f).toInt()
        val fieldLayout = v!!.findViewById<LinearLayout>(R.id.fieldLayout)
        if (measuredHeight > formFieldLayoutMinElementHeight) {
            fieldLayout.minimumHeight = measuredHeight
        }
    }

    /**
     * Installs focus, editor-action and long-click handling on the given edit text, whether the
     * main text input or the "other" choice box. The mandatory alert layout passed in is hidden
     * when the field gains focus.
     */
    private fun setFieldProperties(allowOtherChoiceEdittext: ZCCustomEditText, mandatoryAlertViewLayout: LinearLayout) {
        allowOtherChoiceEdittext.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->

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
            // Unless the change came from a back press, focus moving to anything other than a
            // ZCCustomEditText hides the fragment's extra view and the soft keyboard.
            // isBackButtonPressed is cleared afterwards, so it suppresses only this one focus
            // change.
            if (!fragment.isBackButtonPressed) {
                if (mActivity.currentFocus !is ZCCustomEditText) {
                    if (fragment.extraView != null) {
                        fragment.extraView!!.visibility = View.GONE
                    }
                    fragment.setIgnoreOnSoftKeyBoardHideFocusHandling(true)
                    val inputManager =
                        mActivity.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
            fragment.isBackButtonPressed = false
            // Losing focus outside a rebuild flags the record value as changed. The else branch
            // runs on focus gain or during a rebuild: it hides a visible mandatory alert and, for
            // non-dropdown fields, clears the background tint.
            if (!hasFocus && !fragment.isRebuildingUI) {
                recValue!!.setChoiceValueChange(true, false)
            } else {
                if (mandatoryAlertViewLayout.visibility == View.VISIBLE) {
                    mandatoryAlertViewLayout.visibility = View.GONE
                    if (zcField.type != ZCFieldType.DROPDOWN) {
                        clearColorFiter(allowOtherChoiceEdittext)
                    }
                }
                // Side-by-side layouts only reset isLongPress. Other layouts record the focused
                // field and its on-screen y with the fragment, but only while the matching
                // keyboard height is 0. Number and phone fields check the number-pad height; all
                // other fields check the general keyboard height.
                if (formLayoutType == 2 || formLayoutType == 3) {
                    isLongPress = false
                } else if (ZCFieldType.isNumberField(zcField.type) || ZCFieldType.PHONE_NUMBER == zcField.type) {
                    if (ZCFormUtil.getKeyboardHeightForNumberPad(mActivity) == 0) {
                        fragment.setFocusedField(zcField)
                        val fieldLocation = IntArray(2)
                        view.getLocationOnScreen(fieldLocation)
                        fragment.setfocusedFieldLocation(fieldLocation[1])
                    }
                } else if (ZCFormUtil.getKeyboardHeight(fragmentContext!!) == 0) {
                    fragment.setFocusedField(zcField)
                    val fieldLocation = IntArray(2)
                    view.getLocationOnScreen(fieldLocation)
                    fragment.setfocusedFieldLocation(fieldLocation[1])
                }
            }
        }
        // On Done, the dashboard bottom bar is restored when inside the dashboard activity, and
        // focus moves to this container, which triggers the focus-loss path above. Returning false
        // leaves the action to the default handling as well.
        allowOtherChoiceEdittext.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val uiProjectHelper = ZCBaseDelegate.getHelper(UIProjectHelper::class.java)
                if (uiProjectHelper.isApplicationDashBoardActivity(mActivity)) {
                    uiProjectHelper.makeBottomBarVisibileForApplicationDashBoard(mActivity)
                }
                requestFocus()
            }
            false
        })
        // Returning false keeps the platform's own long-press behavior while still recording the
        // press.
        allowOtherChoiceEdittext.setOnLongClickListener {
            isLongPress = true
            false
        }
    }


    /**
     * Builds a 16-size font-icon drawable for the "show" glyph in the dropdown arrow color, with
     * 8dp of end padding.
     */
    private fun getPasswordShowDrawable(): FontIconDrawable {
        val showIcon = mActivity.resources.getString(R.string.icon_password_show)
        val color = mActivity.resources.getColor(R.color.form_dropdown_arrow_color)
        val showDrawable = FontIconDrawable(mActivity, showIcon, 16, color)
        showDrawable.setPadding(0, 0, ZCBaseUtil.dp2px(8, mActivity), 0)

        return showDrawable
    }

    /**
     * Same as the show drawable, using the "hide" glyph.
     */
    private fun getPasswordHideDrawable(): FontIconDrawable {
        val hideIcon = mActivity.resources.getString(R.string.icon_password_hide)
        val color = mActivity.resources.getColor(R.color.form_dropdown_arrow_color)
        val hideDrawable = FontIconDrawable(mActivity, hideIcon, 16, color)
        hideDrawable.setPadding(0, 0, ZCBaseUtil.dp2px(8, mActivity), 0)

        return hideDrawable
    }


    /**
     * Replaces the edit text's filters. Currency fields get a filter from max length, decimal
     * length and number format; other number fields get a digits-and-decimals filter; everything
     * else gets the plain length limit from setMaxChar.
     */
    fun setMaxCharInputFilter(et: ZCCustomEditText) {
        if (ZCFieldType.isNumberField(zcField.type)) {
            if (ZCFieldType.CURRENCY == zcField.type) {
                et.filters = arrayOf<InputFilter>(
                    CurrencyDigitsInputFilter(
                        zcField.maxChar, zcField.maxDecimalCharLength,
                        zcField.numberFormat
                    )
                )
            } else {
                et.filters = arrayOf<InputFilter>(
                    DecimalDigitsInputFilter(
                        zcField.maxChar, zcField.maxDecimalCharLength
                    )
                )
            }

        } else {
            et.filters = setMaxChar(zcField.maxChar)

        }
    }

    /**
     * Multi-line and rich-text fields get no filter and therefore no length cap. Any other type
     * gets a LengthFilter, so a maxChar of 255 truncates input at 255 characters, and a maxChar of
     * 0 blocks all typing.
     */
    private fun setMaxChar(count: Int): Array<InputFilter> {
        if (zcField.type == ZCFieldType.MULTI_LINE || zcField.type == ZCFieldType.RICH_TEXT) {
            return arrayOf()
        }
        return arrayOf(InputFilter.LengthFilter(count))
    }

    /**
     * Only layout 1 is affected: any color filter on the edit text's background drawable is
     * cleared and the drawable is set back on the view.
     */
    fun clearColorFiter(et: ZCCustomEditText) {
        if (formLayoutType == 1) {
            val bgDrawable = et.background
            bgDrawable.clearColorFilter()
            et.setBackgroundDrawable(bgDrawable)
        }
    }

    /**
     * Builds a new PopupWindow on every call and stores it in the shared companion field,
     * replacing the previous reference. It chooses an up arrow with the popup below the anchor, or
     * a down arrow with the popup above, then offsets horizontally by layout type, API level and
     * isMultilink. Layouts other than 2 and 3 read fieldLinearlayout!!, so constructLayout must
     * have run.
     */
    fun constructToolTipPopupWindow(editTextView: View, isMultilink: Boolean) {
        var pixeltoMoveToPosition = 0
        toolTipPopUpWindow = PopupWindow(context)
        val fieldLocation = IntArray(2)
        editTextView.getLocationOnScreen(fieldLocation)
        val activity = context as Activity
        val toolTipLayoutInflater = activity.layoutInflater
        val viewParentLayout = toolTipLayoutInflater.inflate(R.layout.tooltip_message_with_arrowup_popup, null)
        val ToolTipTextView = viewParentLayout.findViewById<ZCCustomTextView>(R.id.toolTip_Text_message)
        ToolTipTextView.text = zcField.descriptionMessage
        ToolTipTextView.setTextColor(Color.WHITE)
        toolTipPopUpWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ToolTipTextView.background = resources.getDrawable(R.drawable.tooltip_popup)
        val ToolTipArrowUpView = viewParentLayout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Up)
        ToolTipArrowUpView.setFillColorArrow(Color.parseColor("#616161"))
        ToolTipArrowUpView.setStrokeWidth(0.0)
        ToolTipArrowUpView.setDisableArrowShadowLayer(true)

        val ToolTipArrowDownView = viewParentLayout.findViewById<CustomTooltipArrowView>(R.id.TooltipArrow_Down)
        ToolTipArrowDownView.setFillColorArrow(Color.parseColor("#616161"))
        ToolTipArrowDownView.setStrokeWidth(0.0)
        ToolTipArrowDownView.setDisableArrowShadowLayer(true)
        toolTipPopUpWindow!!.contentView = viewParentLayout
        toolTipPopUpWindow!!.isOutsideTouchable = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ToolTipTextView.elevation = 3 * scale
        }
        // Measuring with UNSPECIFIED gives the popup's natural size before it is shown. Its
        // measured height drives the absolute coordinates, and its measured width drives the
        // centring.
        viewParentLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        editTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val tooltipMessageHeight = viewParentLayout.measuredHeight
        // For a field at screen y 900 with a 120px popup, the top coordinate is 780 and the bottom
        // coordinate is 1020.
        val fieldTopScreenCoordinate = fieldLocation[1] - tooltipMessageHeight
        val fieldBottomScreenCoordinate = fieldLocation[1] + tooltipMessageHeight

        // If the field's screen y is at most the keyboard height reported by ZCFormUtil, the popup
        // opens below the field with an up arrow; otherwise the else branch places it above with a
        // down arrow.
        if (fieldLocation[1] <= ZCFormUtil.getKeyboardHeight(mActivity)) {
            ToolTipArrowUpView.visibility = View.VISIBLE
            ToolTipArrowDownView.visibility = View.GONE
            if (formLayoutType == 2 || formLayoutType == 3) {
                // Above API 19 the popup is anchored with showAsDropDown offsets. On API 19 and
                // below, the else branch uses showAtLocation with absolute screen coordinates and
                // explicit WRAP_CONTENT sizing.
                if (Build.VERSION.SDK_INT > 19) {
                    if (isMultilink) {
                        // Layout 2 pins the arrow 10dp from the left and shifts the popup 10dp
                        // right. Layout 3 pins it 20dp from the right and shifts the popup left by
                        // its own measured width, so it ends near the anchor's start.
                        if (formLayoutType == 2) {
                            (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP or Gravity.LEFT
                            (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (10 * scale).toInt(),
                                editTextView.scrollY,
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else {
                            (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP or Gravity.RIGHT
                            (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).rightMargin = (20 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                -viewParentLayout.measuredWidth,
                                editTextView.scrollY,
                                Gravity.TOP or Gravity.RIGHT
                            )
                        }
                    } else {
                        // Without isMultilink, the popup is shifted past the 40% label column plus
                        // 10dp. At 1080px width and density 3.0 that is 432 + 30 = 462px.
                        val screenWidthWhereFormFieldsAreDisplayed = (resources.displayMetrics.widthPixels * 0.4).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            screenWidthWhereFormFieldsAreDisplayed + (10 * scale + 0.5f).toInt(),
                            editTextView.scrollY,
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    toolTipPopUpWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    toolTipPopUpWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    ToolTipTextView.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    // Here the absolute y is the field top minus the popup height plus 85dp.
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.TOP or Gravity.LEFT,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        fieldTopScreenCoordinate + (85 * scale).toInt()
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    if (isMultilink) {
                        (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.TOP or Gravity.LEFT
                        (ToolTipArrowUpView.layoutParams as FrameLayout.LayoutParams).leftMargin = (10 * scale).toInt()
                        // For top/bottom layouts with isMultilink, the arrow sits 10dp from the
                        // left and the popup is offset 20dp from the anchor's start.
                        pixeltoMoveToPosition = (20 * scale).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            pixeltoMoveToPosition,
                            editTextView.scrollY,
                            Gravity.TOP or Gravity.LEFT
                        )
                    } else {
                        // Otherwise the popup is centred on the field container and nudged 10dp
                        // left. With a 1000px container, a 400px popup and density 3.0 the offset
                        // is 500 - 200 - 30 = 270px.
                        pixeltoMoveToPosition =
                            fieldLinearlayout!!.width / 2 - viewParentLayout.measuredWidth / 2
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            pixeltoMoveToPosition - (10 * scale).toInt(),
                            editTextView.scrollY,
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    toolTipPopUpWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    toolTipPopUpWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    ToolTipTextView.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    // The centred x gets an extra 4dp, and y is the field bottom coordinate plus
                    // 10dp.
                    pixeltoMoveToPosition =
                        fieldLinearlayout!!.width / 2 - viewParentLayout.measuredWidth / 2
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.NO_GRAVITY,
                        pixeltoMoveToPosition + (4 * scale).toInt(),
                        fieldBottomScreenCoordinate + (10 * scale).toInt()
                    )
                }
            }
        } else {
            // Above the field: the negative y offset lifts the popup past the anchor's height, the
            // popup's height and a further 45dp so the down arrow points at the field.
            ToolTipArrowUpView.visibility = View.GONE
            ToolTipArrowDownView.visibility = View.VISIBLE
            if (formLayoutType == 2 || formLayoutType == 3) {
                if (Build.VERSION.SDK_INT > 19) {
                    if (isMultilink) {
                        if (formLayoutType == 2) {
                            (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM or Gravity.LEFT
                            (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).leftMargin = (10 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                (10 * scale).toInt(),
                                editTextView.scrollY - editTextView.height - viewParentLayout.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.LEFT
                            )
                        } else {
                            (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM or Gravity.RIGHT
                            (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).rightMargin = (20 * scale).toInt()
                            toolTipPopUpWindow!!.showAsDropDown(
                                editTextView,
                                -viewParentLayout.measuredWidth,
                                editTextView.scrollY - editTextView.height - viewParentLayout.height - (45 * scale).toInt(),
                                Gravity.TOP or Gravity.RIGHT
                            )
                        }
                    } else {
                        // Same 40% label-column shift as the below-field case, combined with the
                        // upward offset.
                        val screenWidthWhereFormFieldsAreDisplayed = (resources.displayMetrics.widthPixels * 0.4).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            screenWidthWhereFormFieldsAreDisplayed + (10 * scale + 0.5f).toInt(),
                            editTextView.scrollY - editTextView.height - viewParentLayout.height - (45 * scale).toInt(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    toolTipPopUpWindow!!.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    toolTipPopUpWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    ToolTipTextView.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    // On older APIs the popup is drawn at the field's top coordinate, which
                    // already subtracts the popup height.
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.TOP or Gravity.LEFT,
                        (resources.displayMetrics.widthPixels * 0.4).toInt() + (10 * scale + 0.5f).toInt(),
                        fieldTopScreenCoordinate
                    )
                }
            } else {
                if (Build.VERSION.SDK_INT > 19) {
                    if (isMultilink) {
                        (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM or Gravity.LEFT
                        (ToolTipArrowDownView.layoutParams as FrameLayout.LayoutParams).leftMargin = (10 * scale).toInt()
                        // Top/bottom layouts with isMultilink lift the popup by the anchor's
                        // measured height plus the popup's measured height.
                        pixeltoMoveToPosition = (20 * scale).toInt()
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            pixeltoMoveToPosition,
                            editTextView.scrollY - editTextView.measuredHeight - tooltipMessageHeight,
                            Gravity.TOP or Gravity.LEFT
                        )
                    } else if (zcField.type == ZCFieldType.NAME || zcField.type == ZCFieldType.ADDRESS || zcField.type == ZCFieldType.URL) {
                        pixeltoMoveToPosition =
                            fieldLinearlayout!!.width / 2 - viewParentLayout.measuredWidth / 2
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            pixeltoMoveToPosition - (10 * scale).toInt(),
                            editTextView.scrollY - editTextView.measuredHeight - viewParentLayout.height - (45 * scale).toInt(),
                            Gravity.TOP or Gravity.LEFT
                        )
                    } else {
                        pixeltoMoveToPosition =
                            fieldLinearlayout!!.width / 2 - viewParentLayout.measuredWidth / 2
                        toolTipPopUpWindow!!.showAsDropDown(
                            editTextView,
                            pixeltoMoveToPosition - (10 * scale).toInt(),
                            editTextView.scrollY - editTextView.measuredHeight - tooltipMessageHeight,
                            Gravity.TOP or Gravity.LEFT
                        )
                    }
                } else {
                    // Older APIs fix the popup width to its measured width and move the centred x
                    // 16dp further right.
                    toolTipPopUpWindow!!.width = viewParentLayout.measuredWidth
                    toolTipPopUpWindow!!.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    ToolTipTextView.setPaddingRelative(
                        (10 * scale).toInt(),
                        (5 * scale).toInt(),
                        (10 * scale).toInt(),
                        (5 * scale).toInt()
                    )
                    pixeltoMoveToPosition =
                        fieldLinearlayout!!.width / 2 - viewParentLayout.measuredWidth / 2 + (16 * scale + 0.5f).toInt()
                    toolTipPopUpWindow!!.showAtLocation(
                        editTextView,
                        Gravity.TOP or Gravity.LEFT,
                        pixeltoMoveToPosition,
                        fieldTopScreenCoordinate
                    )
                }
            }
        }
    }


    /**
     * Hidden fields become GONE, so they take no space in the form; any other field is made
     * visible again.
     */
    fun setFieldVisiblity(fe: ZCField) {
        if (fe.isHidden) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }
    }

    /**
     * true enables and false disables. Disabling fades the field with a zero-length AlphaAnimation
     * that holds alpha 0.3 through fillAfter, and clearAnimation restores it. Only the text types
     * and choice types are handled; for any other type the call does nothing.
     */
    @SuppressLint("NewApi")
    fun setFieldEnabled(isdisable: Boolean) {
        val childAtIndex: LinearLayout
        val type = zcField.type
        val animation = AlphaAnimation(1f, 0.3f)
        animation.duration = 0
        animation.fillAfter = true
        val recordValue = zcField.recordValue
        if (type === ZCFieldType.SINGLE_LINE ||
            type === ZCFieldType.NUMBER ||
            type === ZCFieldType.PASSWORD
        ) {
            // Child 0 is the fieldLinearlayout added in constructLayout, and it must be a
            // LinearLayout or the cast throws.
            childAtIndex = getChildAt(0) as LinearLayout
            val fieldValueEditText: ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText)
            val fieldDisplayNameView: ZCCustomTextView = v!!.findViewById(R.id.fieldDispalyName)
            val toolTipView: LinearLayout = v!!.findViewById(R.id.ToolTipView)
            val fieldLayout = findViewById<LinearLayout>(R.id.fieldLayout)
            if (!isdisable) {
                fieldDisplayNameView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                fieldLayout.startAnimation(animation)
            } else {
                fieldDisplayNameView.setTextColor(Color.parseColor("#" + fieldNameColor))
                fieldLayout.clearAnimation()
            }

            childAtIndex.isEnabled = isdisable
            fieldValueEditText.isEnabled = isdisable
            if (type !== ZCFieldType.SUB_FORM) {
                val scanInputButtonContainer: LinearLayout = v!!.findViewById(R.id.scanInputButton)
                scanInputButtonContainer.isEnabled = isdisable
            }

        } else if (ZCFieldType.isChoiceField(type)) {
            childAtIndex = getChildAt(0) as LinearLayout
            val fieldValueEditText: ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText)
            val fieldDisplayNameView: ZCCustomTextView = v!!.findViewById(R.id.fieldDispalyName)

            val fieldLayout = findViewById<LinearLayout>(R.id.fieldLayout)
            val allowOtherChoiceEdittext: ZCCustomEditText = v!!.findViewById(R.id.allowOtherChoiceEdittext)

            // Picks which description container to fade: non-lookup checkbox or radio fields with
            // at most 10 choices use the inline tooltip layout, and all others use the
            // bottom-sheet one.
            var toolTipView: LinearLayout = v!!.findViewById(R.id.toolTipViewLayout)
            if (!zcField.isLookup) {
                if (type === ZCFieldType.CHECKBOXES || type === ZCFieldType.RADIO) {
                    if (recordValue!!.choices.size <= 10) {
                        toolTipView = v!!.findViewById(R.id.inlineChoiceToolTipViewLayout)
                    }
                }
            }
            if (!isdisable) {
                fieldDisplayNameView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                toolTipView.startAnimation(animation)
                fieldLayout.startAnimation(animation)
            } else {
                fieldDisplayNameView.setTextColor(Color.parseColor("#" + fieldNameColor))
                fieldLayout.clearAnimation()
                toolTipView.clearAnimation()
            }

            // Enables or disables every interactive part of a choice field together: the add-entry
            // button, the value container, the read-only edit text and the "other" text box.
            val lookUpFieldLayout = v!!.findViewById<LinearLayout>(R.id.lookUpAddNewEntryButton)
            val fieldValueEditorLayout = v!!.findViewById<LinearLayout>(R.id.fieldValueContainerLayout)
            lookUpFieldLayout.isEnabled = isdisable
            childAtIndex.isEnabled = isdisable
            fieldValueEditorLayout.isEnabled = isdisable
            fieldValueEditText.isEnabled = isdisable
            allowOtherChoiceEdittext.isEnabled = isdisable
        }
    }

    fun setLongPress(value: Boolean) {
        // Intentionally does nothing.
    }

    companion object {
        /**
         * One popup reference is shared by every field layout. Each constructToolTipPopupWindow
         * call replaces it, so dismiss and isShowing checks always act on the most recently built
         * popup, whichever field created it.
         */
        private var toolTipPopUpWindow: PopupWindow? = null

        /**
         * Creates the layout and builds it straight away, then tags it with the field name. Every
         * non-section field receives the same view id, field_parent, so that id alone does not
         * identify a single field.
         */
        fun getInstance(
            fragment: ConnectionFormFragment,
            zcField: ZCField,
            formLayoutType: Int
        ):ConnectionZCFieldLayout {
            val fieldLayout = ConnectionZCFieldLayout(
                fragment, zcField, formLayoutType
            )
            fieldLayout.constructLayout()
            fieldLayout.tag = zcField.fieldName
            if (zcField.type !== ZCFieldType.SECTION) {
                fieldLayout.setId(R.id.field_parent)
            }
            return fieldLayout
        }

        /**
         * Swaps a field view in place: the replacement goes in at the removed view's index, so the
         * field order is kept. The parent must be a ViewGroup, and the replacement must not
         * already have a parent, or addView throws.
         */
        fun removeAndReplaceFieldLayout(layoutToRemove: View, layoutToReplace: View) {
            val parent = layoutToRemove.parent as ViewGroup
            val index = parent.indexOfChild(layoutToRemove)
            parent.removeViewAt(index)
            parent.addView(layoutToReplace, index)
        }
    }
}
