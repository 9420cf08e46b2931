/*
 * Holds a form field's definition, its current value, and the state that rules and scripts change.
 * Most members are plain settings, but a few groups carry logic. The subform rows are kept in two
 * lists, loaded rows and added rows, joined by a live read-only view that uses index arithmetic.
 * executeFieldActions, executeDelugeActions and ziaFieldCalculate pass the field's rule, form and
 * zia fields on to ZCRule and ZOHOCreatorFormUtil. getZiaFieldValueJson collects a zia field's
 * inputs from its sibling fields. The companion maps a number-format code to its separators.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import org.json.JSONObject

/**
 * A field of a form (and, through ZCColumn, a column of a report). The field holds its current
 * value in recordValue and the value before the last rule change in previousRecordValue. Callers
 * read many properties both as properties and through get/is/set functions; the functions near
 * the end give that second form.
 */
open class ZCField(
    @get:JvmName("fieldNameProp") @set:JvmName("fieldNameProp") var fieldName: String,
    @get:JvmName("typeProp") @set:JvmName("typeProp") var type: ZCFieldType,
    @get:JvmName("displayNameProp") @set:JvmName("displayNameProp") var displayName: String
) {

    /**
     * While this is null, executeFieldActions and executeDelugeActions do nothing and
     * getZiaFieldValueJson returns null.
     */
    @get:JvmName("baseFormProp")
    @set:JvmName("baseFormProp")
    var baseForm: ZCForm? = null
    /**
     * While this is null, FileUploader.uploadFileForFieldAction stops early, and a field feeding a
     * zia field makes getZiaFieldValueJson return null.
     */
    @get:JvmName("recordValueProp")
    @set:JvmName("recordValueProp")
    var recordValue: ZCRecordValue? = null
    var previousRecordValue: ZCRecordValue? = null
    @get:JvmName("fieldRuleProp")
    var fieldRule: ZCRule? = null

    @get:JvmName("isHiddenProp")
    @set:JvmName("isHiddenProp")
    var isHidden = false
    @get:JvmName("isDisabledProp")
    @set:JvmName("isDisabledProp")
    var isDisabled = false
    var isRequired = false
    var isUnique = false
    @get:JvmName("isEncryptedFieldProp")
    var isEncryptedField = false
    var isShowDecryptedValueOnClick = false
    @set:JvmName("isRebuildRequiredProp")
    var isRebuildRequired = false
    var isUIDelugeExecutionRequired = false
    var isConditionField = false
    @get:JvmName("isHasOnUserInputProp")
    var isHasOnUserInput = false
    @get:JvmName("isHasOnUserInputForFormulaProp")
    var isHasOnUserInputForFormula = false
    var isHasDynamicPickList = false
    var isHasZiaField = false
    var isAutoSaveEnabled = false

    /** Whether an address or location value opens a map when tapped. */
    @get:JvmName("isLinkToMapEnabledProp")
    var isLinkToMapEnabled = false

    /** The time part of date-time values, as a SimpleDateFormat pattern. */
    private var timeFormat = "HH:mm:ss"
    /**
     * The setter is private, so setValueSelected is the only way to change this flag.
     */
    var isValueSelected = false
        private set

    var descriptionMessage = ""

    /** 1 shows the description as a pop-up tooltip, 2 below the field. */
    @get:JvmName("descriptiontypeProp")
    var descriptiontype = 0

    var maxChar = 0
    var maxDecimalCharLength = 0

    /** The currency format: 0 is plain digits, see getThousandSeparatorForFormat. */
    var numberFormat = 0
    private var currencySymbol = ""
    private var formulaDisplayType: String? = null
    /** The text between the values of a field that shows several (a subform's entries in a report). */
    var choiceDelimiter = ", "

    // Lookup
    @get:JvmName("isLookupProp")
    var isLookup = false
    @get:JvmName("isLinkedLookupProp")
    var isLinkedLookup = false
    var isNewEntriesAllowed = false
    var isFilterApplied = false
    var isChoiceListContainsAccentChar = false
    var lookupForm: ZCForm? = null
    var lookupView: ZCReport? = null
    var refFormComponent: ZCComponent? = null
    @get:JvmName("baseViewProp")
    @set:JvmName("baseViewProp")
    var baseView: ZCReport? = null
    var baseLookupRecID: String? = null
    var formComponentId = -1L
    @get:JvmName("lookupFilterFieldsProp")
    val lookupFilterFields: MutableList<String> = ArrayList()
    val dynamicLookupFields: MutableList<ZCField> = ArrayList()
    val lookupCriteriaFieldTypes: MutableMap<String, Int> = HashMap()
    @get:JvmName("moduleTypeProp")
    var moduleType = ""
    var externalFieldType = ""
    /**
     * Can be replaced as a whole. copyOfCombinedFieldsForIntegration builds fresh copies from
     * whichever list is current each time it is read.
     */
    var combinedFieldsForIntegration: MutableList<CombinedFieldForIntegration> = ArrayList()

    /** Copies of the integration search fields, to edit without touching the field's own. */
    val copyOfCombinedFieldsForIntegration: List<CombinedFieldForIntegration>
        get() = combinedFieldsForIntegration.map { original ->
            CombinedFieldForIntegration(original.labelName, original.getDisplayName(), original.getCriteriaOperator()).also { it.searchValue = original.searchValue }
        }

    // Media
    var imageType = 0
    @get:JvmName("isAnnotateProp")
    var isAnnotate = false

    /** 1 until an annotated image is removed, then 3. */
    var annotationType = 0
    var isAllowFromGallery = false
    var isPresetImage = false
    var duration = 0
    @get:JvmName("zcUserInputProp")
    var zcUserInput: ZCUserInput? = null
    var arSetIDs: ArrayList<Long>? = null
    /** The size a picked image is cropped to; 1 is no crop. */
    private var dimension = 1

    // Zia fields this field's value feeds
    val baseZiaFields: MutableList<ZCField> = ArrayList()

    // Section
    val sectionFieldsObject: MutableList<ZCField> = ArrayList()

    // Phone
    @get:JvmName("allowedCountriesProp")
    val allowedCountries: MutableList<String> = ArrayList()
    var defaultCountry: String? = null

    // Name and address sub fields
    val zcSubFieldsList: MutableList<ZCSubField> = ArrayList()
    @get:JvmName("prefixValuesProp")
    var prefixValues: List<ZCChoice> = ArrayList()
    @get:JvmName("isPrefixProp")
    var isPrefix = false
    @get:JvmName("isFirstNameProp")
    var isFirstName = false
    @get:JvmName("isLastNameProp")
    var isLastName = false
    @get:JvmName("isSuffixProp")
    var isSuffix = false
    var isAddressLine1 = false
    var isAddressLine2 = false
    var isDistrictCity = false
    var isStateProvince = false
    var isPostalCode = false
    var isCountry = false
    var isCaptureGeoCoordinates = false
    var isAdjustLocation = false
    @get:JvmName("prefixLabelNameProp")
    var prefixLabelName: String? = null
    @get:JvmName("firstNameLabelNameProp")
    var firstNameLabelName: String? = null
    @get:JvmName("lastNameLabelNameProp")
    var lastNameLabelName: String? = null
    @get:JvmName("suffixLabelNameProp")
    var suffixLabelName: String? = null
    @get:JvmName("addressLine1LabelNameProp")
    var addressLine1LabelName: String? = null
    @get:JvmName("addressLine2LabelNameProp")
    var addressLine2LabelName: String? = null
    @get:JvmName("districtCityLabelNameProp")
    var districtCityLabelName: String? = null
    @get:JvmName("stateProvinceLabelNameProp")
    var stateProvinceLabelName: String? = null
    @get:JvmName("postalCodeLabelNameProp")
    var postalCodeLabelName: String? = null
    @get:JvmName("countryLabelNameProp")
    var countryLabelName: String? = null

    // Subform
    @get:JvmName("subFormProp")
    @set:JvmName("subFormProp")
    var subForm: ZCForm? = null
    /**
     * FileUploader sends the file of a field marked this way as "subformField.field" to the parent
     * form.
     */
    @get:JvmName("isSubformFieldProp")
    var isSubformField = false
    var isSubformAddEntryHidden = false
    var isSubformDeleteEntryHidden = false
    var maximumRows = 0

    /** The row being worked on, counted from 1. */
    @get:JvmName("subFormEntryPositionProp")
    @set:JvmName("subFormEntryPositionProp")
    var subFormEntryPosition = 0
    var subFormRecordIds: List<Long>? = null

    /** The row whose deletion the subform's scripts are running for; -1 when none is. */
    var subFormEntryPositionToDelete = -1

    /** Rows the record had when it was loaded. */
    @get:JvmName("updatedSubFormEntriesProp")
    val updatedSubFormEntries: MutableList<ZCRecord> = ArrayList()

    /** Rows added since. */
    @get:JvmName("addedSubFormEntriesProp")
    val addedSubFormEntries: MutableList<ZCRecord> = ArrayList()

    /**
     * Counts both lists, so it matches the view's size and the range of indexes getSubFormEntry
     * accepts. For example, 2 loaded rows and 3 added rows give 5, covering indexes 0 to 4.
     */
    @get:JvmName("subFormEntriesSizeProp")
    val subFormEntriesSize: Int
        get() = updatedSubFormEntries.size + addedSubFormEntries.size

    /** All rows: the loaded ones first, then the added ones; a view that follows their changes. */
    private val subFormEntries = object : AbstractList<ZCRecord>() {
        override val size: Int
            get() = subFormEntriesSize

        // Indexes below the loaded count read the loaded list, and the rest are shifted down by
        // that count. With 2 loaded rows, index 3 reads added row 1. An index at or past the size,
        // or a negative one, throws IndexOutOfBoundsException from the underlying list.
        override fun get(index: Int) = if (index < updatedSubFormEntries.size) updatedSubFormEntries[index] else addedSubFormEntries[index - updatedSubFormEntries.size]
    }

    /**
     * Returns the view itself, so it reflects later adds and removals, but it cannot be modified
     * through itself.
     */
    fun getSubFormEntries(): List<ZCRecord> {
        return subFormEntries
    }

    fun getSubFormEntry(index: Int): ZCRecord {
        return getSubFormEntries()[index]
    }

    fun addSubFormEntry(record: ZCRecord) {
        // New rows always go into the added list, so in the view's order they come after every
        // loaded row.
        addedSubFormEntries.add(record)
    }

    /** Puts record in place of the row at index, counted from 0 as getSubFormEntry is. */
    fun setSubFormEntry(index: Int, record: ZCRecord) {
        // Uses the same split as the view. With 2 loaded rows, index 2 replaces added row 0.
        if (index < updatedSubFormEntries.size) {
            updatedSubFormEntries[index] = record
        } else {
            addedSubFormEntries[index - updatedSubFormEntries.size] = record
        }
    }

    /** Removes the row at position, counted from 1 as subFormEntryPosition is. */
    fun removeSubFormEntry(position: Int) {
        // Converts the 1-based position to a 0-based index. With 2 loaded rows, position 3 removes
        // added row 0 and position 2 removes the last loaded row.
        val index = position - 1
        if (index < updatedSubFormEntries.size) {
            updatedSubFormEntries.removeAt(index)
        } else {
            addedSubFormEntries.removeAt(index - updatedSubFormEntries.size)
        }
    }

    @get:JvmName("isFieldActionsExistsProp")
    val isFieldActionsExists: Boolean
        get() {
            // With no rule there are no field actions. With a rule, either task fields or task
            // buttons are enough to count.
            val rule = fieldRule ?: return false
            return rule.taskFields.isNotEmpty() || rule.taskButtons.isNotEmpty()
        }

    fun hasFilterApplied(): Boolean {
        return isFilterApplied
    }

    fun setValueSelected(isValueSelected: Boolean) {
        this.isValueSelected = isValueSelected
    }

    fun getCurrencySymbol(): String {
        return currencySymbol
    }

    fun setCurrencySymbol(currencySymbol: String) {
        this.currencySymbol = currencySymbol
    }

    /** "html" when a formula's value is shown as HTML. */
    fun getFormulaDisplayType(): String? {
        return formulaDisplayType
    }

    fun setFormulaDisplayType(formulaDisplayType: String?) {
        this.formulaDisplayType = formulaDisplayType
    }

    fun getTimeFormat(): String {
        return timeFormat
    }

    fun setTimeFormat(timeFormat: String) {
        this.timeFormat = timeFormat
    }

    fun getDimension(): Int {
        return dimension
    }

    fun setDimension(dimension: Int) {
        this.dimension = dimension
    }

    /**
     * Applies the rules that depend on this field: each task field's own rule is evaluated and
     * applied to it, and on a stateless form the task buttons' rules as well.
     */
    fun executeFieldActions() {
        // Without a rule or a form there is nothing to apply, so the function returns quietly.
        val rule = fieldRule ?: return
        val form = baseForm ?: return
        // The loop walks a copy of taskFields, so changes to the rule's list during evaluation do
        // not affect it. A task field with no rule of its own is skipped.
        for (taskField in ArrayList(rule.taskFields)) {
            taskField.fieldRule?.evaluateTaskCriterias(form, false, taskField, null)
        }
        // Button rules are applied only on stateless forms; on other forms this function leaves
        // taskButtons alone.
        if (form.isStateLess) {
            rule.executeRulesForStatelessFormButton(form)
        }
    }

    /**
     * Runs the field's on-user-input script on the server for the field's own form. The response is
     * applied to inputTargetForm when given, else to the field's form.
     */
    suspend fun executeDelugeActions(inputTargetForm: ZCForm?, sync: Boolean) {
        // Returns without any server call when the field has no form.
        val form = baseForm ?: return
        // ZOHOCreator.isV2API chooses which util call runs. Both receive the same form, field
        // name, sync flag and target form.
        if (ZOHOCreator.isV2API) {
            ZOHOCreatorFormUtil.executeFieldOnUserInputV2(form, fieldName, sync, inputTargetForm, false, false, "")
        } else {
            ZOHOCreatorFormUtil.executeFieldOnUserInput(form, fieldName, sync, inputTargetForm, false, false)
        }
    }

    /** Recalculates the zia fields that this field's value feeds. */
    suspend fun ziaFieldCalculate() {
        // Passes a copy of baseZiaFields, so the calculation works on the list as it stood at the
        // time of the call.
        ZOHOCreatorFormUtil.executeZiaFieldCalculate(ArrayList(baseZiaFields))
    }

    /**
     * The values this zia field is calculated from, as {"data":{"field":"value",...}}: the fields
     * of the form that list it among their zia fields. Null when any of them has no value.
     */
    fun getZiaFieldValueJson(): String? {
        // With no form there are no sibling fields to read, so the result is null.
        val form = baseForm ?: return null
        val data = JSONObject()
        for (field in form.fields) {
            // Scans the form's fields for those that list this field in their baseZiaFields. A
            // field that feeds several zia fields appears in the JSON of each one.
            if (field.baseZiaFields.contains(this)) {
                val value = field.recordValue ?: return null
                // A field with an uploaded file contributes its file id instead of its value. For
                // example, qty "3" and a photo with id "f1" give
                // {"data":{"qty":"3","photo":"f1"}}.
                val valueString = if (value.fileValueId.isNotEmpty()) value.fileValueId else value.value
                // A single empty input makes the whole result null instead of a partial object.
                if (valueString.isEmpty()) {
                    return null
                }
                data.put(field.fieldName, valueString)
            }
        }
        // When no form field feeds this one, the result is {"data":{}} rather than null.
        return JSONObject().put("data", data).toString()
    }


    /**
     * The explicit accessors from here on mirror the JvmName-renamed properties, so Java callers
     * see plain get, is and set names.
     */
    fun getFieldName(): String {
        return fieldName
    }

    fun setFieldName(fieldName: String) {
        this.fieldName = fieldName
    }

    fun getType(): ZCFieldType {
        return type
    }

    fun setType(type: ZCFieldType) {
        this.type = type
    }

    fun getDisplayName(): String {
        return displayName
    }

    fun setDisplayName(displayName: String) {
        this.displayName = displayName
    }

    fun getRecordValue(): ZCRecordValue? {
        return recordValue
    }

    fun setRecordValue(recordValue: ZCRecordValue?) {
        this.recordValue = recordValue
    }

    fun getBaseForm(): ZCForm? {
        return baseForm
    }

    fun setBaseForm(baseForm: ZCForm?) {
        this.baseForm = baseForm
    }

    fun getSubForm(): ZCForm? {
        return subForm
    }

    fun setSubForm(subForm: ZCForm?) {
        this.subForm = subForm
    }

    fun getBaseView(): ZCReport? {
        return baseView
    }

    fun setBaseView(baseView: ZCReport?) {
        this.baseView = baseView
    }

    fun getAllowedCountries(): MutableList<String> {
        return allowedCountries
    }

    fun getDescriptiontype(): Int {
        return descriptiontype
    }

    fun getLookupFilterFields(): MutableList<String> {
        return lookupFilterFields
    }

    fun getModuleType(): String {
        return moduleType
    }

    fun getPrefixValues(): List<ZCChoice> {
        return prefixValues
    }

    fun getZcUserInput(): ZCUserInput? {
        return zcUserInput
    }

    fun getSubFormEntryPosition(): Int {
        return subFormEntryPosition
    }

    fun setSubFormEntryPosition(subFormEntryPosition: Int) {
        this.subFormEntryPosition = subFormEntryPosition
    }

    fun getSubFormEntriesSize(): Int {
        return subFormEntriesSize
    }

    fun getUpdatedSubFormEntries(): MutableList<ZCRecord> {
        return updatedSubFormEntries
    }

    fun getAddedSubFormEntries(): MutableList<ZCRecord> {
        return addedSubFormEntries
    }

    fun getFieldRule(): ZCRule? {
        return fieldRule
    }

    fun isHidden(): Boolean {
        return isHidden
    }

    fun setHidden(isHidden: Boolean) {
        this.isHidden = isHidden
    }

    fun isDisabled(): Boolean {
        return isDisabled
    }

    fun setDisabled(isDisabled: Boolean) {
        this.isDisabled = isDisabled
    }

    fun setRebuildRequired(isRebuildRequired: Boolean) {
        this.isRebuildRequired = isRebuildRequired
    }

    fun isFirstName(): Boolean {
        return isFirstName
    }

    fun isLastName(): Boolean {
        return isLastName
    }

    fun isPrefix(): Boolean {
        return isPrefix
    }

    fun isSuffix(): Boolean {
        return isSuffix
    }

    fun isSubformField(): Boolean {
        return isSubformField
    }

    fun isEncryptedField(): Boolean {
        return isEncryptedField
    }

    fun isLinkedLookup(): Boolean {
        return isLinkedLookup
    }

    fun isFieldActionsExists(): Boolean {
        return isFieldActionsExists
    }

    fun isAnnotate(): Boolean {
        return isAnnotate
    }

    fun isLookup(): Boolean {
        return isLookup
    }

    fun isHasOnUserInput(): Boolean {
        return isHasOnUserInput
    }

    fun isHasOnUserInputForFormula(): Boolean {
        return isHasOnUserInputForFormula
    }

    fun isLinkToMapEnabled(): Boolean {
        return isLinkToMapEnabled
    }


    fun getPrefixLabelName(): String? {
        return prefixLabelName
    }

    fun getFirstNameLabelName(): String? {
        return firstNameLabelName
    }

    fun getLastNameLabelName(): String? {
        return lastNameLabelName
    }

    fun getSuffixLabelName(): String? {
        return suffixLabelName
    }

    fun getAddressLine1LabelName(): String? {
        return addressLine1LabelName
    }

    fun getAddressLine2LabelName(): String? {
        return addressLine2LabelName
    }

    fun getDistrictCityLabelName(): String? {
        return districtCityLabelName
    }

    fun getStateProvinceLabelName(): String? {
        return stateProvinceLabelName
    }

    fun getPostalCodeLabelName(): String? {
        return postalCodeLabelName
    }

    fun getCountryLabelName(): String? {
        return countryLabelName
    }

    companion object {

        /** The digit grouping mark of a currency format: 1 and 2 "1,234.5", 3 "1 234,5", 4 "1.234,5", 5 "1'234.5". */
        @JvmStatic
        fun getThousandSeparatorForFormat(format: Int): String {
            // 0 and any code not listed give an empty string, meaning digits are not grouped.
            return when (format) {
                1, 2 -> ","
                3 -> " "
                4 -> "."
                5 -> "'"
                else -> ""
            }
        }

        @JvmStatic
        fun getDecimalSeparatorForFormat(format: Int): String {
            // Only 3 and 4 use a comma; every other code, 0 included, uses a dot. For example,
            // format 0 shows 1234.5, because its thousand separator is empty.
            return when (format) {
                3, 4 -> ","
                else -> "."
            }
        }

        /** A section counts as hidden offline only when it and every field in it are hidden. */
        @JvmStatic
        fun isSectionHiddenCheckForOffline(sectionField: ZCField): Boolean {
            // all is true on an empty list, so a hidden section with no fields counts as hidden,
            // while a single visible field makes the section count as shown.
            return sectionField.isHidden && sectionField.sectionFieldsObject.all { it.isHidden }
        }
    }
}
