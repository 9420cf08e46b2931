package com.zoho.creator.ui.form

import android.annotation.SuppressLint
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.SwitchCompat
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.ui.base.ExpandableHeightListViewConditions
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView

/**
 * A form field row that switches its child views between an enabled look and a dimmed, disabled
 * look. Which views are used depends on the field type and the form layout type.
 */
class ZCFieldlLayoutAndroid : LinearLayout {
    private val zcField: ZCField
    /**
     * When this is true, setFieldEnabled leaves the main edit text's enabled state unchanged for
     * text-like fields.
     */
    private var isManualEntryEnabled = false
    /**
     * This is compared with 1, 2 and 3. Values 2 and 3 share one way of dimming, and every other
     * value uses the fieldLayout-wide dimming.
     */
    private val formLayoutType: Int
    /**
     * The largest number of choices for which a non-lookup checkbox or radio field uses the inline
     * choice tooltip layout.
     */
    private val inlineChoiceMaxCount: Int
    /**
     * The view that the field's child views are searched in. It must be non-null before
     * setFieldEnabled runs.
     */
    private var v: View? = null

    // Enables or disables the views of a form field according to the field's
    // type and the form layout type.
    @SuppressLint("NewApi")
    fun setFieldEnabled(enabled: Boolean) {
        val fieldType = zcField.type
        // A zero-length animation with fillAfter applies the 0.3 alpha at once and keeps it until
        // clearAnimation() is called. It does not change the view's alpha property, so
        // clearAnimation() alone brings back full opacity.
        val alphaAnimation = AlphaAnimation(1.0f, 0.3f)
        alphaAnimation.duration = 0
        alphaAnimation.fillAfter = true
        val value = zcField.recordValue
        // Text-like, date and time, Zia and subform fields share one layout with a single value
        // edit text, a tooltip and an extra-info row.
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
            // A subform that already has entries is never disabled here. The call returns before
            // any view is touched, so its rows stay usable and keep their current look.
            if (fieldType == ZCFieldType.SUB_FORM && !enabled && zcField.subFormEntriesSize > 0) {
                return
            }
            // The first child is taken to be the value layout. Its enabled state follows the flag
            // in every branch that reads it.
            val valueLayout = getChildAt(0) as View
            // v must be set before this is called, because every !! lookup throws on null.
            val fieldValueEditText = v!!.findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipView = v!!.findViewById<View>(R.id.ToolTipView) as LinearLayout
            // Layout types 2 and 3 dim each input view on its own. Every other type dims the whole
            // fieldLayout with one animation. The enabled label color also differs: types 2 and 3
            // use right_left_form_label_font.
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
            // With manual entry enabled, the edit text's enabled state is left as it is. Only the
            // surrounding layout and the label follow the enabled flag.
            if (!isManualEntryEnabled) {
                fieldValueEditText.isEnabled = enabled
            }
            // Subforms skip the scan button lookup, so this view is only needed for the other
            // types in this branch.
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
            // The URL layout's scan button is looked up by the scanInputButton id, not
            // scanInputButton_ImageView.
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
            // AR fields in layouts other than 2 and 3 use the alpha property instead of an
            // animation. So re-enabling has to set the alpha back to 1, because clearAnimation()
            // would not undo it.
            if (formLayoutType != 3 && formLayoutType != 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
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
            if (!zcField.isLookup() && (fieldType === ZCFieldType.CHECKBOXES || fieldType === ZCFieldType.RADIO)) {
                // value must be non-null here, because the !! throws otherwise. A non-lookup
                // checkbox or radio field with at most inlineChoiceMaxCount choices is shown
                // inline, so its own tooltip layout is the one dimmed. For example, with a maximum
                // of 5 and 3 choices the inline layout is used, while 6 choices fall back to
                // toolTipViewLayout.
                activeToolTipLayout = if (value!!.choices.size <= inlineChoiceMaxCount) {
                    v!!.findViewById<View>(R.id.inlineChoiceToolTipViewLayout) as LinearLayout
                } else {
                    toolTipViewLayout
                }
            } else {
                activeToolTipLayout = toolTipViewLayout
            }
            // The other-choice edit text and the tooltip use the alpha property, which must be set
            // back to 1 when enabling. The fieldLayout uses the animation, which is undone by
            // clearAnimation().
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
                // In layouts 2 and 3 the active tooltip also has its enabled state changed, not
                // just its look.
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
                // The mandatory alert view is dimmed only for layout type 1. In other layouts it
                // keeps full opacity.
                if (formLayoutType == 1) {
                    mandatoryAlertView.startAnimation(alphaAnimation)
                }
            } else {
                // The label color for an enabled field has to match the layout type. Types 2 and 3
                // use a different color from the rest.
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
            // Media fields in layouts 2 and 3 dim each part on its own, including the previews.
            // Other layouts dim the whole fieldLayout.
            if (formLayoutType == 3 || formLayoutType == 2) {
                if (!enabled) {
                    displayNameTextView.setTextColor(resources.getColor(R.color.field_name_disabled_color))
                    mediaFieldValueEditText.startAnimation(alphaAnimation)
                    linkValueEditText.startAnimation(alphaAnimation)
                    removeLinkLayout.startAnimation(alphaAnimation)
                    previewImageLayout.startAnimation(alphaAnimation)
                    filePreviewLayout.startAnimation(alphaAnimation)
                    toolTipLayout.startAnimation(alphaAnimation)
                    // Only video fields have the preview image view in this path, so it is looked
                    // up only for that type.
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
            // The video preview image is also switched on or off so it follows the rest of the
            // field.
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
            // This edit text is found from this layout rather than from v.
            val fieldValueEditText = findViewById<View>(R.id.fieldValueEditText) as ZCCustomEditText
            val signatureContainerLayout = v!!.findViewById<View>(R.id.signatureContainerLayout) as LinearLayout
            val signatureImageView = v!!.findViewById<View>(R.id.signatureImageView) as ImageView
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDispalyName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            // In layouts 2 and 3, the signature-after-select layout is dimmed together with the
            // edit text and the tooltip.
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
            // For audio in layouts 2 and 3, the playback views are dimmed on their own. Their
            // enabled state is set below for every layout.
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
            // Name parts are found inside the value layout, and the label is found through v.
            val valueLayout = getChildAt(0) as View
            val fieldLayout = valueLayout.findViewById<View>(R.id.fieldLayout) as View
            val prefixEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextPrefix) as ZCCustomEditText
            val firstNameEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextFirstName) as ZCCustomEditText
            val lastNameEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextLastName) as ZCCustomEditText
            val suffixEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextSuffix) as ZCCustomEditText
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.toolTipLayout) as LinearLayout
            // Every part is enabled or disabled together first. When enabling, the loop below then
            // turns off and dims any sub-field that is marked disabled, so this order must stay.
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
                // Both the fieldLayout and the single edit texts are cleared whatever the layout
                // type is, so dimming from either scheme is always removed.
                fieldLayout.clearAnimation()
                prefixEditText.clearAnimation()
                firstNameEditText.clearAnimation()
                lastNameEditText.clearAnimation()
                suffixEditText.clearAnimation()
                toolTipLayout.clearAnimation()
                // This runs only when enabling. Each non-null sub-field is matched by its link
                // name against the label names. A disabled sub-field keeps its edit text dimmed
                // and disabled, while an enabled one is cleared. Sub-fields that match no label,
                // and null entries, are skipped.
                var i = 0
                val size = zcField.zcSubFieldsList.size
                while (i < size) {
                    if (zcField.zcSubFieldsList[i] != null) {
                        if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.prefixLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                prefixEditText.startAnimation(alphaAnimation)
                            } else {
                                prefixEditText.clearAnimation()
                            }
                            prefixEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.firstNameLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                firstNameEditText.startAnimation(alphaAnimation)
                            } else {
                                firstNameEditText.clearAnimation()
                            }
                            firstNameEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.lastNameLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                lastNameEditText.startAnimation(alphaAnimation)
                            } else {
                                lastNameEditText.clearAnimation()
                            }
                            lastNameEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.suffixLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                suffixEditText.startAnimation(alphaAnimation)
                            } else {
                                suffixEditText.clearAnimation()
                            }
                            suffixEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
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
            // Everything is enabled or disabled as a group first. On the enable path, the
            // sub-field loop below may then disable single parts again.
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
                // On the enable path the label color depends on the layout type, while on the
                // disable path it does not.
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
                // This is the same per-sub-field pass as for name fields. After everything is
                // enabled, each address part marked disabled is dimmed and disabled again.
                // Sub-fields that match no label are ignored.
                var i = 0
                val size = zcField.zcSubFieldsList.size
                while (i < size) {
                    if (zcField.zcSubFieldsList[i] != null) {
                        if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.addressLine1LabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                addressLine1EditText.startAnimation(alphaAnimation)
                            } else {
                                addressLine1EditText.clearAnimation()
                            }
                            addressLine1EditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.addressLine2LabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                addressLine2EditText.startAnimation(alphaAnimation)
                            } else {
                                addressLine2EditText.clearAnimation()
                            }
                            addressLine2EditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.districtCityLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                cityEditText.startAnimation(alphaAnimation)
                            } else {
                                cityEditText.clearAnimation()
                            }
                            cityEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.stateProvinceLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                stateEditText.startAnimation(alphaAnimation)
                            } else {
                                stateEditText.clearAnimation()
                            }
                            stateEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.postalCodeLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                postalEditText.startAnimation(alphaAnimation)
                            } else {
                                postalEditText.clearAnimation()
                            }
                            postalEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        } else if (zcField.zcSubFieldsList[i].subFieldLinkName == zcField.countryLabelName) {
                            if (zcField.zcSubFieldsList[i].isSubFieldDisabled()) {
                                countryEditText.startAnimation(alphaAnimation)
                            } else {
                                countryEditText.clearAnimation()
                            }
                            countryEditText.isEnabled = !zcField.zcSubFieldsList[i].isSubFieldDisabled()
                        }
                    }
                    i++
                }
            }
        } else if (fieldType === ZCFieldType.PHONE_NUMBER) {
            // The phone field has separate dial-code and number edit texts inside the value
            // layout.
            val valueLayout = getChildAt(0) as View
            val fieldLayout = valueLayout.findViewById<View>(R.id.fieldLayout) as View
            val dialCodeEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextDialCode) as ZCCustomEditText
            val phoneEditText = valueLayout.findViewById<View>(R.id.fieldValueEditTextPhoneNumber) as ZCCustomEditText
            val contactsIcon = v!!.findViewById<View>(R.id.contacts_icon) as ZCCustomTextView
            val displayNameTextView = v!!.findViewById<View>(R.id.fieldDisplayName) as ZCCustomTextView
            val toolTipLayout = findViewById<View>(R.id.ToolTipView) as LinearLayout
            // In layouts 2 and 3, the tooltip is also enabled or disabled, and the dial code,
            // number and contacts icon are dimmed one by one.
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

}
