package com.zoho.creator.framework.utils

import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.api.ReportAPI.V2
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.model.notification.ZCPushNotification
import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.network.PostURLResponse
import com.zoho.creator.framework.user.ZOHOUser
import java.net.URI
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlin.text.Charsets
import kotlin.text.Regex

import kotlinx.coroutines.runBlocking
import org.json.JSONObject

object ZOHOCreator {

    /**
     * A decimalplace of 0 keeps the input's own fraction digits; any other value is handled by
     * rawDataToGivenFormat.
     */
    fun getFormattedCurrencyValue(currencyValue:String, decimalplace:Int): String{
        var stringValue = currencyValue
        // An empty value skips formatting and is returned as empty.
        if(currencyValue.isNotEmpty()){
            try{
                // Parsed only to validate: any text that is not a number is returned unchanged.
                currencyValue.toDouble()
            }catch (e:Exception){
                return stringValue
            }
            if(decimalplace==0){
                var currencyFormat = NumberFormat.getCurrencyInstance(deviceLocale ?: Locale.getDefault())
                currencyFormat.setMaximumFractionDigits(0)
                if (currencyValue.indexOf('.') > -1) {
                    val originnalFormat = currencyValue.substring(currencyValue.indexOf('.') + 1)
                    // Keeps every fraction digit the input had, e.g. "12.50" formats as "12.50"
                    // rather than "13", even though the maximum was set to 0.
                    currencyFormat.minimumFractionDigits = originnalFormat.length
                }
                // Assumes the currency instance is a DecimalFormat; any other NumberFormat makes
                // this cast throw ClassCastException.
                val dcfm = currencyFormat as DecimalFormat
                var dfs = dcfm.decimalFormatSymbols
                // Blanking the symbol leaves only the locale's digits, grouping and spacing, e.g.
                // "1,234.50" in an en-US locale.
                dfs.currencySymbol = ""
                dcfm.decimalFormatSymbols = dfs 
                val formatVal = currencyFormat.format(currencyValue.toDouble())
                val currencyVal = formatVal.toString()
                var start = 0
                // Scan inward from each end, skipping any char <= ' ' (spaces and control chars);
                // a no-break space is above ' ' so it survives here and is stripped by the replace
                // below.
                var end = currencyVal.length -1;  
                var startFound = false
                // Trim characters up to ' ' from both ends
                while (start <= end){
                    var startChar = if(!startFound) 
                                            currencyVal.get(start) <= ' '
                                        else
                                            currencyVal.get(end) <= ' '
                    if (!startFound) {
                        if (!startChar) {
                            startFound = true
                        } else {
                           start++
                        }
                    } else {
                        if (!startChar) {
                            break
                        } else {
                           end--
                        }
                    }
                }
                val trimmedVal = currencyVal.subSequence(start, end+1).toString()
                // Grouping or currency spacing may use U+00A0, which the trim loop keeps, so it is
                // removed from anywhere in the string.
                stringValue = trimmedVal.replace(Regex("\u00a0"), "")
            }
            else{
                stringValue = rawDataToGivenFormat(currencyValue, decimalplace)
            }
        }
        return stringValue
    }
    fun isCodeSignedApp(): Boolean{
        return "true" == isCodeSignedApp
    }

    internal fun isIndividualAppFlow(): Boolean {
        return isCodeSignedApp()
    }

    fun getContactsDomain(): String?{
        return contactsURL
    }
    /**
     * When device is offline, we get all offlined records in an array list, which is displayed as preview report.
     */
    fun loadRecordsFromOfflineSubmissions(zcForm:ZCForm, isAddMode:Boolean)
    {
        val recordDBHelper = ZOHOCreator.recordDBHelper
        // recordDBHelper must already be set; a null helper throws here.
        val recordCompLinkMap = recordDBHelper!!.getActionCompLinkNameFromOfflineTable(isAddMode)
        val offlineRecordIdList = ArrayList<String>()
        if(recordCompLinkMap.size > 0){
            for(i in 0 until recordCompLinkMap.size)
            {
                val recordMap = recordCompLinkMap.get(i)!!
                val recID = recordMap.get("REC_ID")
                val compLinkName = recordMap.get("COMP_LINK_NAME")
                val compID = recordMap.get("COMP_ID")
                // Only offline rows saved for this form's link name are kept; rows for other
                // components are ignored.
                if(compLinkName == zcForm.getComponentLinkName())
                {
                    offlineRecordIdList.add(recID!!)
                }
            }
        }
        var zcFields = zcForm.fields
        val zcFieldList = ArrayList<ZCField>()
        for (z in zcFields.indices) {
            val fl = zcFields[z]
            // Each form field becomes a report column so the offline records can be shown as a
            // preview report; displayName must be non-null.
            val zc = ZCColumn(fl.fieldName, fl.type, fl.displayName!!)
            if (fl.type === ZCFieldType.SUB_FORM)
                zc.subForm = fl.subForm
            zcFieldList.add(zc)
        }
        val recordList = ZCOfflineUtil.getAllOfflinedRecords(offlineRecordIdList,
                        zcForm.getAppLinkName() + "_" + zcForm.getAppOwner() + "_" + zcForm.getComponentLinkName(),
                        zcFields, zcForm)
        // The "_Offline" suffix on name and link name keeps this preview report apart from a real
        // report of the form.
        val dummyReport = ZCReport(zcForm.zcApp, ZCComponentType.REPORT,
                            zcForm.getComponentName() + "_Offline", zcForm.getComponentLinkName() + "_Offline")
        dummyReport.addColumns(zcFieldList)
        dummyReport.addRecords(recordList);
        // The preview replaces currentView, so later code that reads currentView sees this preview
        // report.
        currentView = dummyReport
    }

    @JvmStatic
    @Throws(ZCException::class)
    suspend fun getOnPremiseClientDetails(hostName:String): HashMap<String, Any?> {
        var serverURL:String?
        if(!hostName.startsWith("https://") && !hostName.startsWith("http://")) {
            serverURL = "https://" + hostName;
        }
        else {
            serverURL = hostName;
        }
        if (serverURL!!.endsWith("/")){
            serverURL = serverURL.substring(0, serverURL.length-1);
        }
        var fetchURL = ZCURLNew.getOnPremiseClientDetailsURL(serverURL!!);
        val onPremiseAPIResponse: PostURLResponse = NetworkUtil.postUrlHttpMethod(fetchURL,"On Premise Client Details API","GET", null, true) as PostURLResponse
        val onPremiseClientDetails = onPremiseAPIResponse.response
        val onPremiseClientDetailsMap:HashMap<String,Any?> =  JSONParserNew.parseOnPremiseClientDetails(onPremiseClientDetails)
        // An empty parse result is treated as a failure and raised as a ZCException instead of
        // returning an empty map.
        if(onPremiseClientDetailsMap.isEmpty())
            throw ZCException(getResourceString()!!.getString("an_error_has_occured"), 2,"Client Details is empty")
        if (!onPremiseClientDetailsMap.containsKey("Accounts_URL")){
            onPremiseClientDetailsMap.put("Accounts_URL", serverURL+"/iam")
        }
        return onPremiseClientDetailsMap
    }

    fun getBase64EncodedString(decodedString: String?, flags: Int): String {
        // A null input gives an empty string; anything else is encoded from its UTF-8 bytes.
        return if (decodedString == null) { "" } else
            decodedString.toByteArray(Charsets.UTF_8).let { byteArray ->
            Base64.encodeToString(byteArray, flags)
        }
    }
    fun getComponentDetailsSync(zcApp:ZCApplication, componentLinkNameList:List<String>): List<ZCComponent>{
        // Blocks the calling thread until the fetch ends, so it should not be called on the main
        // thread.
        return runBlocking {
            getComponentDetails(zcApp, componentLinkNameList)
        }
    }

    suspend fun getComponentDetails(zcApplication: ZCApplication, componentLinkNameList:List<String>):List<ZCComponent> {
        val componentDetailsFetchURL = ZCURLNew.getComponentDetailFetchUrl(zcApplication, componentLinkNameList)
        val componentDetails = NetworkUtil.postURLUsingGETMethod(componentDetailsFetchURL, "") as String
        // An empty response body is reported as an error rather than parsed into an empty list.
        if(componentDetails.isEmpty())
            throw ZCException(getResourceString()!!.getString("an_error_has_occured"), 2,"Response is empty")
        return JSONParserNew.parseComponentsDetailsResponse(zcApplication, componentLinkNameList, componentDetails)
    }

    fun parsePushNotification(notificationDataMap:Map<String,String>):ZCPushNotification{
        val pushNotification = JSONParserNew.parsePushNotificationResponse(notificationDataMap)
        return pushNotification
    }

    fun showConsentForInvalidSSLCertificateForDomain(activity:AppCompatActivity, fragment:Fragment?, serverURL:String, requestCode:Int):Boolean{
        // Only the host part of the URL is passed on, so the consent applies per domain, not per
        // path or port.
        val javaURI = URI(serverURL)
        return CustomSocketFactory.showConsentForInvalidSSLCertificateForDomain(activity, fragment, javaURI.getHost(), requestCode)
    }

    /**
     * getWorkSpaceList method to get the all the workspace available for the current user.
     */
    suspend fun getWorkSpaceList(user: ZOHOUser, loadFromMem: Boolean): WorkSpaceInfo? {
        return daggerAppComponent.getWorkSpaceRepository().getWorkSpaceInfo(loadFromMem)
    }

    @Throws(InterruptedException::class)
    fun checkAuditForPrintSync(component:ZCReport, recordCount:Int):Boolean{
        return runBlocking {
            checkAuditForPrint(component, recordCount)
        }
    }
    suspend fun checkAuditForPrint(currentView:ZCReport, exportRecordCount:Int):Boolean{
        val criteriaParams = java.util.ArrayList<BasicNameValuePair>()
        ZOHOCreatorReportUtil.addCriteriaParamsForRecordsFetch(currentView, false, criteriaParams)
        val urlString = V2.printExportAuditURL(currentView.zcApp, currentView.componentLinkName, null, "print", exportRecordCount, criteriaParams)

        val strRes = NetworkUtil.postURLUsingPostMethod(urlString,"") as String
        var status:Boolean = false
        try {
            val responseJSON = JSONObject(strRes);
            if (responseJSON.has("code") ) {
                // Only a response code of 3000 allows printing; a missing code, another code or a
                // body that is not JSON all give false.
                status = responseJSON.getInt("code") == 3000;
            }
        } catch (e:Exception){
        }
        return status
    }
    suspend fun setDefaultWorkSpaceForUser(zcWorkSpace: ZCWorkSpace): Boolean {
        val setDefaultWSURL = ZCURLNew.getSetDefaultWorkSpaceURLV2(zcWorkSpace.name)
        val response = NetworkUtil.postURLUsingPostMethod(setDefaultWSURL, "") as String
        val status = JSONParserNew.parseSetDefaultWorkSpaceAPIResponse(response)
        // The stored and in-memory default change only after the server confirms it; with no
        // current user, nothing is updated locally.
        if (status) {
            val user = ZOHOUser.getCurrentUser()
            if (user != null) {
                user.defaultWorkSpaceId = zcWorkSpace.workSpaceId
                daggerAppComponent.getUserRepository().setDefaultWorkSpaceId(zcWorkSpace.workSpaceId)
            }
        }
        return status
    }


}
