package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm

// Builds the list of request parameters that describe a bookings form and its chain of
// lookup fields, including the base form's type and the add/edit view details.
object ZOHOCreatorFormUtil {
    @JvmStatic
    fun getRelatedParamsForBookingsForm(form: ZCForm?, field: ZCField?, z: Boolean): List<BasicNameValuePair> {
        var list = ArrayList<BasicNameValuePair>()
        var currentForm: ZCForm?
        if (field == null) {
            currentForm = form
        } else {
            // A lookup inside a subform reports the subform field and its owning form as the child
            // rather than the field itself.
            if (field.baseForm!!.baseSubFormField != null) {
                list
                        .add(
                                BasicNameValuePair(
                                        "childFieldLabelName",
                                        field.baseForm!!.baseSubFormField!!.fieldName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childFormLinkName",
                                        field
                                                .baseForm!!
                                                .baseSubFormField!!
                                                .baseForm!!
                                                .componentLinkName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childAppLinkName",
                                        field
                                                .baseForm!!
                                                .baseSubFormField!!
                                                .baseForm!!
                                                .appLinkName
                                )
                        )
            } else {
                list
                        .add(BasicNameValuePair("childFieldLabelName", field.fieldName))
                list
                        .add(
                                BasicNameValuePair(
                                        "childFormLinkName",
                                        field.baseForm!!.componentLinkName
                                )
                        )
                list
                        .add(
                                BasicNameValuePair(
                                        "childAppLinkName",
                                        field.baseForm!!.appLinkName
                                )
                        )
            }
            var headerSequence = ArrayList<List<String?>>()
            // Reset so that after the walk this holds the form of the topmost lookup level, which
            // the base-form step below reads.
            currentForm = null
            var currentParentField: ZCField? = field
            // Walk up the chain of lookup fields, collecting app, label and form names for each level
            while (currentParentField != null) {
                var fieldDetail = ArrayList<String?>()
                var parentForm = currentParentField.baseForm!!
                currentForm = parentForm
                fieldDetail.add(parentForm.appLinkName)
                // When the level's form sits inside a subform, the subform field and the form that
                // owns it stand in for the lookup field and its form.
                if (parentForm.baseSubFormField != null) {
                    fieldDetail.add(parentForm.baseSubFormField!!.fieldName)
                    fieldDetail
                            .add(
                                    parentForm.baseSubFormField!!.baseForm!!.componentLinkName
                            )
                } else {
                    fieldDetail.add(currentParentField.fieldName)
                    fieldDetail.add(currentParentField.baseForm!!.componentLinkName)
                }
                fieldDetail.add(currentParentField.fieldName)
                headerSequence.add(fieldDetail)
                // Stops once a form has no baseLookupField, so the list gets one entry per nested
                // lookup level.
                currentParentField = parentForm.baseLookupField
            }
            // baseField is never read below.
            var baseField = if (currentForm != null && currentForm.baseSubFormField != null)
                currentForm.baseSubFormField!!.fieldName
            else
                null
            if (headerSequence.size > 0) {
                // Sent before the per-level parameters so the count always matches the number of
                // zc_child*_N groups.
                list += BasicNameValuePair("zc_lookupCount", "" + headerSequence.size)
                var i = 0
                val totalFields = headerSequence.size
                var fields: List<String?> = ArrayList<String?>()
                // Levels are numbered from the outermost lookup downwards
                while (i < totalFields) {
                    // Each entry holds app name, label name, form link name, then the lookup
                    // field's own name, so index 2 becomes the form name and index 1 the label.
                    fields = headerSequence[i]
                    // Suffixes count down, so the first entry collected (the field passed in) gets
                    // the highest number, zc_lookupCount, and the last one gets 1.
                    list +=
                            BasicNameValuePair(
                                    "zc_childappname_" + (totalFields - i),
                                    fields[0] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childformname_" + (totalFields - i),
                                    fields[2] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childlabelname_" + (totalFields - i),
                                    fields[1] + ""
                            )
                    list +=
                            BasicNameValuePair(
                                    "zc_childsubformfield_" + (totalFields - i),
                                    fields[3] + ""
                            )
                    i++
                }
            }
        }
        // A subform resolves to the form that owns it, so access type and view details describe
        // the top-level form.
        var baseForm =
                if (currentForm!!.baseSubFormField != null)
                    currentForm.baseSubFormField!!.baseForm
                else
                    currentForm
        if (baseForm != null) list +=
                BasicNameValuePair("baseAccessType", "" + baseForm.formType)
        // An add view takes priority, and then only recType is sent and no view name.
        val reportForAdd = baseForm!!.viewForAdd
        var componentForEdit = baseForm!!.viewForEdit
        if (reportForAdd != null) {
            list += BasicNameValuePair("recType", "" + baseForm!!.formType)
        } else if (componentForEdit != null) {
            // Editing from a lookup sends recType "1" with the edit view, whatever the form's own
            // type.
            if (form!!.baseLookupField != null) {
                list += BasicNameValuePair("viewLinkName", componentForEdit.componentLinkName)
                list += BasicNameValuePair("recType", "1")
            } else {
                list += BasicNameValuePair("recType", "" + baseForm!!.formType)
                // When z is true, the edit view and record ID are left out.
                if (!z) {
                    list +=
                            BasicNameValuePair(
                                    "viewLinkName",
                                    componentForEdit.componentLinkName
                            )
                    // Throws if the form has an edit view but no edit record ID.
                    list += BasicNameValuePair(
                            "recordLinkID",
                            baseForm!!.viewForEditRecordID!! + ""
                    )
                }
            }
        }
        return list
    }
}
