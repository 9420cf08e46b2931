package com.zoho.creator.framework.utils

import android.graphics.Bitmap
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCFieldType.ADDRESS
import com.zoho.creator.framework.model.components.form.ZCFieldType.EXTERNAL_FIELD
import com.zoho.creator.framework.model.components.form.ZCFieldType.FORMULA
import com.zoho.creator.framework.model.components.form.ZCFieldType.NAME
import com.zoho.creator.framework.model.components.form.ZCFieldType.NOTES
import com.zoho.creator.framework.model.components.form.ZCFieldType.SECTION
import com.zoho.creator.framework.model.components.form.ZCFieldType.SIGNATURE
import com.zoho.creator.framework.model.components.form.ZCFieldType.SUB_FORM
import com.zoho.creator.framework.model.components.form.ZCFieldType.URL
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.NoSuchPaddingException
import org.json.JSONException
import org.json.JSONObject

object ZOHOCreatorFormUtil {

    /**
     * Keyed by field name plus the thread's own name. The map is cleared at the start of every
     * check, so its size afterwards counts only the threads started for the current form.
     */
    private val calculateFormulaThreadPoolMap = HashMap<String, CalculateFormulaForInitialValuesThread>()

    private lateinit var condition: Condition
    private var lockForFormulaThread = ReentrantLock()

    /**
     * metaString must be non-null. It becomes the REC_ID and is the only entry in the returned
     * list.
     */
    internal fun insertIntoOfflineTable(
        zcForm: ZCForm,
        action: String,
        metaString: String?,
        tableName: String,
        syncStatus: String
    ): List<String> {
        val fields = zcForm.fields
        val map = HashMap<String, String?>()
        map["REC_ID"] = "${metaString!!}"
        map["APP_OWNER"] = zcForm.appOwner
        map["APP_LINK_NAME"] = zcForm.appLinkName
        map["ERROR_MES"] = ""
        map["SYNC_STATUS"] = syncStatus
        map["FORM_TYPE"] = "${zcForm.formType}"
        val recIds = ArrayList<String>()
        recIds.add(metaString)
        var hiddenFields: String? = ""
        var disabledFields: String? = ""
        for (field in fields) {
            val valuesToMap = getValuesToInsertIntoOfflineTable(field, field.recordValue, zcForm, metaString)
            for ((key, value) in valuesToMap) {
                // Field values are stored under bracketed keys, for example "[Email]". This keeps
                // them apart from the fixed REC_ID and ZC_* columns.
                map["[${key as String}]"] = value as String
            }

            // A hidden section is listed only when the offline section check also reports it
            // hidden. Every other hidden field is always listed. Names are comma-joined, for
            // example "a,b".
            if (field.isHidden && !(field.type == SECTION && !ZCField.isSectionHiddenCheckForOffline(field))) {
                if (hiddenFields!!.isEmpty()) {
                    hiddenFields = field.fieldName
                } else {
                    hiddenFields += "," + field.fieldName!!
                }
            }
            if (field.isDisabled) {
                if (disabledFields!!.isEmpty()) {
                    disabledFields = field.fieldName
                } else {
                    disabledFields += "," + field.fieldName!!
                }
            }
        }
        map["ZC_FORM_HIDDEN_FIELDS"] = hiddenFields
        map["ZC_FORM_DISABLED_FIELDS"] = disabledFields

        val geoLocation = zcForm.geoLocation
        if (zcForm.isGeoLocationEnabled && geoLocation != null) {
            // Stored as "latitude,longitude" with no space, for example "12.9,80.2". The row gets
            // this entry only when geolocation is enabled and a location exists.
            val zcGeoLocation = geoLocation.latitude.toString() + "," + geoLocation.longitude
            map["ZC_GEO_LOCATION"] = zcGeoLocation
        }
        val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
        recordDBHelper.insertValueIntoTableForOfflineSubmissions(tableName, map, "$metaString")
        return recIds
    }

    private fun getValuesToInsertIntoOfflineTable(field: ZCField, value: ZCRecordValue?, form: ZCForm, recId: String?): HashMap<String?, String?> {
        val map = HashMap<String?, String?>()
        if (value != null) {
            if (ZCFieldType.isMultiChoiceField(field.type)) {
                val choiceValues = value.choiceValues
                map[field.fieldName] = ""
                if (choiceValues.size != 0) {
                    val valueBuff = StringBuffer()
                    for (i in choiceValues.indices) {
                        valueBuff.append(choiceValues[i].key)
                        if (i != choiceValues.size - 1) {
                            // Choice keys are joined with this marker instead of a comma. Keys a
                            // and b become "a#@zc_comma@#b". An empty selection stays "".
                            valueBuff.append("#@zc_comma@#")
                        }
                    }
                    map[field.fieldName] = valueBuff.toString()
                }
            } else if (ZCFieldType.isSingleChoiceField(field.type)) {
                map[field.fieldName] = ""
                val choice = value.choiceValue
                if (choice != null) {
                    if (field.type === EXTERNAL_FIELD) {
                        // External fields keep both sides, for example key 5 and value X give
                        // "5#split#X".
                        map[field.fieldName] = choice.key + "#split#" + choice.value
                    } else {
                        if (choice.key == ZCRecordValue.allowOtherChoiceKey) {
                            // For the "other" choice, the user's typed text is appended directly
                            // after the key.
                            map[field.fieldName] = choice.key!! + value.otherChoiceValue
                        } else {
                            map[field.fieldName] = choice.key
                        }
                    }
                }
            } else if (ZCFieldType.isPhotoField(field.type) || SIGNATURE === field.type) {
                val filePath = value.filePath
                var bitmap: Bitmap? = null

                if (filePath.isNotEmpty()) {
                    try {
                        bitmap = getFinalImageFromPath(filePath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: NoSuchAlgorithmException) {
                        e.printStackTrace()
                    } catch (e: NoSuchPaddingException) {
                        e.printStackTrace()
                    } catch (e: InvalidKeyException) {
                        e.printStackTrace()
                    }

                }
                // Falls back to the in-memory bitmap when there is no file path or decoding the
                // file threw.
                if (bitmap == null) {
                    bitmap = value.fileValue
                }

                // Image type 1 is never saved locally. Otherwise the image is written to disk only
                // when the value is empty or is a local path containing "/data/". Any other value,
                // such as an already uploaded reference, is stored as it is.
                if (field.imageType != 1 && (value.value.isEmpty() || value.value.contains("/data/"))) {
                    if (value.isFileSelected && field.imageType != 1 && bitmap != null) {
                        if (SIGNATURE === field.type) {
                            val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
                            recordDBHelper.saveImage(
                                bitmap,
                                ZOHOCreator.getFilesDir().toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId,
                                true
                            )
                        } else {
                            val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
                            recordDBHelper.saveImage(
                                bitmap,
                                ZOHOCreator.getFilesDir().toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId,
                                false
                            )
                        }
                        var fileName = value.fileName
                        // A null or empty file name gets a timestamped default.
                        if (fileName == null || fileName == "") {
                            fileName = "image" + System.currentTimeMillis() + ".jpg"
                        }

                        if (field.isAnnotate && value.annotateJson != null && value.annotateJson!!.isNotEmpty()) {
                            map[field.fieldName] = field.imageType.toString() + "@zcfp@" + ZOHOCreator.getFilesDir().toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId + "@zcfp@" + fileName + "@zcfp@" + value.annotateJson
                        } else {
                            map[field.fieldName] = field.imageType.toString() + "@zcfp@" + ZOHOCreator.getFilesDir().toString() + "/" + form.componentLinkName + "_" + field.fieldName + "_" + recId + "@zcfp@" + fileName
                        }
                    } else if (value.value.isEmpty()) {
                        map[field.fieldName] = ""
                    }
                } else {
                    map[field.fieldName] = value.value
                }
            } else if (ZCFieldType.AUDIO === field.type) {
                if (value.filePath.isNotEmpty()) {
                    if (value.isFileSelected) {
                        var fileName = value.fileName
                        if (fileName == null || fileName == "") {
                            fileName = "audio" + System.currentTimeMillis() + ".mp3"
                        }
                        // Stored as filePath@zcfp@fileName. If a path exists but no file was
                        // selected, no entry is written for this field.
                        map[field.fieldName] = value.filePath + "@zcfp@" + fileName
                    }
                } else {
                    map[field.fieldName] = ""
                }
            } else if (ZCFieldType.VIDEO === field.type) {
                if (value.filePath.isNotEmpty()) {
                    if (value.isFileSelected) {
                        var fileName = value.fileName
                        if (fileName == null || fileName == "") {
                            fileName = "## video" + System.currentTimeMillis() + ".mp3"
                        }
                        map[field.fieldName] = value.filePath + "@zcfp@" + fileName
                    }
                } else {
                    map[field.fieldName] = ""
                }
            } else if (field.type === NAME) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("Prefix", value.prefixValue)
                    jsonObject.put("First_Name", value.firstNameValue)
                    jsonObject.put("Last_Name", value.lastNameValue)
                    jsonObject.put("Suffix", value.suffixValue)

                } catch (e: JSONException) {
                }

                map[field.fieldName] = jsonObject.toString()
            } else if (field.type === ADDRESS) {
                val jsonObject = JSONObject()
                try {
                    jsonObject.put("Address_Line_1", value.addressLine1Value)
                    jsonObject.put("Address_Line_2", value.addressLine2Value)
                    jsonObject.put("City", value.districtCityValue)
                    jsonObject.put("State", value.stateProvinceValue)
                    jsonObject.put("PostalCode", value.postalCodeValue)
                    jsonObject.put("Country", value.countryValue)
                    // LatLong is added when either coordinate is present and is joined with ", ".
                    if (value.latitude.isNotEmpty() || value.longitude.isNotEmpty()) {
                        jsonObject.put("LatLong", value.latitude + ", " + value.longitude)
                    }

                } catch (e: JSONException) {
                }

                map[field.fieldName] = jsonObject.toString()
            } else if (field.type === FORMULA || field.type === NOTES || field.type === SECTION) {
                map[field.fieldName] = value.value
            } else if (!ZCFieldType.isPhotoField(field.type) && field.type !== SIGNATURE) {
                if (field.type === SUB_FORM) {
                    val subForm = field.subForm
                    val subFormEntries = field.addedSubFormEntries
                    val subFormRecIds = ArrayList<String>()
                    for (subFormRecord in subFormEntries) {
                        val subRecValues = subFormRecord.values

                        val subFormMap = HashMap<String, String?>()

                        // Each sub-form row is keyed by the current time in milliseconds, taken
                        // when the row is processed.
                        val subFormRecId = System.currentTimeMillis().toString()
                        subFormRecIds.add(subFormRecId)
                        subFormMap["REC_ID"] = "$subFormRecId"
                        var subFormHiddenFields: String? = ""
                        var subFormDisabledFields: String? = ""
                        for (recordValue in subRecValues) {
                            val subFormField = recordValue.field
                            // Sub-form values recurse with the row's own id, so saved sub-form
                            // images are named after the row, not the parent record.
                            val subFormValueMap = getValuesToInsertIntoOfflineTable(subFormField, recordValue, form, subFormRecId)
                            for ((key, value1) in subFormValueMap) {
                                subFormMap["[" + key as String + "]"] = value1 as String
                            }
                            if (subFormField.isHidden && !(subFormField.type === SECTION && !ZCField.isSectionHiddenCheckForOffline(subFormField))) {
                                if (subFormHiddenFields!!.isEmpty()) {
                                    subFormHiddenFields = subFormField.fieldName
                                } else {
                                    subFormHiddenFields += "," + subFormField.fieldName!!
                                }
                            }
                            if (subFormField.isDisabled) {
                                if (subFormDisabledFields!!.isEmpty()) {
                                    subFormDisabledFields = subFormField.fieldName
                                } else {
                                    subFormDisabledFields += "," + subFormField.fieldName!!
                                }
                            }
                        }
                        subFormMap["ZC_FORM_HIDDEN_FIELDS"] = subFormHiddenFields
                        subFormMap["ZC_FORM_DISABLED_FIELDS"] = subFormDisabledFields
                        val recordDBHelper = ZOHOCreator.getRecordDBHelper()!!
                        // Each sub-form has its own offline table named after the app, owner, form and sub-form
                        recordDBHelper.insertValueIntoTableForOfflineSubmissions("zc_" + form.appLinkName + "_" + form.appOwner + "_" + form.componentLinkName  + "_" + subForm!!.componentLinkName, subFormMap, "$subFormRecId")
                    }
                    // The parent field stores the comma-joined sub-form row ids, for example
                    // "1700,1701". No rows gives "".
                    val recIds = StringBuilder()
                    for (i in subFormRecIds.indices) {
                        recIds.append(subFormRecIds[i])
                        if (i != subFormRecIds.size - 1) {
                            recIds.append(",")
                        }
                    }
                    map[field.fieldName] = recIds.toString()
                } else if (field.type === URL) {
                    map[field.fieldName] = value.urlValueForSubmit
                } else {
                    map[field.fieldName] = value.value
                }
            }
        }
        return map
    }

    @Throws(ZCException::class)
    fun checkAndExecuteFormulaForInitialValues(zcForm: ZCForm) {
        var hasOnUserInputFormulaField = false
        // Thread objects are initialised before any formula thread is started.
        JSONParserKt.initializeThreadObjects()
        val fieldsWithInitialValue = zcForm.fieldsWithInitialValue
        var thread: CalculateFormulaForInitialValuesThread
        // Outside sub-forms, only the first field with an on-user-input formula starts a thread.
        // Within each sub-form, the loop breaks after the first such sub-field, so each sub-form
        // starts at most one thread.
        for (field in fieldsWithInitialValue) {
            if (field.type === SUB_FORM) {
                val subForm = field.subForm!!
                val subFormFields = subForm.fieldsWithInitialValue
                for (subField in subFormFields) {
                    if (subField.isHasOnUserInputForFormula) {
                        thread = CalculateFormulaForInitialValuesThread(subField, zcForm)
                        val threadName = subField.fieldName!! + thread.name
                        thread.threadName = threadName
                        calculateFormulaThreadPoolMap[threadName] = thread
                        thread.start()
                        break
                    }
                }
            } else {
                if (!hasOnUserInputFormulaField && field.isHasOnUserInputForFormula) {
                    hasOnUserInputFormulaField = true
                    thread = CalculateFormulaForInitialValuesThread(field, zcForm)
                    val threadName = field.fieldName!! + thread.name
                    thread.threadName = threadName
                    calculateFormulaThreadPoolMap[threadName] = thread
                    thread.start()
                }
            }
        }
    }

    @Throws(ZCException::class)
    fun checkForInitialValuesToExecuteFormula(zcForm: ZCForm) {
        calculateFormulaThreadPoolMap.clear()
        checkAndExecuteFormulaForInitialValues(zcForm)
        // A fresh condition is created on every call and replaces the one from any earlier form.
        condition = lockForFormulaThread.newCondition()
        // Waits only when at least one formula thread was started. Otherwise the caller returns at
        // once. An interrupt ends the wait silently.
        if (calculateFormulaThreadPoolMap.size > 0) {
            val lockForFormulaThread: Lock = ZOHOCreatorFormUtil.lockForFormulaThread
            lockForFormulaThread.lock()
            try {
                // Block until the formula threads signal the condition
                try {
                    getCondition().await()
                } catch (e: InterruptedException) {
                }

            } finally {
                lockForFormulaThread.unlock()
            }
        }
    }
}
