package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.BasicNameValuePair
import com.zoho.creator.framework.utils.URLPair
import com.zoho.creator.framework.utils.ZCAPI
import com.zoho.creator.framework.utils.ZCURL
import com.zoho.creator.framework.utils.ZCURLNew
import com.zoho.creator.framework.utils.ZOHOCreator

import java.util.ArrayList
import java.util.HashMap

object V2 {

    fun formMetaURL(appLinkName:String,compLinkName:String,appOwner:String,
                    formAccessType:Int,additionalParams:List<BasicNameValuePair>?,
                    fromOfflineManager:Boolean, application: ZCApplication? = null):URLPair
    {
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("id_required","true"))
        // Caller params are appended after the fixed ones, so a caller-supplied key with the same
        // name is sent as a second entry rather than replacing the first.
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }

        // isOffline is added only for offline-manager requests, so online requests omit the key
        // entirely.
        if(fromOfflineManager)
        {
            params.add(BasicNameValuePair("isOffline","true"))
        }
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.getDeviceLocale().language+"_"+ZOHOCreator.getDeviceLocale().country))
        // The per-app language key is the link name and owner joined by an underscore, e.g.
        // "sales_jdoe". zc_language is sent only when a language was chosen for that app.
        // zc_locale is always sent, as device language and country, e.g. "en_US".
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        val headers = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+compLinkName+"/meta",params,null,headers)
    }


    fun editFormMetaURL(appOwner:String, appLinkName:String, viewLinkName:String, formLinkName:String,
                        recordLinkId:String,additionalParams:List<BasicNameValuePair>,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        // Access type 3 is hard-coded here for edit-form metadata. viewLinkName and ID identify
        // the record being edited.
        params.add(BasicNameValuePair("formAccessType","3"))
        params.add(BasicNameValuePair("id_required","true"))
        params.addAll(additionalParams)
        params.add(BasicNameValuePair("viewLinkName",viewLinkName))
        params.add(BasicNameValuePair("ID",recordLinkId))
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        val headers = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/meta",params,null,headers)
    }


    fun submitRecordURL(appOwner:String, appLinkName:String, compLinkName:String,
                        addingRelatedRecord:Boolean, additionalParams:List<BasicNameValuePair>?, application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()

        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }

        val zcURL = ZCURL.getCreatorServerURL()

        val header = ZCURLNew.getHeaderForForm(application)

        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+compLinkName,params,null,header)
    }


    fun editRecordURL(appOwner:String,appLinkName:String,reportLinkName:String?,
                      recordId:String?,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        val zcURL = ZCURL.getCreatorServerURL()
        val header = ZCURLNew.getHeaderForForm(application)
        // A null reportLinkName or recordId is concatenated as the text "null" in the path.
        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"report"+"/"+reportLinkName+"/"+recordId,params,null,header)
    }

    fun bulkEditRecordURL(appOwner:String,appLinkName:String,
                          reportLinkName:String?,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val params = ZCURL.getDefaultParams()
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }

        val zcURL = ZCURL.getCreatorServerURL()

        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(zcURL+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"report"+"/"+reportLinkName,params,null,header)
    }

    fun bulkEditFormMetaURL(zcApp:ZCApplication,viewLinkName:String,formLinkName:String):URLPair
    {
        val appOwner = zcApp.getAppOwner()
        val appLinkName = zcApp.getAppLinkName()
        val apiDetails = ZCAPI("Bulk Edit Form",appLinkName,appOwner,ZCComponentType.REPORT,viewLinkName,null)

        val params = ZCURL.getDefaultParams()
        // Bulk edit uses access type 4 and the report's view link name. The ZCAPI details are
        // tagged as a REPORT component while the URL targets the form meta.
        params.add(BasicNameValuePair("formAccessType","4"))
        params.add(BasicNameValuePair("viewLinkName",viewLinkName))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/meta",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

    fun lookupChoices(appLinkName:String,formLinkName:String,appOwner:String,
                      lookupFieldName:String,fromIndex:Int,searchKey:String?,formAccessType:Int,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val componentType = ZCComponentType.FORM
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("formAccessType", formAccessType.toString()))
        params.add(BasicNameValuePair("from",fromIndex.toString()))
        // The page size is fixed at 200. fromIndex is the offset, so the next page starts at
        // fromIndex + 200.
        params.add(BasicNameValuePair("limit","200"))
        // An empty search key is treated like null and leaves out searchkey, so an empty search
        // returns unfiltered options.
        if(searchKey!=null && searchKey.length!=0){
            params.add(BasicNameValuePair("searchkey",searchKey))
        }
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        val locale = ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country
        params.add(BasicNameValuePair("zc_locale",locale))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            val locale = ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]
            params.add(BasicNameValuePair("zc_language",locale))
        }

        val headers:HashMap<String, String> = ZCURLNew.getHeaderForForm(application)

        val url = ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+lookupFieldName+"/"+"options"
        return URLPair(url,params,null,headers)
    }

    fun offlineLookupChoiceDownloadURL(appLinkName:String,
                                       formLinkName:String, appOwner:String, fieldLinkName:String,
                                       formAccessType:Int, offset:Int, chunkSize:Int):URLPair
    {
        // This starts from an empty list with only the auth token, not the default params. No
        // locale or language is sent.
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("from",offset.toString()))
        // offset and chunkSize are passed through unchanged, so the caller advances offset by
        // chunkSize for each chunk.
        params.add(BasicNameValuePair("limit",chunkSize.toString()))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"getalloptions",params,null)
    }

    internal fun formOnload(appLinkName:String, formLinkName:String, appOwner:String,
                   additionalParams:ArrayList<BasicNameValuePair>,formAccessType:Int,zcApp:ZCApplication):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form On Load")
        // Only formAccessType and the caller's params are sent, plus locale. No auth token is
        // added here, so authentication depends on the default headers for zcApp.
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.addAll(additionalParams)
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner] != null){
            params.add(BasicNameValuePair("zc_language",ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwner]))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"onload",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

    internal fun fieldOnUserInput(appLinkName:String,formLinkName:String,fieldLinkName:String,
                         appOwner:String,addtionalParams:ArrayList<BasicNameValuePair>,
                         isFormula:Boolean,formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Field On User Input")
        // This mutates the caller's list in place. Building the URL twice with the same list
        // appends the token and formAccessType a second time.
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))

        val header = ZCURLNew.getHeaderForForm(application)

        val url:URLPair
        // A formula field goes to "calculateformula" and any other field goes to "onuserinput".
        // Both use the same params and headers.
        if(isFormula){
            url = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"calculateformula",addtionalParams,apiDetails,header)
        }
        else {
            url = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"onuserinput",addtionalParams,apiDetails,header)
        }
        return url
    }

    internal fun subFormOnUser(appLinkName:String, formLinkName:String,
                      subFormFieldLinkName:String, fieldLinkName:String, appOwner:String,
                      addtionalParams:MutableList<BasicNameValuePair>, isFormula:Boolean,
                      rowNumber:Int, id:String, formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Subform Field On User Input")
        // The caller's list is mutated. Reusing it for a second call repeats the formAccessType,
        // rowNumber and rowSeqID entries.
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        // An id of "-1" marks a row with no saved record, so the row key is built from the row
        // number alone, e.g. row 3 gives "t::row_3". Otherwise the id and row number are joined,
        // e.g. id "4512" and row 3 give "4512_3".
        if(id.equals("-1"))
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        }
        else
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID",id+"_"+rowNumber))
        }

        val header = ZCURLNew.getHeaderForForm(application)

        val urlPair:URLPair
        if(isFormula)
        {
            // The field segment is the parent field and the subform field joined by a dot, e.g.
            // "Items.Price", then the action name.
            urlPair = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"."+subFormFieldLinkName+"/"+"calculateformula",addtionalParams,apiDetails,header)
        }
        else
        {
            urlPair = URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"."+subFormFieldLinkName+"/"+"onuserinput",addtionalParams,apiDetails,header)
        }
        return urlPair
    }

    internal fun subFormDeleteRow(appLinkName:String, formLinkName:String,
                         fieldLinkName:String, appOwner:String,
                         addtionalParams:MutableList<BasicNameValuePair>,
                         id:String, rowNumber:Int,
                         formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Subform On Delete Row")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        // Uses the same row key rule as the subform user-input call, so the server sees one key
        // format for a row: "t::row_N" for an unsaved row and "id_N" for a saved one.
        if(id.equals("-1"))
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        }
        else
        {
            addtionalParams.add(BasicNameValuePair("rowSeqID",id+"_"+rowNumber))
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"deleterow",addtionalParams,apiDetails,header)
    }

    internal fun subFormAddRow(appLinkName:String, formLinkName:String,
                      fieldLinkName:String, appOwner:String,
                      addtionalParams:MutableList<BasicNameValuePair>,
                      rowNumber:Int, formAccessType:Int, application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: SubForm On Add Row")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        addtionalParams.add(BasicNameValuePair("rowNumber",rowNumber.toString()))
        // A newly added row never has a saved record, so its key always takes the unsaved form
        // "t::row_N".
        addtionalParams.add(BasicNameValuePair("rowSeqID","t::row_"+rowNumber))
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"addrow",addtionalParams,apiDetails,header)
    }


    internal fun buttonOnClickURL(appLinkName:String,formLinkName:String,
                         buttonName:String, appOwner:String,
                         formAccessType:Int, application: ZCApplication?):URLPair
    {
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        // recType repeats formAccessType. Both keys carry the same value.
        params.add(BasicNameValuePair("recType",formAccessType.toString()))
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"button"+"/"+buttonName+"/"+"execute",params,null,header)
    }

    fun fileUploadURL(sharedBy:String,appLinkName:String,formLinkName:String,fieldLinkname:String,formAccessType:Int,
                      params:MutableList<BasicNameValuePair>, application: ZCApplication?):URLPair
    {

        val componentType = ZCComponentType.FORM
        val apiDetails = ZCAPI("File Upload",appLinkName,sharedBy,componentType,formLinkName,null)

        // The result of this call is discarded. The upload uses only the caller's params list,
        // which this method never adds default params to.
        ZCURL.getDefaultParams()
        var creatorServerURL = ZCURL.getCreatorServerURL()
        // This one owner, app and form combination is always sent to the fixed host with the auth
        // token removed from the caller's list. All other uploads use the configured server and
        // keep the list as passed in.
        if((sharedBy=="zoho1")&&(appLinkName =="support")&&(formLinkName == "Feedback")){
            ZCURL.removeAuthToken(params)
            creatorServerURL = "https://creator.zoho.com"
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(creatorServerURL+"/api/v2/"+sharedBy+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+fieldLinkname+"/"+"uploadfile",params,apiDetails,header)
    }

    fun ziaFieldCalculate(appLinkName: String, appOwnerName: String, formLinkName: String, fieldLinkName: String, additionalParams: List<BasicNameValuePair>, application: ZCApplication?): URLPair{
        val apiDetails = ZCAPI("Zia field API",appLinkName,appOwnerName,ZCComponentType.FORM,formLinkName, "Action: Zia field calculate api")
        // Locale entries come before the caller's params here, unlike the other builders. Headers
        // are only attached when an application is given and are otherwise null.
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("zc_locale",ZOHOCreator.getDeviceLocale().language + "_" + ZOHOCreator.getDeviceLocale().country))
        if(ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwnerName] != null){
            params.add(BasicNameValuePair("zc_language", ZOHOCreator.userSelectedLanguageForApplicationHashMap[appLinkName+"_"+appOwnerName]))
        }
        params.addAll(additionalParams)
        // With a null application, the request has no headers.
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/"+appOwnerName+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ziacalculate",params,apiDetails,application?.let { ZCURLNew.getDefaultHeaders(it) })
    }

    fun getPaymentCallbackURL(appOwner: String, appLinkName: String, hostedPageId: String, sessionId: String):URLPair{
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("hostedpageid",hostedPageId))
        params.add(BasicNameValuePair("sessionid",sessionId))
        // Payment callbacks use the "temp" API path and carry no headers. The hosted page id and
        // session id are passed as query params.
        return URLPair("${ZCURL.getCreatorServerURL()}/api/v2/temp/$appOwner/$appLinkName/handlePaymentCallBack",params,null)
    }

    fun getSendFeedbackMailURL(title: String, message: String): URLPair{
        var sharedByForFeedbackMail = ""
        var appLinkNameForFeedbackMail = ""
        // A portal ID of 0 means there is no portal, so the app owner and app link name are used
        // instead. Whichever pair is chosen must be non-null, or the !! throws.
        if(ZOHOCreator.getPortalID() != 0L){
            sharedByForFeedbackMail = ZOHOCreator.getPortalSharedBy()!!
            appLinkNameForFeedbackMail = ZOHOCreator.getPortalAppLinkName()!!
        }else{
            sharedByForFeedbackMail = ZOHOCreator.getAppOwner()!!
            appLinkNameForFeedbackMail = ZOHOCreator.getAppLinkName()!!
        }
        val params = ZCURL.getDefaultParams()
        params.add(BasicNameValuePair("adminUserName",sharedByForFeedbackMail))
        params.add(BasicNameValuePair("appLinkName",appLinkNameForFeedbackMail))
        params.add(BasicNameValuePair("title",title))
        params.add(BasicNameValuePair("message",message))
        val updatedPath = ZCURL.getCreatorServerURL()+"/api/v2/temp/mobile/sendfeedbackmail";
        return URLPair(updatedPath,params,null)
    }

    fun formMetaBookingsURL(appLinkName: String, formLinkName: String, appOwner: String, formAccessType: Int,
                            additionalParams: List<BasicNameValuePair>?):URLPair{
        // Defaults to a non-offline request.
        return formMetaBookingsURL(appLinkName, formLinkName, appOwner, formAccessType, additionalParams, false)
    }

    fun formMetaBookingsURL(appLinkName: String, formLinkName: String, appOwner: String, formAccessType: Int,
                            additionalParams: List<BasicNameValuePair>?, fromOfflineManager: Boolean):URLPair{
        // Bookings builders start from an auth-token-only list instead of the default params, and
        // they pass no headers.
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        if(fromOfflineManager){
            params.add(BasicNameValuePair("isOffline","true"))
        }
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/formmeta",params,null)
    }

    fun formOnloadBookings(appLinkName: String, formLinkName: String, appOwner: String, additionalParams: MutableList<BasicNameValuePair>, formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner, ZCComponentType.FORM,formLinkName,"Action: Form On Load")
        ZCURL.getAuthtokenAsParam(additionalParams)
        additionalParams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/onload",additionalParams,apiDetails)
    }

    fun formEditOnLoadBookings(appLinkName: String, formLinkName: String, appOwner: String, additionalparams: MutableList<BasicNameValuePair>, pkValue: String?, formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form Edit On Load")
        ZCURL.getAuthtokenAsParam(additionalparams)
        additionalparams.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        // pkValue is nullable, and toString on null yields the text "null". That text is sent
        // rather than the entry being omitted.
        additionalparams.add(BasicNameValuePair("pkValue",pkValue.toString()))
        // Edit-on-load shares the "onload" path with create. pkValue is what distinguishes the
        // two.
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/onload",additionalparams,apiDetails)


    }

    fun fieldOnUserBookings(appLinkName: String, formLinkName: String, fieldLinkName: String,
                            appOwner: String, addtionalParams: MutableList<BasicNameValuePair>, isFormula: Boolean,formAccessType: Int):URLPair{
        val apiDetails = ZCAPI("Deluge",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Field On User Input")
        ZCURL.getAuthtokenAsParam(addtionalParams)
        addtionalParams.add(BasicNameValuePair("formAccessType","$formAccessType"))
        // Unlike fieldOnUserInput, a formula is signalled with an isFormula flag on the same
        // "execution" endpoint rather than with a different path.
        if(isFormula){
            addtionalParams.add(BasicNameValuePair("isFormula","true"))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/execution",addtionalParams,apiDetails)
    }

    fun editFormMetaBookingsURL(appLinkName: String, appOwner: String, formLinkName: String, viewLinkName: String, pkValue: String?, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType","3"))
        params.add(BasicNameValuePair("viewLinkName", viewLinkName))
        // The !! throws if pkValue is null, so this method cannot be used for an edit without a
        // record key. Appending "" converts the value to a String.
        params.add(BasicNameValuePair("reclinkid",pkValue!! + ""))
        params.add(BasicNameValuePair("isEditRecord","true"))
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        val updatedPath:String = ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/formmeta"
        return URLPair(updatedPath,params,null)
    }

    fun submitRecordBookingsURL(appOwner: String, appLinkName: String, compLinkName: String, addingRelatedRecord: Boolean, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        if(additionalParams != null){
            params.addAll(additionalParams)
        }

        var orgURL = ZCURL.getCreatorServerURL()
        // Related records are posted to the fixed host. Where the current server URL contains
        // "appcreator.zoho.com", only that host part is rewritten, so the scheme and any path are
        // kept. Any other server falls back to the fixed base URL.
        if(addingRelatedRecord){
            orgURL = if(orgURL.contains("appcreator.zoho.com")){
                orgURL.replace("appcreator.zoho.com","creator.zoho.com")
            }else{
                "https://creator.zoho.com"
            }
            // The auth token is removed only after the host has changed. This keeps it from being
            // sent with related-record submissions to the fixed host.
            ZCURL.removeAuthToken(params)
        }
        val updatedPath:String = orgURL+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+compLinkName
        return URLPair(updatedPath,params,null)
    }

    fun buttonOnClickBookingsUrl(appLinkName: String, formLinkName: String, buttonName: String, appOwner: String, formAccessType: Int, additionalParams: List<BasicNameValuePair>):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("recType",formAccessType.toString()))
        params.addAll(additionalParams)
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/button/"+buttonName+"/execution",params,null)
    }

    fun editRecordBookingsURL(appOwner: String, appLinkName: String, compLinkName: String, rowId: String?, additionalParams: List<BasicNameValuePair>?):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        if(additionalParams != null){
            params.addAll(additionalParams)
        }
        // Bookings edits address the record under "view" with the row id. A null rowId becomes the
        // text "null" in the path.
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/view/"+compLinkName+"/"+rowId,params,null)
    }

    fun newFileUploadURLBookings(sharedBy: String, appLinkName: String, formLinkName: String, fieldLinkname: String, formAccessType: Int, params: MutableList<BasicNameValuePair>):URLPair{
        val componentType = ZCComponentType.FORM
        val apiDetails = ZCAPI("File Upload",appLinkName,sharedBy,componentType,formLinkName,null)
        ZCURL.getAuthtokenAsParam(params)
        var creatorServerURL = ZCURL.getCreatorServerURL()
        // This has the same fixed-host rule as fileUploadURL. The token is added to params first
        // and then stripped for this one form, so the order of these two steps matters.
        if((sharedBy=="zoho1")&&(appLinkName =="support")&&(formLinkName == "Feedback")){
            ZCURL.removeAuthToken(params)
            creatorServerURL = "https://creator.zoho.com"
        }
        return URLPair(creatorServerURL+"/api/v2/temp/"+sharedBy+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkname+"/uploadfile",params,apiDetails)
    }

    fun lookupChoicesBookings(appLinkName: String, formLinkName: String, appOwner: String,
                              lookupFieldName: String, fromIndex: Int, searchKey: String?,
                              searchType: String?, chooseLookUpSearchIndex: Int,
                              additionalParams: List<BasicNameValuePair>?, fromLookup: Boolean,
                              reportLinkName: String?, leftJoinSearchCriteria: Boolean):URLPair{
        val params = ArrayList<BasicNameValuePair>()
        ZCURL.getAuthtokenAsParam(params)
        params.add(BasicNameValuePair("fromIDX",fromIndex.toString()+""))
        // The bookings variant pages by 50 and uses the parameter names fromIDX and searchVal.
        // Several of the accepted arguments are not sent.
        params.add(BasicNameValuePair("limit","50"))
        if(searchKey != null && searchKey.isNotEmpty()){
            params.add(BasicNameValuePair("searchVal",searchKey))
        }
        return URLPair(ZCURL.getCreatorServerURL()+"/api/v2/temp/"+appOwner+"/"+appLinkName+"/form/"+formLinkName+"/"+"field"+"/"+lookupFieldName+"/options",params,null)
    }

    /**
     * AR Set api with Params.
     * @param appLinkName- App Link Name
     * @param appOwner- App Owner Name
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param arSetIDs- set IDs list
     * @return URl Pair
     */
    fun arSetApi(appLinkName:String,appOwner:String,formLinkName:String,fieldLinkName:String,formAccessType:Int,
                 arSetIDs:ArrayList<Long>,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName, "Action: Fetch ARSet")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        //ar_set_ids=>1,2,3
        var arSetIDsString:String = ""
        var index:Int = 0
        val size = arSetIDs.size
        while(index < size)
        {
            if(index == 0)
            {
                arSetIDsString = arSetIDs.get(index).toString()
            }
            else
            {
                arSetIDsString = arSetIDsString+","+arSetIDs.get(index)
            }
            index = index+1
        }
        params.add(BasicNameValuePair("ar_set_ids",arSetIDsString))
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARsets",params,apiDetails,header)
    }


    /**
     * AR Model File Download API with Params.
     * @param appLinkName- App Link Name
     * @param appOwner- App Owner Name
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param filePath- file path.
     * @return URl Pair
     */
    fun arAssetFileDownloadApi(appLinkName:String,appOwner:String,formLinkName:String,fieldLinkName:String,formAccessType:Int,
                                    filePath:String,additionalParams:List<BasicNameValuePair>?,application: ZCApplication?):URLPair
    {
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName, "Action: ARModel thumbnail")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        params.add(BasicNameValuePair("filepath",filePath))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        val header = ZCURLNew.getHeaderForForm(application)
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARdownload",params,apiDetails,header)
    }

    /**
     * AR Marker Download API with Params.
     * @param appOwner- App Owner Name
     * @param appLinkName- App Link
     * @param formLinkName- Form Link Name
     * @param fieldLinkName- Field Link Name
     * @param formAccessType- Form Access Type
     * @param arSetIds- set IDs list
     * @return URl Pair
     */
    fun getARMarkersDownloadUrl(zcApp:ZCApplication,appOwner:String,appLinkName:String,formLinkName:String,
                                fieldLinkName:String,formAccessType:Int,arSetIds:List<String>,
                                additionalParams:List<BasicNameValuePair>?):URLPair
    {
        val apiDetails = ZCAPI("AR field API",appLinkName,appOwner,ZCComponentType.FORM,formLinkName,"Action: Form ARmarkers download")
        val params = ArrayList<BasicNameValuePair>()
        params.add(BasicNameValuePair("formAccessType",formAccessType.toString()))
        // The ids are joined by commas, e.g. ["5", "9"] gives "5,9". An empty list yields an empty
        // value.
        params.add(BasicNameValuePair("ar_set_ids", arSetIds.joinToString(separator = ",")))
        if(additionalParams != null)
        {
            params.addAll(additionalParams)
        }
        return URLPair(ZCURLNew.getCreatorServerURL()+"/api/v2/"+appOwner+"/"+appLinkName+"/"+"form"+"/"+formLinkName+"/"+"field"+"/"+fieldLinkName+"/"+"ARmarkers",params,apiDetails,ZCURLNew.getDefaultHeaders(zcApp))
    }

}
