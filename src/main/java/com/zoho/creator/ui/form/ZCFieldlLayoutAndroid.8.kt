package com.zoho.creator.ui.form

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.DialogActivity
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView

class ZCFieldlLayoutAndroid(
    context: Context,
    private val fragment: FormFragment,
    private val zcField: ZCField,
    private val formLayoutType: Int,
    private val inlineChoiceMaxCount: Int
) : LinearLayout(context) {

    var mActivity: AppCompatActivity? = null
        private set

    private var bottomSheetDialogFragment: BottomSheetDialogFragment? = null
    private var recValue: ZCRecordValue? = null
    private var v: View? = null

    private val bottomSheetTag = "CHOICE_BOTTOM_SHEET"

    private var scale = 0f

    companion object {
        private var toolTipPopUpWindow: PopupWindow? = null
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
        adapter.toggleChecked(position)
        val checkedItem: ZCChoice? = adapter.checkedItem
        val showToolTip: Boolean
        if (checkedItem != null) {
            if (checkedItem.key == ZCRecordValue.allowOtherChoiceKey) {
                // The "other" box is cleared on each new pick of "other". The field shows the
                // choice's value rather than its displayValue until text is typed.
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
                // Picking a normal choice drops any earlier "other" text so a stale value is not
                // submitted with it.
                recValue!!.otherChoiceValue = null
                fieldValueEditText.setText(checkedItem.displayValue)
                showToolTip = true
            }
        } else {
            allowOtherChoiceEdittext.visibility = View.GONE
            fieldValueEditText.setText("")
            recValue!!.choiceValue = null
            recValue!!.otherChoiceValue = null
            showToolTip = true
        }
        // Saving the previous choice only outside rule execution keeps rule-driven changes from
        // overwriting the value the user last picked.
        if (!fragment.isRulesRunning && ZCFieldType.isSingleChoiceField(zcField.type)) {
            zcField.previousRecordValue!!.choiceValue = zcField.recordValue!!.choiceValue
        }
        // isRulesRunning guards against re-entry: executeFieldActions and reBuildUI can change
        // fields and trigger this handler again, which would recurse without the flag. The flag is
        // cleared only after the rebuild finishes.
        if (zcField.isFieldActionsExists && zcField.isConditionField && !fragment.isRulesRunning) {
            fragment.isRulesRunning = true
            zcField.executeFieldActions()
            fragment.reBuildUI()
            fragment.isRulesRunning = false
        }
        // descriptiontype 1 is the pop-up tooltip; it is skipped when the "other" choice was
        // picked so it does not cover the text box that is being focused for typing.
        if (zcField.descriptiontype == 1 && showToolTip) {
            if (toolTipPopUpWindow == null || !toolTipPopUpWindow!!.isShowing) {
                constructToolTipPopupWindow(fieldDisplayNameTextView, true)
                // The pop-up tooltip closes itself after 3000 ms. The null or not-showing check
                // keeps repeated taps from opening overlapping pop-ups.
                Handler().postDelayed({ toolTipPopUpWindow!!.dismiss() }, 3000)
            }
        }
        // The "other" choice does not notify user input here; the value is incomplete until text
        // is typed into the "other" box.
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
        // Choice screens and bottom sheets read recValue, the fragment and the field through these
        // shared user objects, so these must be set before any of them is started or shown.
        ZCBaseUtil.setUserObject("choiceValue", recValue)
        if (zcField.isSubformField) {
            // Subform fields register this layout under a key that includes the field name, so
            // several rows of the same subform do not share one entry.
            ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
        }
        ZCBaseUtil.setUserObject("FORM_FRAGMENT_OBJ", fragment)
        if (fieldType == ZCFieldType.EXTERNAL_FIELD) {
            if (zcField.externalFieldType == "ZOHOCRM") {
                if (zcField.moduleType.equals("users", ignoreCase = true)) {
                    val singleselectLayoutIntent = Intent(context, SingleSelectChoiceActivity::class.java)
                    singleselectLayoutIntent.putExtra("ISCRM", true)
                    singleselectLayoutIntent.putExtra("ISUSERS", true)
                    ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                    singleselectLayoutIntent.putExtra("formLayout", ZCTheme.getLayoutType())
                    singleselectLayoutIntent.putExtra("TOOLTIP_TYPE", zcField.descriptiontype)
                    singleselectLayoutIntent.putExtra("TOOLTIP_MESSAGE", zcField.descriptionMessage)
                    // Request code 17 is the CRM users picker, 16 the dialog for an existing CRM
                    // value, and 9 the CRM picker with no value yet; the fragment's result
                    // handling tells them apart by these codes.
                    fragment.startActivityForResult(singleselectLayoutIntent, 17)
                } else {
                    if (recValue!!.choiceValue != null) {
                        val dialogActivityLayoutIntent = Intent(context, DialogActivity::class.java)
                        fragment.startActivityForResult(dialogActivityLayoutIntent, 16)
                        // Passing 0, 0 turns off the transition animation so the dialog appears
                        // without a slide.
                        mActivity!!.overridePendingTransition(0, 0)
                    } else {
                        val singleselectLayoutIntent = Intent(context, SingleSelectChoiceActivity::class.java)
                        singleselectLayoutIntent.putExtra("ISCRM", true)
                        singleselectLayoutIntent.putExtra("formLayout", ZCTheme.getLayoutType())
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
            // If a sheet from an earlier click is still visible, the click is ignored so a second
            // sheet is not stacked under the same tag.
            if (bottomSheetDialogFragment != null && bottomSheetDialogFragment!!.isVisible()) {
                return
            }
            val singleSelectBottomSheet = SingleSelectBottomSheetFragment(fragment, recValue, formLayoutType)
            bottomSheetDialogFragment = singleSelectBottomSheet
            singleSelectBottomSheet.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
    }

    /**
     * Shows checkboxes inline when there are at most inlineChoiceMaxCount choices and the field is
     * not a lookup. Otherwise it shows a text field that opens a picker. With zero choices inline,
     * only the "no choice" text is shown.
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
                // On a rebuild the existing adapter is refilled instead of replaced, so the item
                // click listener is set only once.
                if (inlineChoiceListView.getAdapter() != null) {
                    noChoiceAvailable.visibility = View.GONE
                    inlineChoiceListView.visibility = View.VISIBLE
                    fieldValueEditText.visibility = View.GONE
                    val adapter: MultiChoiceAdapter = inlineChoiceListView.getAdapter() as MultiChoiceAdapter
                    adapter.setZCChoicesAndSelChoice(choiceVallueList, selValues)
                    adapter.notifyDataSetChanged()
                } else {
                    noChoiceAvailable.visibility = View.GONE
                    inlineChoiceListView.visibility = View.VISIBLE
                    fieldValueEditText.visibility = View.GONE
                    inlineChoiceListView.setExpanded(true)
                    inlineChoiceListView.setAdapter(MultiChoiceAdapter.getInstance(null, mActivity, recValue!!.choices, recValue!!.choiceValues, fieldType, true, formLayoutType))
                    inlineChoiceListView.setOnItemClickListener(AdapterView.OnItemClickListener { parent, _, position, _ ->
                        fragment.exitFormWithAlert = true
                        requestFocus()
                        if (mActivity!!.currentFocus != null) {
                            val inputManager = mActivity!!.application.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            inputManager.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
                        }
                        if (parent.getAdapter() is MultiChoiceAdapter) {
                            val adapter: MultiChoiceAdapter = inlineChoiceListView.getAdapter() as MultiChoiceAdapter
                            // A tap on a list with inactive choices marks the field as not
                            // selected and leaves the selection unchanged.
                            if (adapter.isDataSetHasInDeactiveChoices(position)) {
                                setValueSelected(false)
                                zcField.setValueSelected(false)
                                return@OnItemClickListener
                            }
                            setValueSelected(true)
                            zcField.setValueSelected(true)
                            adapter.toggleChecked(position)
                            val selChoiceValues: MutableList<ZCChoice>? = adapter.getSelectedItems()
                            if (selChoiceValues == null || selChoiceValues.size == 0) {
                                // An empty selection is stored as null, not as an empty list.
                                recValue!!.setChoiceValues(null)
                            } else {
                                recValue!!.setChoiceValues(selChoiceValues)
                            }
                            // During rule execution the change handler is skipped to avoid running
                            // rules again from inside a rule.
                            if (!fragment.isRulesRunning) {
                                multiChoiceValueChanged()
                            }
                            if (zcField.descriptiontype == 1) {
                                if (toolTipPopUpWindow == null || !toolTipPopUpWindow!!.isShowing()) {
                                    constructToolTipPopupWindow(fieldDisplayName, true)
                                    Handler().postDelayed(Runnable { toolTipPopUpWindow!!.dismiss() }, 3000)
                                }
                            }
                            fragment.checkAndCallOnUserInput(zcField, false)
                        }
                    })
                }
            }
            if (zcField.descriptiontype == 2) {
                defaultToolTipViewLayout.visibility = View.GONE
                inlineToolTipLayout.visibility = View.VISIBLE
                val inlineToolTipMessageView: ZCCustomTextView = inlineToolTipLayout.findViewById(R.id.ToolTipTextView)
                if (formLayoutType == 3 || formLayoutType == 2) {
                    // 5 dp is turned to pixels with rounding; for example, at scale 2.0 this gives
                    // (5*2.0+0.5).toInt() = 10 px. scale stays 0 unless it is set elsewhere, and
                    // then the padding is 0.
                    inlineToolTipMessageView.setPaddingRelative((5 * scale + 0.5).toInt(), 0, (5 * scale + 0.5).toInt(), (5 * scale + 0.5).toInt())
                }
                inlineToolTipMessageView.setText(zcField.descriptionMessage)
                inlineToolTipMessageView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
            }
        } else {
            noChoiceAvailable.visibility = View.GONE
            inlineChoiceListView.visibility = View.GONE
            fieldValueEditText.visibility = View.VISIBLE
            // A multi-select sheet that is already open gets its choices refreshed in place when
            // the list is rebuilt, for example after rules run.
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
                if (zcField.type === ZCFieldType.EXTERNAL_FIELD) {
                    if (zcField.externalFieldType == "ZOHOCRM") {
                        if (zcField.moduleType.equals("users", ignoreCase = true)) {
                            val singleselectLayoutIntent: Intent = Intent(context, SingleSelectChoiceActivity::class.java)
                            singleselectLayoutIntent.putExtra("ISCRM", true)
                            singleselectLayoutIntent.putExtra("ISUSERS", true)
                            ZCBaseUtil.setUserObject("LOOKUP_FIELD", zcField)
                            singleselectLayoutIntent.putExtra("formLayout", ZCTheme.getLayoutType())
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
                                singleselectLayoutIntent.putExtra("formLayout", ZCTheme.getLayoutType())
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
                // In layout types 2 and 3, tapping the tooltip also opens the picker, just like
                // tapping the field.
                if (formLayoutType == 2 || formLayoutType == 3) {
                    defaultToolTipViewLayout.setOnClickListener(onClickListener)
                }
            }
        }
    }
}
