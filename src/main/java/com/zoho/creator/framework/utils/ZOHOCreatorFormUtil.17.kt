package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCReport

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.runBlocking

object ZOHOCreatorFormUtil {
    
    private var isSubmitWaiting: Boolean = false
    private lateinit var lockForFileUploadThread: ReentrantLock
    private lateinit var fileuploadCondition: Condition
    
    @JvmStatic
    fun getFileDownloadURLForNonAnnotatedOrigImage(recLinkId: String, filepath: String, appOwner: String, appLinkName: String, viewLinkName: String, subFormFieldLinkName: String, fieldLinkName: String, application: ZCApplication? = null): URLPair {
        // The V2 path ignores subFormFieldLinkName; the V1 path ignores application.
        return if (ZOHOCreator.isV2API()) {
            ZCURLNew.getFileDownloadURLV2(appOwner, appLinkName, viewLinkName, recLinkId, fieldLinkName, filepath, null, "nonAnnotatedOrigImg", null, application)
        } else {
            FormAPI.V1.getFileUploadURLForNonAnnotatedOrigImage(recLinkId, filepath, appOwner, appLinkName, viewLinkName, subFormFieldLinkName, fieldLinkName)
        }
    }
    
    @JvmStatic
    fun getBulkSubmitEntryCount(zcForm: ZCForm, listType: Int): Int {
        val recordDBHelper = ZOHOCreator.recordDBHelper
        // Without a record database helper the count is 0 rather than an error.
        if (recordDBHelper == null) {
            return 0
        }
        // Type 0 sums the counts for types 2 and 3; any other type gives 0.
        return when (listType) {
            2 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "2")
            }
            3 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "3")
            }
            0 -> {
                recordDBHelper.getBulkSubmitEntriesCount(zcForm, "2") + recordDBHelper.getBulkSubmitEntriesCount(zcForm, "3")
            }
            else -> {
               0
            }
        }
    }
    
    @JvmStatic
    fun getCoordinates(address: String): String {
        // Without a mobile interface this returns an empty string.
        return ZOHOCreator.mobileInterface?.getCoordinates(address).orEmpty()
    }
    
    @JvmStatic
    fun removePrependedZero(regionCode: String, phonenumber: String): String {
        // Without a mobile interface the number is returned unchanged.
        return ZOHOCreator.mobileInterface?.removePrependedZero(regionCode, phonenumber) ?: phonenumber
    }
    
    @JvmStatic
    fun getInitialRegionCode(zcField: ZCField): String {
        return ZOHOCreator.mobileInterface?.getInitialRegionCode(zcField).orEmpty()
    }
    
    @JvmStatic
    fun getRegionCodeFromNumber(number: String?): String {
        return ZOHOCreator.mobileInterface?.getRegionCodeFromNumber(number).orEmpty()
    }
    
    @JvmStatic
    fun getDialCodeFormRegion(region: String?): String {
        return ZOHOCreator.mobileInterface?.getDialCodeFormRegion(region).orEmpty()
    }
    
    @JvmStatic
    fun downloadAnnotatedJsonForImageSync(isNetworkAvailable: Boolean, recordId: String, report: ZCReport?, zcField: ZCField) {
        // Blocks the calling thread until the download finishes, so it should not be called from
        // the main thread.
        runBlocking {
            downloadAnnotatedJsonForImage(isNetworkAvailable, recordId, report, zcField)
        }
    }
    
    @JvmStatic
    suspend fun downloadAnnotatedJsonForImage(isNetworkAvailable: Boolean, recordId: String, report: ZCReport?, field: ZCField) {
        // The !! throws before any check runs when the field has no record value; the later catch
        // blocks do not cover this line.
        val displayValue = field.recordValue!!.displayValue
        // Returns without a request unless the field is an annotated image with a value, the
        // network is up and a report is given.
        if (field.getType() != ZCFieldType.IMAGE || displayValue == null || displayValue.isEmpty() || !field.isAnnotate
            || !isNetworkAvailable || report == null) {
            return
        }
        try {
            var subFormField: String? = null
            if (field.baseForm!!.baseSubFormField != null) {
                subFormField = field.baseForm!!.baseSubFormField!!.fieldName
            }
            val downUrl = FormAPI.V1.getAnnotateJson(recordId, field.recordValue!!.timeStamp, report.appOwner, report.appLinkName, report.componentLinkName,
                field.getFieldName(), subFormField, report.zCApp)
            val url = URL(
                ZCURL.getURLString(
                    downUrl
                )
            )
            val urlConnection = url.openConnection() as HttpURLConnection

            // OAuth takes precedence; the portal user's auth token is sent only when OAuth is off,
            // the portal ID is non-zero and a user exists.
            if (ZOHOCreator.oAuthImplementationEnabled) {
                val accessToken = ZOHOCreator.zCOAuthHelper!!.getAccessToken()
                urlConnection.setRequestProperty("Authorization", "Zoho-oauthtoken $accessToken")
            }
            else if (ZOHOCreator.getPortalID() != 0L && ZOHOCreator.getZohoUser(true) != null) {
                val user = ZOHOCreator.getZohoUser(true)
                urlConnection.setRequestProperty("Authorization", user!!.authToken)
            }
            // Headers from the URL pair are applied last, so they replace any Authorization header
            // set above with the same key.
            if (downUrl.headers != null) {
                for (header in downUrl.headers!!) {
                    urlConnection.setRequestProperty(header.key, header.value)
                }
            }
            val `in` = BufferedInputStream(urlConnection.inputStream)
            val reader = BufferedReader(InputStreamReader(`in`))
            val result = StringBuilder()
            // Lines are joined without separators, so line breaks in the response are dropped.
            var line = reader.readLine()
            while (line != null) {
                result.append(line)
                line = reader.readLine()
            }
            var jsonString = result.toString()
            // An empty JSON object is stored as an empty string, so "{}" and no response are
            // recorded the same way.
            if (jsonString == "{}") {
                jsonString = ""
            }
            // The same string is passed for both annotate JSON arguments.
            field.recordValue!!.setAnnotateJson(jsonString, jsonString)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    @JvmStatic
    fun checkFileUploadComplete(form: ZCForm) {
        // Signals only when no uploader threads remain and a submit is waiting; otherwise the call
        // does nothing.
        if (form.getFileUploaderThreadPool().size == 0 && isSubmitWaiting) {
            // The condition must be signalled while holding its lock, or signal throws
            // IllegalMonitorStateException.
            lockForFileUploadThread.withLock {
                fileuploadCondition.signal()
                setSubmitWaiting(false)
            }
        }
    }
    
    /**
     * Runs once when the object is first used, so the lock and condition exist before
     * checkFileUploadComplete reads them.
     */
    init {
        lockForFileUploadThread = ReentrantLock()
        fileuploadCondition = lockForFileUploadThread.newCondition()
    }
}
