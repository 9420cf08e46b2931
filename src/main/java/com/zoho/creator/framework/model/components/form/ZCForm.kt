/*
 * Holds one loaded form's fields, buttons and per-use state, and turns the fields' current record
 * values into what a submit or a script call sends. Fields come in through addFields, which fills
 * both the ordered list and the name map that getField reads. Every serializer walks the fields,
 * skips the types isValueSentToServer rejects and converts each value with getValueForSubmit,
 * producing request params, a {"data":…} JSON object or a <fields> XML string. Bulk edit state
 * (viewForBulkEdit, bulkEditFields, editRecordIds) narrows what the JSON and XML submits send and
 * adds a criteria. Background uploads are tracked by thread name in a concurrent map and a locked
 * failure list, and subform row scripts go to the V1 or V2 helpers depending on
 * ZOHOCreator.isV2API.
 */
package com.zoho.creator.framework.model.components.form

import android.graphics.Bitmap
import android.location.Location
import android.util.LruCache
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * A form with its fields and buttons, as loaded for one use: formType says what it was opened for
 * (1 add, 2 add from a report, 3 edit, 4 bulk edit, 5 add to a lookup). A subform is a ZCForm
 * too, reached through its subform field and pointing back to it with baseSubFormField. Many
 * properties can also be read and set through get/is/set functions, as callers use both forms.
 */
class ZCForm : ZCComponent {

    /**
     * Read only by hasOnLoad, which picks one of the two flags according to formType.
     */
    private val hasAddOnLoad: Boolean
    private val hasEditOnLoad: Boolean
    var successMessage: String = ""
    @get:JvmName("dateFormatProp")
    var dateFormat: String = ""
    @get:JvmName("timeZoneProp")
    var timeZone: String = ""
    @get:JvmName("isStateLessProp")
    var isStateLess = false
    var isFeedbackForm = false
    @get:JvmName("isAllowBulkSubmitProp")
    var isAllowBulkSubmit = false
    @get:JvmName("isGeoLocationEnabledProp")
    var isGeoLocationEnabled = false
    @get:JvmName("geoLocationProp")
    var geoLocation: Location? = null

    /** 1 lays fields out with labels on the left, 2 and 3 with labels above. */
    var formLayoutType = 1

    /**
     * Read by hasOnLoad: 3 and 4 select the edit on-load flag, and any other value selects the add
     * one.
     */
    @get:JvmName("formTypeProp")
    @set:JvmName("formTypeProp")
    var formType = 1

    /**
     * fieldList keeps declaration order for the serializers, and fieldsByName serves getField.
     * addFields is the only code here that fills both, so fields must come in through it for
     * getField to find them.
     */
    private val fieldList = ArrayList<ZCField>()
    private val fieldsByName = HashMap<String, ZCField>()
    val buttons: MutableList<ZCButton> = ArrayList()
    var rules: List<ZCRule>? = null
    val fieldsWithInitialValue: MutableList<ZCField> = ArrayList()
    var onLoadInputScanningList: List<ZCField>? = null

    /** Alert messages the form's scripts sent back. */
    val alertMessages: MutableList<String> = ArrayList()

    @get:JvmName("baseLookupFieldProp")
    var baseLookupField: ZCField? = null
    @get:JvmName("baseSubFormFieldProp")
    @set:JvmName("baseSubFormFieldProp")
    var baseSubFormField: ZCField? = null

    @get:JvmName("viewForAddProp")
    @set:JvmName("viewForAddProp")
    var viewForAdd: ZCReport? = null
    @get:JvmName("viewForEditProp")
    var viewForEdit: ZCReport? = null
    @get:JvmName("viewForBulkEditProp")
    var viewForBulkEdit: ZCReport? = null
    @get:JvmName("viewForEditRecordIDProp")
    var viewForEditRecordID: String? = null
    /**
     * Holds IDs in the order addEditRecord adds them; for a bulk edit they become the criteria in
     * getJsonData. getEditRecords and editRecords return this same list, not a copy.
     */
    private val editRecordIds = ArrayList<String>()
    /**
     * Read by fieldsToSubmit only while viewForBulkEdit is set; addBulkEditField keeps each field
     * at most once.
     */
    val bulkEditFields: MutableList<ZCField> = ArrayList()

    @get:JvmName("isOfflineEntryEditProp")
    @set:JvmName("isOfflineEntryEditProp")
    var isOfflineEntryEdit = false
    @get:JvmName("offlineEntryToEditRecordIdProp")
    @set:JvmName("offlineEntryToEditRecordIdProp")
    var offlineEntryToEditRecordId: String? = null

    /**
     * Only the setter is renamed, because the explicit setRulesRunning below would clash with it.
     */
    @set:JvmName("isRulesRunningProp")
    var isRulesRunning = false
    @set:JvmName("isSubmittingOnlineProp")
    var isSubmittingOnline = false

    /**
     * A second name for isSubmittingOnline with no storage of its own, so both read and write the
     * same flag.
     */
    var submittingOnline: Boolean
        @JvmName("submittingOnlineProp") get() = isSubmittingOnline
        @JvmName("submittingOnlineProp") set(value) {
            isSubmittingOnline = value
        }

    /** File uploads running in the background, by thread name. */
    @get:JvmName("fileUploaderThreadPoolProp")
    val fileUploaderThreadPool: MutableMap<String, FileUploaderThread> = ConcurrentHashMap()
    /**
     * Holds values whose upload failed, or that initiateBackgroundFileUpload left for a bulk
     * submit; addToFailedFileuploadFields, which writes to it, locks on this list.
     */
    @get:JvmName("failedFileuploadListProp")
    val failedFileuploadList: MutableList<ZCRecordValue> = ArrayList()

    /**
     * An Android LruCache without a sizeOf override counts entries, so it holds at most 8 bitmaps
     * and evicts the least recently used one when a ninth is put.
     */
    private val bitmapCache = LruCache<String, Bitmap>(8)

    constructor(
        appOwner: String, appLinkName: String, componentName: String, componentLinkName: String, sequenceNumber: Int,
        hasAddOnLoad: Boolean, hasEditOnLoad: Boolean, successMessage: String, queryString: String?, isStateLess: Boolean,
        dateFormat: String, timeZone: String, isFeedbackForm: Boolean, formLayoutType: String, isAllowBulkSubmit: Boolean
    ) : super(appOwner, appLinkName, ZCComponentType.FORM, componentName, componentLinkName, sequenceNumber) {
        this.hasAddOnLoad = hasAddOnLoad
        this.hasEditOnLoad = hasEditOnLoad
        this.successMessage = successMessage
        this.queryString = queryString
        this.isStateLess = isStateLess
        this.dateFormat = dateFormat
        this.timeZone = timeZone
        this.isFeedbackForm = isFeedbackForm
        // A layout string that is not a number falls back to 1: "2" gives 2 and "abc" gives 1.
        this.formLayoutType = formLayoutType.toIntOrNull() ?: 1
        this.isAllowBulkSubmit = isAllowBulkSubmit
    }

    /**
     * Built from an application with sequence number -1; the success message, formats, layout and
     * flags keep their defaults.
     */
    constructor(zcApp: ZCApplication, componentName: String, componentLinkName: String, hasAddOnLoad: Boolean, hasEditOnLoad: Boolean) :
            super(zcApp, ZCComponentType.FORM, componentName, componentLinkName, -1) {
        this.hasAddOnLoad = hasAddOnLoad
        this.hasEditOnLoad = hasEditOnLoad
    }

    @get:JvmName("fieldsProp")
    val fields: ArrayList<ZCField>
        get() = fieldList

    val fieldHashMap: Map<String, ZCField>
        get() = fieldsByName

    /**
     * Each field gets this form as its baseForm. A repeated fieldName adds a second list entry,
     * but the map keeps only the last field.
     */
    fun addFields(fields: List<ZCField>) {
        for (field in fields) {
            field.baseForm = this
            fieldList.add(field)
            fieldsByName[field.fieldName] = field
        }
    }

    /**
     * The field with the given link name. "subform.field" names a field of a subform: it is looked
     * up in the subform field's form. Null when there is no such field.
     */
    fun getField(fieldLinkName: String): ZCField? {
        // The full name is tried first, so a top-level field whose name contains a dot is found
        // before any subform split.
        val field = fieldsByName[fieldLinkName]
        if (field != null) {
            return field
        }
        val dotIndex = fieldLinkName.indexOf('.')
        // The name splits at the first dot, but only when the dot is not the first character:
        // "items.qty" looks up qty in the form of the items field. The rest goes through this
        // method again, so deeper names nest the same way, and a missing field or subform gives
        // null.
        if (dotIndex > 0) {
            val subForm = fieldsByName[fieldLinkName.substring(0, dotIndex)]?.subForm ?: return null
            return subForm.getField(fieldLinkName.substring(dotIndex + 1))
        }
        return null
    }

    /** Whether the form has a script to run when it opens: the edit one for edits, else the add one. */
    fun hasOnLoad(): Boolean {
        // formType 3 (edit) and 4 (bulk edit) use hasEditOnLoad, while 1, 2, 5 and any other value
        // use hasAddOnLoad.
        return if (formType == 3 || formType == 4) hasEditOnLoad else hasAddOnLoad
    }

    fun addEditRecord(recordId: String) {
        editRecordIds.add(recordId)
    }

    fun getEditRecords(): List<String> {
        return editRecordIds
    }

    val editRecords: List<String>
        @JvmName("editRecordsProp") get() = editRecordIds

    fun addBulkEditField(field: ZCField) {
        // contains compares with equals, so a field equal to one already present is not added
        // twice.
        if (!bulkEditFields.contains(field)) {
            bulkEditFields.add(field)
        }
    }

    fun removeBulkEditField(field: ZCField) {
        bulkEditFields.remove(field)
    }

    fun setRulesRunning(isRulesRunning: Boolean) {
        this.isRulesRunning = isRulesRunning
    }

    // Files

    fun addToFailedFileuploadFields(recordValue: ZCRecordValue) {
        // Locks on the list itself so that the contains check and the add cannot interleave with
        // another thread's add.
        synchronized(failedFileuploadList) {
            if (!failedFileuploadList.contains(recordValue)) {
                failedFileuploadList.add(recordValue)
            }
        }
    }

    /**
     * Returns the live list, the same object that addToFailedFileuploadFields locks on.
     */
    fun getFailedFileuploadList(): MutableList<ZCRecordValue> {
        return failedFileuploadList
    }

    fun removeFileuploadThread(threadName: String) {
        fileUploaderThreadPool.remove(threadName)
    }

    /** Stops and forgets the upload of a file the user removed. */
    fun clearFileUploadThread(threadName: String?) {
        if (threadName == null) {
            return
        }
        // remove returns the thread only while it is still registered, so a second call with the
        // same name does nothing.
        val thread = fileUploaderThreadPool.remove(threadName) ?: return
        // The flag is set before interrupt, so it is already true by the time the thread can see
        // the interrupt.
        thread.isInteruptionOccured = true
        thread.interrupt()
    }

    fun getCacheKeyForBitmap(field: ZCField): String? {
        // There is no key when the field has no value, or when both filePath and value are empty.
        val recordValue = field.recordValue ?: return null
        if (recordValue.filePath.isEmpty() && recordValue.value.isEmpty()) {
            return null
        }
        // filePath is preferred over value: form "orders", field "photo" and filePath "a.jpg" give
        // "orders_photo_a.jpg", while an empty filePath with value "123" gives "orders_photo_123".
        return componentLinkName + "_" + field.fieldName + "_" + recordValue.filePath.ifEmpty { recordValue.value }
    }

    fun getBitmapFromCache(cacheKey: String?): Bitmap? {
        // A null key, as getCacheKeyForBitmap gives for an empty field, simply misses.
        return if (cacheKey == null) null else bitmapCache.get(cacheKey)
    }

    fun addBitmapToCache(cacheKey: String, bitmap: Bitmap) {
        bitmapCache.put(cacheKey, bitmap)
    }

    // Values sent to the server

    /** The fields a submit sends: for bulk edit only those picked for it. */
    private val fieldsToSubmit: List<ZCField>
        get() = if (viewForBulkEdit != null) bulkEditFields else fieldList

    /** The field values as request parameters, for the calls that take them so. */
    val fieldParamValues: MutableList<BasicNameValuePair>
        get() = getFieldParamValues(false)

    /**
     * Walks every field in fieldList, whatever bulkEditFields holds. Fields without a record
     * value, or with a type that isValueSentToServer rejects, are left out, and zc_callback=true
     * goes last when asked for.
     */
    fun getFieldParamValues(isCallbackPrompt: Boolean): MutableList<BasicNameValuePair> {
        val params = ArrayList<BasicNameValuePair>()
        for (field in fieldList) {
            val recordValue = field.recordValue ?: continue
            if (!isValueSentToServer(field)) {
                continue
            }
            addFieldValueInParam(field, recordValue, params)
        }
        if (isCallbackPrompt) {
            params.add(BasicNameValuePair("zc_callback", "true"))
        }
        return params
    }

    /** The values of the fields a lookup field's choices are filtered by. */
    fun getDependentFieldsValuesAsParams(field: ZCField?): List<BasicNameValuePair> {
        val params = ArrayList<BasicNameValuePair>()
        if (field != null) {
            for (filterFieldName in field.lookupFilterFields) {
                // Names go through getField, so a "subform.field" name resolves too. Names with no
                // field or no value are skipped, and unlike getFieldParamValues the type filter is
                // not applied.
                val filterField = getField(filterFieldName) ?: continue
                val recordValue = filterField.recordValue ?: continue
                addFieldValueInParam(filterField, recordValue, params)
            }
        }
        return params
    }

    private fun addFieldValueInParam(field: ZCField, recordValue: ZCRecordValue, params: MutableList<BasicNameValuePair>) {
        val value = getValueForSubmit(field, recordValue)
        // Multi-choice keys come back as a JSONArray and are joined with commas, so keys 3 and 7
        // give "3,7". Other values use their toString, so name and address objects become JSON
        // text.
        if (value is JSONArray) {
            val keys = ArrayList<String>()
            for (index in 0 until value.length()) {
                keys.add(value.get(index).toString())
            }
            params.add(BasicNameValuePair(field.fieldName, keys.joinToString(",")))
        } else {
            params.add(BasicNameValuePair(field.fieldName, value.toString()))
        }
    }

    /** {"data":{field: value, ...}} with the values a submit sends. */
    fun getJsonDataForSubmitV2(isCallbackPrompt: Boolean): String {
        // Serializes fieldsToSubmit, so a bulk edit sends only its picked fields, plus the
        // criteria added in getJsonData.
        return getJsonData(fieldsToSubmit, isCallbackPrompt).toString()
    }

    fun getJsonStringForSubmit(isCallbackPrompt: Boolean): String {
        return getJsonDataForSubmitV2(isCallbackPrompt)
    }

    /** {"data":{field: value, ...}} with every field, for scripts run while the form is filled in. */
    fun getJsonDataForWorkflowActionV2(isCallbackPrompt: Boolean): JSONObject {
        // Uses every field even during a bulk edit, though the criteria is still added while
        // viewForBulkEdit is set.
        return getJsonData(fieldList, isCallbackPrompt)
    }

    private fun getJsonData(fields: List<ZCField>, isCallbackPrompt: Boolean): JSONObject {
        val data = getValuesAsJson(fields)
        if (isCallbackPrompt) {
            // Here zc_callback sits inside the data object as a boolean, while the param and XML
            // forms add it as a separate entry with the text true.
            data.put("zc_callback", true)
        }
        val json = JSONObject().put("data", data)
        // IDs appear in addEditRecord order, and with no IDs the prefix and postfix alone give the
        // criteria "()".
        if (viewForBulkEdit != null) {
            // the records a bulk edit changes, as "(ID == 1 || ID == 2)"
            json.put("criteria", editRecordIds.joinToString(" || ", "(", ")") { "ID == $it" })
        }
        return json
    }

    private fun getValuesAsJson(fields: List<ZCField>): JSONObject {
        val data = JSONObject()
        for (field in fields) {
            // Fields without a record value are skipped, so they are absent from data instead of
            // being sent empty.
            val recordValue = field.recordValue ?: continue
            if (isValueSentToServer(field)) {
                data.put(field.fieldName, getValueForSubmit(field, recordValue))
            }
        }
        return data
    }

    /**
     * <fields><field name="..."><value>...</value></field>...</fields>, a choice field with one
     * value element per picked choice and a subform with one record element per row.
     */
    fun getXMLStringForSubmit(isCallbackPrompt: Boolean): String {
        val xml = StringBuilder("<fields>")
        // Fields with no record value are dropped before writing, so a subform field with no value
        // of its own writes none of its rows.
        appendXmlFields(xml, fieldsToSubmit.mapNotNull { field -> field.recordValue?.let { Pair(field, it) } })
        if (isCallbackPrompt) {
            xml.append("<field name=\"zc_callback\"><value>true</value></field>")
        }
        return xml.append("</fields>").toString()
    }

    private fun appendXmlFields(xml: StringBuilder, values: List<Pair<ZCField, ZCRecordValue>>) {
        for ((field, recordValue) in values) {
            if (!isValueSentToServer(field)) {
                continue
            }
            // Field names, record ids and values are all escaped, since any of them may hold
            // markup characters.
            xml.append("<field name=\"").append(escapeXml(field.fieldName)).append("\">")
            if (field.type == ZCFieldType.SUB_FORM) {
                // Each row is written through this same method over its own values, so the type
                // filter and escaping apply inside rows and nested subforms recurse.
                for (row in field.getSubFormEntries()) {
                    xml.append("<record id=\"").append(escapeXml(row.recordId)).append("\">")
                    appendXmlFields(xml, row.getValues().map { Pair(it.field, it) })
                    xml.append("</record>")
                }
            } else {
                val value = getValueForSubmit(field, recordValue)
                // A multi-choice array gives one value element per key; any other value, including
                // name and address JSON text, gives a single element.
                if (value is JSONArray) {
                    for (index in 0 until value.length()) {
                        xml.append("<value>").append(escapeXml(value.get(index).toString())).append("</value>")
                    }
                } else {
                    xml.append("<value>").append(escapeXml(value.toString())).append("</value>")
                }
            }
            xml.append("</field>")
        }
    }

    private fun escapeXml(text: String): String {
        // & is replaced first, so the & in the entities added by the later replacements is not
        // escaped a second time; apostrophes are left as they are.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }

    // Scripts of subform rows. This form is the parent form; subFormField says which subform.

    suspend fun onAddRowForSubForm(subFormField: ZCField) {
        // A subform field with no subform does nothing. Otherwise isV2API picks the V2 helper or
        // the older one, and both get the current row position.
        val subForm = subFormField.subForm ?: return
        if (ZOHOCreator.isV2API) {
            ZOHOCreatorFormUtil.executeSubFormOnAddRowV2(this, subFormField.fieldName, subForm, subFormField.subFormEntryPosition)
        } else {
            ZOHOCreatorFormUtil.executeSubFormOnAddRow(this, subFormField.fieldName, subForm, subFormField.subFormEntryPosition)
        }
    }

    /** Runs the subform's on-delete-row script for the row at subFormEntryPosition. */
    suspend fun onDeleteRowForSubFormNew(subFormField: ZCField) {
        val subForm = subFormField.subForm ?: return
        val position = subFormField.subFormEntryPosition
        // subFormEntryPosition is 1-based, so position 3 reads the third row (index 2). A position
        // with no row, such as 0, sends "-1", the same marker getValueForSubmit treats as a row
        // without an ID.
        val rowId = subFormField.getSubFormEntries().getOrNull(position - 1)?.recordId ?: "-1"
        if (ZOHOCreator.isV2API) {
            ZOHOCreatorFormUtil.executeSubFormOnDeleteRowV2(this, subFormField.fieldName, rowId, position, subForm)
        } else {
            ZOHOCreatorFormUtil.executeSubFormOnDeleteRow(this, subFormField.fieldName, rowId, position, subForm)
        }
    }

    /** Runs the on-user-input script of a field of this subform, for the row being edited. */
    suspend fun onUserInputForSubFormField(field: ZCField) {
        // Always asks for a rebuild and never runs as a callback prompt.
        runSubFormFieldScript(field, false, true, false)
    }

    /**
     * Runs the formula part of a subform field's on-user-input script for the row being edited.
     * The values always go to that row; isGetFormulaValuesToStoreInDefaultRecord is not told
     * apart.
     */
    suspend fun onUserInputForSubFormFieldForFormula(field: ZCField, isRebuildRequired: Boolean, isGetFormulaValuesToStoreInDefaultRecord: Boolean, isCallbackPrompt: Boolean) {
        runSubFormFieldScript(field, true, isRebuildRequired, isCallbackPrompt)
    }

    private suspend fun runSubFormFieldScript(field: ZCField, isFormula: Boolean, isRebuildRequired: Boolean, isCallbackPrompt: Boolean) {
        // Works only on the subform's own form: without baseSubFormField it returns without
        // running anything. The row position and id are worked out as in onDeleteRowForSubFormNew.
        val subFormField = baseSubFormField ?: return
        val position = subFormField.subFormEntryPosition
        val rowId = subFormField.getSubFormEntries().getOrNull(position - 1)?.recordId ?: "-1"
        if (ZOHOCreator.isV2API) {
            ZOHOCreatorFormUtil.executeSubformFieldOnUserInputV2(field.fieldName, this, isFormula, position, rowId, isRebuildRequired, isCallbackPrompt, false)
        } else {
            ZOHOCreatorFormUtil.executeSubformFieldOnUserInput(field.fieldName, this, isFormula, position, rowId, isRebuildRequired, isCallbackPrompt, false)
        }
    }


    /**
     * The explicit getters and setters from here on mirror the properties for callers that use the
     * function form, and each one reads or writes the same backing field.
     */
    fun getFormType(): Int {
        return formType
    }

    fun setFormType(formType: Int) {
        this.formType = formType
    }

    fun getFields(): ArrayList<ZCField> {
        return fields
    }

    fun getBaseLookupField(): ZCField? {
        return baseLookupField
    }

    fun getBaseSubFormField(): ZCField? {
        return baseSubFormField
    }

    fun setBaseSubFormField(baseSubFormField: ZCField?) {
        this.baseSubFormField = baseSubFormField
    }

    fun getDateFormat(): String {
        return dateFormat
    }

    fun getTimeZone(): String {
        return timeZone
    }

    fun getFileUploaderThreadPool(): MutableMap<String, FileUploaderThread> {
        return fileUploaderThreadPool
    }

    fun getGeoLocation(): Location? {
        return geoLocation
    }

    fun isAllowBulkSubmit(): Boolean {
        return isAllowBulkSubmit
    }

    fun isGeoLocationEnabled(): Boolean {
        return isGeoLocationEnabled
    }

    fun isOfflineEntryEdit(): Boolean {
        return isOfflineEntryEdit
    }

    fun setOfflineEntryEdit(isOfflineEntryEdit: Boolean) {
        this.isOfflineEntryEdit = isOfflineEntryEdit
    }

    fun isStateLess(): Boolean {
        return isStateLess
    }

    fun setSubmittingOnline(isSubmittingOnline: Boolean) {
        this.isSubmittingOnline = isSubmittingOnline
    }

    fun getOfflineEntryToEditRecordId(): String? {
        return offlineEntryToEditRecordId
    }

    fun setOfflineEntryToEditRecordId(offlineEntryToEditRecordId: String?) {
        this.offlineEntryToEditRecordId = offlineEntryToEditRecordId
    }

    fun getViewForAdd(): ZCReport? {
        return viewForAdd
    }

    fun setViewForAdd(viewForAdd: ZCReport?) {
        this.viewForAdd = viewForAdd
    }

    fun getViewForBulkEdit(): ZCReport? {
        return viewForBulkEdit
    }

    fun getViewForEdit(): ZCReport? {
        return viewForEdit
    }

    fun getViewForEditRecordID(): String? {
        return viewForEditRecordID
    }

    companion object {

        /**
         * Starts uploading a picked file in the background. In a bulk submit nothing runs now: the
         * value is left for the submit to upload.
         */
        @JvmStatic
        fun initiateBackgroundFileUpload(recordValue: ZCRecordValue, form: ZCForm, isBulkSubmit: Boolean) {
            // The value goes on the failed list instead, where failed uploads also land, so the
            // submit can pick it up there.
            if (isBulkSubmit) {
                form.addToFailedFileuploadFields(recordValue)
                return
            }
            val thread = FileUploaderThread(recordValue, form, true)
            // System.nanoTime keeps the names of two uploads of the same field apart, e.g.
            // "FileUpload_photo_" followed by the current nanoTime.
            val threadName = "FileUpload_" + recordValue.field.fieldName + "_" + System.nanoTime()
            thread.threadName = threadName
            // Stored on the value so that clearFileUploadThread can later find and stop this
            // upload by its name.
            recordValue.fileUploaderThreadId = threadName
            // Registered before start, so the entry exists for the whole time the thread runs.
            form.fileUploaderThreadPool[threadName] = thread
            thread.start()
        }

        /** Values the server works out itself, and fields without values, are not sent. */
        private fun isValueSentToServer(field: ZCField): Boolean {
            // Decides by type alone: the layout types, FORMULA, AUTO_NUMBER and UNKNOWN are never
            // sent, and every other type is sent whatever its value.
            return when (field.type) {
                ZCFieldType.SECTION, ZCFieldType.NOTES, ZCFieldType.FORMULA, ZCFieldType.AUTO_NUMBER, ZCFieldType.UNKNOWN -> false
                else -> true
            }
        }

        /**
         * The value of a field as it is sent: choice keys (an array for multi-choice fields, the
         * typed text for the "other" choice), name and address parts as objects, subform rows as an
         * array of objects, uploaded files by their id, anything else as its text.
         */
        internal fun getValueForSubmit(field: ZCField, recordValue: ZCRecordValue): Any {
            val type = field.type
            return when {
                // Multi-choice is tested before single-choice, but the two sets share no type, so
                // the order does not change the result.
                ZCFieldType.isMultiChoiceField(type) -> JSONArray(recordValue.choiceValues.map { it.key })
                ZCFieldType.isSingleChoiceField(type) -> {
                    val choice = recordValue.choiceValue
                    // No choice gives an empty string. The allow-other key is replaced by the text
                    // typed for it, and any other choice is sent as its key.
                    if (choice == null) "" else if (choice.key == ZCRecordValue.allowOtherChoiceKey) recordValue.otherChoiceValue else choice.key
                }
                type == ZCFieldType.NAME -> JSONObject()
                    .put("prefix", recordValue.prefixValue)
                    .put("first_name", recordValue.firstNameValue)
                    .put("last_name", recordValue.lastNameValue)
                    .put("suffix", recordValue.suffixValue)
                type == ZCFieldType.ADDRESS -> {
                    val address = JSONObject()
                        .put("address_line_1", recordValue.addressLine1Value)
                        .put("address_line_2", recordValue.addressLine2Value)
                        .put("district_city", recordValue.districtCityValue)
                        .put("state_province", recordValue.stateProvinceValue)
                        .put("postal_Code", recordValue.postalCodeValue)
                        .put("country", recordValue.countryValue)
                    // Latitude and longitude are added together when either one is non-empty, so a
                    // single empty coordinate is sent as an empty string.
                    if (recordValue.latitude.isNotEmpty() || recordValue.longitude.isNotEmpty()) {
                        address.put("latitude", recordValue.latitude).put("longitude", recordValue.longitude)
                    }
                    address
                }
                type == ZCFieldType.SUB_FORM -> {
                    val rows = JSONArray()
                    for (row in field.getSubFormEntries()) {
                        val rowJson = JSONObject()
                        // Rows whose recordId is "-1" are sent without an ID, and all other rows
                        // carry theirs as ID.
                        if (row.recordId != "-1") {
                            rowJson.put("ID", row.recordId)
                        }
                        for (rowValue in row.getValues()) {
                            // Row values pass the same type filter and conversion as top-level
                            // fields, so nested subforms recurse.
                            if (isValueSentToServer(rowValue.field)) {
                                rowJson.put(rowValue.field.fieldName, getValueForSubmit(rowValue.field, rowValue))
                            }
                        }
                        rows.put(rowJson)
                    }
                    rows
                }
                // With no selected AR model an empty string is sent.
                type == ZCFieldType.AR_FIELD -> recordValue.selectedARModel?.let { JSONParserNew.getARModelValueJSON(it) } ?: ""
                // The uploaded file's id is preferred, and value is sent when fileValueId is
                // empty.
                ZCFieldType.isMediaField(type) -> recordValue.fileValueId.ifEmpty { recordValue.value }
                else -> recordValue.value
            }
        }
    }
}
