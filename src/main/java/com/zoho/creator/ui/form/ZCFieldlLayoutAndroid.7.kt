package com.zoho.creator.ui.form

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ar.ARUtil

class ZCFieldlLayoutAndroid(
    context: Context,
    val fragment: FormFragment,
    val zcField: ZCField,
    private val formLayoutType: Int,
    private val bottomSheetTag: String,
    private val inlineChoiceMaxCount: Int,
) : LinearLayout(context) {

    private var recValue: ZCRecordValue? = null

    private var v: View? = null

    private var scale: Float = context.resources.displayMetrics.density

    private var bottomSheetDialogFragment: BottomSheetDialogFragment? = null

    var mActivity: AppCompatActivity? = null


    fun buildARBottomSheet() {
        val fieldValueEditText: ZCCustomEditText = v!!.findViewById(R.id.fieldValueEditText)
        val fieldValueBeforeSelect = v!!.findViewById<View>(R.id.fieldValueBeforeSelect)

        val mandatoryAlertView: LinearLayout = v!!.findViewById(R.id.mandatoryAlertView)
        val toolTipViewLayout: LinearLayout = v!!.findViewById(R.id.toolTipViewLayout)

        // The same listener is attached to every tappable part of the field, so all of them behave
        // the same way when tapped.
        val onClickListener = View.OnClickListener {
            // Hide the soft keyboard before opening the bottom sheet
            requestFocus()
            if (mActivity!!.currentFocus != null) {
                val m = mActivity!!.application
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                m.hideSoftInputFromWindow(mActivity!!.currentFocus!!.windowToken, 0)
            }
            // Opening the picker counts as handling the field, so a mandatory alert that is
            // showing is dismissed; the tint is cleared for every type except dropdowns.
            if (mandatoryAlertView.visibility == VISIBLE) {
                mandatoryAlertView.visibility = GONE
                if (zcField.type !== ZCFieldType.DROPDOWN) {
                    clearColorFiter(fieldValueEditText)
                }
            }
            if (zcField.isSubformField) {
                ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
            }
            // A sheet that is already visible is left alone, so repeated taps never stack a second
            // sheet under the same tag.
            if (bottomSheetDialogFragment?.isVisible == true) {
                return@OnClickListener
            }
            // recValue must be set before the first tap, since the sheet is built from it.
            bottomSheetDialogFragment = ARModelBottomSheetFragment(fragment, recValue!!, ARBottomSheetClickListener(this@ZCFieldlLayoutAndroid))
            bottomSheetDialogFragment!!.show(mActivity!!.supportFragmentManager, bottomSheetTag)
        }
        fieldValueBeforeSelect.setOnClickListener(onClickListener)
        fieldValueEditText.setOnClickListener(onClickListener)

        if (zcField.descriptiontype == 2) {

            toolTipViewLayout.visibility = VISIBLE
            val toolTipTextView = toolTipViewLayout.findViewById<ZCCustomTextView>(R.id.ToolTipTextView)

            if (formLayoutType == 3 || formLayoutType == 2) {
                // The padding is 5dp converted to pixels and rounded; with density 2.0 that gives
                // (10 + 0.5).toInt() = 10 px.
                toolTipTextView.setPaddingRelative((5f * scale + 0.5).toInt(), 0, (5f * scale + 0.5).toInt(), (5f * scale + 0.5).toInt())
            }

            toolTipTextView.text = zcField.descriptionMessage
            toolTipTextView.setTextColor(resources.getColor(R.color.form_tooltip_message_color))
            // In layout types 2 and 3 a tap on the tooltip also opens the picker.
            if(formLayoutType == 2 || formLayoutType == 3) {
                toolTipViewLayout.setOnClickListener(onClickListener)
            }

        }
    }

    fun setValueToARField(recordValue: ZCRecordValue) {
        val model = recordValue.selectedARModel

        // A selected model shows the after-select view with its name, thumbnail and annotation
        // marker; with no model the after-select view is cleared and the before-select placeholder
        // is shown again.
        if (model != null) {
            v?.let { rootView ->
                val fieldValueBeforeSelect = rootView.findViewById<View>(R.id.fieldValueBeforeSelect)
                val fieldValueAfterSelect = rootView.findViewById<View>(R.id.fieldValueAfterSelect)
                fieldValueBeforeSelect.visibility = GONE
                fieldValueAfterSelect.visibility = VISIBLE
                rootView.findViewById<ZCCustomTextView>(R.id.modelNameTextView).text = model.name
                val thumbnailImageView = rootView.findViewById<ImageView>(R.id.ar_model_thumbnail_imageview)
                val urlPair = ZOHOCreatorFormUtil.arAssetFileDownloadURL(zcField, model.thumbnailFileKey)
                val glideUrl = ZCBaseUtilKt.getGlideUrl(urlPair)

                // The thumbnail is loaded only when a URL could be built; otherwise the image view
                // keeps whatever it showed before.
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

                // A tap first checks whether the device supports AR; the callback decides what
                // happens next.
                val clickListener : OnClickListener = OnClickListener {
                    ARUtil.isDeviceSupportAR(mActivity!!, ARDeviceSupportCallback(this, recordValue, fieldValueAfterSelect, model))
                }

                fieldValueAfterSelect.setOnClickListener(clickListener)

                // Field actions and the rebuild run only when the field has actions and is a
                // condition field; checkAndCallOnUserInput always runs afterwards.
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

    fun arFieldRulesAndOnUserInput(field: ZCField){
        if (field.isFieldActionsExists() && field.isConditionField) {
            field.executeFieldActions()
            fragment.reBuildUI()
        }
        fragment.checkAndCallOnUserInput(field)
    }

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

        // Radio fields that are not lookups and have no more choices than inlineChoiceMaxCount are
        // drawn inline as a list; every other case falls back to an edit text that opens a bottom
        // sheet.
        if ((fieldType == ZCFieldType.RADIO) && (!zcField.isLookup) && (choiceList.size <= inlineChoiceMaxCount)) {
            //show Radio Button
            if (choiceList.size == 0) {
                noChoiceAvailableText.visibility = VISIBLE
                listView.visibility = GONE
                fieldValueEditText.visibility = GONE
            } else {
                // An existing adapter is refreshed in place, so the click listener and allow-other
                // state are only set up the first time the list is built.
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
                    listView.isExpanded = true
                    listView.adapter = adapter

                    // The allow-other edit text is shown only when the saved choice is the
                    // allow-other key, and it is prefilled with the stored free text.
                    if (selChoice != null){
                        if (selChoice.key == ZCRecordValue.allowOtherChoiceKey){
                            allowOtherEditText.setText(recValue!!.otherChoiceValue)
                            allowOtherEditText.visibility = VISIBLE
                        }else{
                            allowOtherEditText.visibility = GONE
                        }
                    }

                    listView.onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _->
                        val tag = view.tag
                        // Rows tagged as the loading placeholder carry no position, so the click
                        // is ignored before the tag is cast to Int below.
                        if(tag == ZCBaseUtil.listLoadingPlaceHolderTagName) {
                            return@OnItemClickListener
                        }

                        // The allow-other handling is deferred to the next layout pass so it sees
                        // the adapter after the list has redrawn for this click; the listener is
                        // one-shot and removes itself at the end.
                        listView.viewTreeObserver.addOnGlobalLayoutListener(
                                object : ViewTreeObserver.OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        val adapter = listView.adapter as SingleSelectAdapter
                                        val newlyAdded: Boolean
                                        // Taking the allow-other branch appends one "other" entry,
                                        // so count then exceeds getAllowOtherIndex(); a second tap
                                        // takes the else branch and removes that entry again.
                                        newlyAdded = if (adapter.count == adapter.getAllowOtherIndex()) {
                                            adapter.addAllowOterEntryToChoiceList()
                                            allowOtherEditText.visibility = VISIBLE
                                            allowOtherEditText.requestFocus()
                                            ZCKeyBoard.showKeyboard(mActivity, allowOtherEditText,
                                                    fragment.devicePixel, true)
                                            true
                                        } else {
                                            adapter.removeAllowOtherEntryFromChoiceList()
                                            allowOtherEditText.visibility = GONE
                                            false
                                        }

                                        // The scroll is posted to run after notifyDataSetChanged
                                        // has been applied, so the appended allow-other row exists
                                        // before scrolling to adapter.count - 1.
                                        Handler().post(Runnable {
                                            // when newly added Allow Other Choice scrolling to the position of the other choice row
                                            if (newlyAdded)
                                                listView.smoothScrollToPosition(adapter.count - 1)
                                        })

                                        adapter.notifyDataSetChanged()
                                        ZCFormUtil.setFocusAmongForms(fieldValueEditText)

                                        // Without this removal the listener would run on every
                                        // later layout of the list and keep adding or removing the
                                        // allow-other entry.
                                        listView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    }
                                }
                        )
                        // Each row's tag holds the index of its field in the form adapter, which
                        // is used to fetch the current field and its record value.
                        val pos = tag as Int
                        val zcField = fragment.getFormAdapter().getZCField(pos)
                        val zcRecord = fragment.getFormContext().getZCRecord()

                        // recValue is replaced with the record's current value so later builds and
                        // the bottom sheet read the new selection; a null result leads to the
                        // mandatory alert instead of the choice handling.
                        recValue = zcRecord.getZCRecordValue(zcField)
                        if (recValue != null) {

                            if (zcField.type.supportsModelAlert()) {
                                val choice = zcField.getZCChoiceByKey(recValue!!.choiceValue.key)
                                (displayNameTextView.context as FormActivity).onChoiceSelectedWithAlert(choice)
                            }
                            // The record value is written before saving the draft and notifying
                            // listeners, so both see the new choice.
                            ZCFormUtil.handleChoiceField(recValue!!, zcField, zcRecord,
                                    fragment.getFormContext(), false)
                            fragment.saveDraft()

                            fragment.getFormContext().notifyRecordChangeListeners(zcRecord,
                                    zcField, recValue!!)
                            if (fragment.getFormContext().isViewRecord()) {
                                fragment.displayViewRecordChanges()
                            }
                        } else {
                            if (zcField.isRequired &&
                                (zcField.type !== ZCFieldType.USERCHECKBOX || zcField.type !== ZCFieldType.GRADING)) {
                                val mandatoryAlertLayout: LinearLayout = v!!.findViewById(R.id.mandatoryAlertView)
                                mandatoryAlertLayout.visibility = VISIBLE
                                ZCFormUtil.showMandatoryAlert(mandatoryAlertLayout, displayNameTextView
                                        .context.resources.getInteger(R.integer.custom_alert_view_requestfocus_time).toLong())
                            }
                        }
                    }
                }
            }

            // The inline list uses its own tooltip layout, so the standard one is hidden to avoid
            // showing the description twice.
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
                // For subform fields this layout is stored under a key built from the field name,
                // so the sheet can find the row it belongs to.
                if (zcField.isSubformField) {
                    ZCBaseUtil.setUserObject("CHOICE_FIELD_UI_OBJECT" + zcField.fieldName, this)
                }
                (bottomSheetDialogFragment as SingleSelectBottomSheetFragment).refreshChoices()
            }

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

                bottomSheetDialogFragment = SingleSelectBottomSheetFragment(this, fragment, recValue!!, fieldType, SingleSelectBottomSheetClickListener(this))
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
                if(formLayoutType == 2 || formLayoutType == 3) {
                    toolTipViewLayout.setOnClickListener(onClickListener)
                }
            }
        }
    }
}
