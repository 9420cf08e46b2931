package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.NetworkUtil
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ZOHOCreatorFormUtil {
    @JvmStatic
    var isBulkSubmissionRunning: Boolean = false

    @JvmStatic
    val isNewDelugeExecutionEnabled: Boolean = true

    internal var isSubmitWaiting: Boolean = false
    
    val calculateFormulaThreadPoolMap: HashMap<String, CalculateFormulaForInitialValuesThread> = HashMap()

    internal val lockForFileUploadThread: ReentrantLock = ReentrantLock()
    private val fileuploadCondition: Condition = lockForFileUploadThread.newCondition()
    
    internal val lockForFormulaThread = ReentrantLock()
    
    var condition: Condition = lockForFormulaThread.newCondition()

    @JvmStatic
    fun checkFormulaThreadComplete() {
        // Waiters are woken only once every formula thread has been removed from the map; a
        // non-empty map signals nothing.
        if (calculateFormulaThreadPoolMap.isEmpty()) {
            lockForFormulaThread.withLock {
                condition.signalAll()
            }
        }
    }
    
    @JvmStatic
    fun removeFromThreadPool(threadName: String): Boolean {
        // Returns false when no thread was registered under this name, for example on a second
        // removal.
        return calculateFormulaThreadPoolMap.remove(threadName) != null
    }

    @JvmStatic
    fun getRelatedParamsForForm(form: ZCForm?, baseField: ZCField?): List<BasicNameValuePair> {
        val relatedFormetaParamList = ArrayList<BasicNameValuePair>()
        var base: ZCForm?
        if (baseField == null) {
            base = form
        } else {
            base = baseField.baseForm!!
            if (base.baseSubFormField != null) {
                relatedFormetaParamList.add(BasicNameValuePair("childFieldLabelName", base.baseSubFormField!!.fieldName))
                relatedFormetaParamList.add(BasicNameValuePair("childFormLinkName", base.baseSubFormField!!.baseForm!!.componentLinkName))
            } else {
                relatedFormetaParamList.add(BasicNameValuePair("childFieldLabelName", baseField.fieldName))
                relatedFormetaParamList.add(BasicNameValuePair("childFormLinkName", base.componentLinkName))
            }

            // Each entry holds app link name, label name, form link name and field name of one lookup level
            val lookupHierarchyList = ArrayList<List<String?>>()
            var field: ZCField? = baseField
            // Walks outward through nested lookups: each pass records one level, then moves to the
            // lookup field that opened the current base form, stopping when there is none.
            while (field != null) {
                val treeNodeList = ArrayList<String?>()
                base = field.baseForm!!
                treeNodeList.add(base.appLinkName)
                // For a form shown inside a subform, the subform field and its parent form
                // identify the level instead of the lookup field and its own form.
                if(base.baseSubFormField != null) {
                    treeNodeList.add(base.baseSubFormField!!.fieldName)
                    treeNodeList.add(base.baseSubFormField!!.baseForm!!.componentLinkName)
                } else {
                    treeNodeList.add(field.fieldName)
                    treeNodeList.add(field.baseForm!!.componentLinkName)
                }
                treeNodeList.add(field.fieldName)
                lookupHierarchyList.add(treeNodeList)
                field = base.baseLookupField
            }
            // After the loop, base is the form of the outermost lookup level, so the subform name
            // comes from the top of the hierarchy.
            var subformFieldName: String? = if(base != null && base.baseSubFormField!=null) base.baseSubFormField!!.fieldName else null
            if (lookupHierarchyList.size > 0) {
                relatedFormetaParamList.add(BasicNameValuePair("zc_lookupCount", lookupHierarchyList.size.toString() + ""))
                val lookupCountUpto = lookupHierarchyList.size
                for (i in 0 until lookupCountUpto) {
                    val treeNodeList = lookupHierarchyList[i]
                    // Levels are numbered in reverse: the outermost lookup gets suffix 1 and the
                    // starting field gets the highest number. With three levels, list index 0 is
                    // sent as _3 and index 2 as _1.
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childappname_" + (lookupCountUpto - i), treeNodeList[0] + ""))
                    // Index 2 holds the form link name and index 1 the label name, so the
                    // parameter order differs from the order in which the list was filled.
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childformname_" + (lookupCountUpto - i), treeNodeList[2] + ""))
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childlabelname_" + (lookupCountUpto - i), treeNodeList[1] + ""))
                    relatedFormetaParamList.add(BasicNameValuePair("zc_childsubformfield_" + (lookupCountUpto - i), treeNodeList[3] + ""))
                }
            }
        }
        // When baseField is null, base is the form argument itself, so a null form with a null
        // baseField fails here.
        var baseForm: ZCForm? = base!!
        // Subform metadata is described by the parent form holding the subform, so its type and
        // views are used instead.
        if(baseForm.baseSubFormField != null) {
            baseForm = baseForm.baseSubFormField!!.baseForm
        }
        if (baseForm != null) {
            relatedFormetaParamList.add(BasicNameValuePair("childFormAccessType", baseForm.formType.toString() + ""))
        }
        if (baseForm!!.viewForAdd != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", baseForm.viewForAdd!!.componentLinkName))
            relatedFormetaParamList.add(BasicNameValuePair("recType", baseForm.formType.toString() + ""))
        } else if (baseForm.viewForEdit != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", baseForm.viewForEdit!!.componentLinkName))
            // In edit mode a form opened from a lookup is always sent with recType 1, and no
            // recordLinkID is added.
            if (form!!.baseLookupField != null) {
                relatedFormetaParamList.add(BasicNameValuePair("recType", "1"))
            } else {
                relatedFormetaParamList.add(BasicNameValuePair("recType", baseForm.formType.toString() + ""))
                relatedFormetaParamList.add(BasicNameValuePair("recordLinkID", baseForm.viewForEditRecordID!! + ""))
            }
        } else if (form!!.viewForBulkEdit != null) {
            relatedFormetaParamList.add(BasicNameValuePair("viewLinkName", form.viewForBulkEdit!!.componentLinkName))
        }
        return relatedFormetaParamList
    }
    
    @Synchronized
    @Throws(ZCException::class)
    @JvmStatic
    suspend fun getSelectedForm(component: ZCComponent, forceFetch: Boolean): ZCForm? {
        return getSelectedForm(component, forceFetch, false)
    }

    @Synchronized
    @JvmStatic
    @Throws(ZCException::class)
    suspend fun saveFormOffline(application: ZCApplication, form: ZCComponent): ZCForm? {
        // Taken before the request so the stored offline data records when fetching began, not
        // when it ended.
        val fetchStartTime = System.currentTimeMillis()
        val urlPair = if (ZOHOCreator.isBookingsServiceApi){
            FormAPI.V2.formMetaBookingsURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        } else if(ZOHOCreator.isV2API) {
            FormAPI.V2.formMetaURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        } else {
            FormAPI.V1.formMetaURL(form.appLinkName, form.componentLinkName, form.appOwner, 1, null, true)
        }
        var formResponse: String? = null
        try {
            // V1 sends a POST with name-value pairs, while V2 and bookings URLs go through the
            // GET-based call.
            if (!ZOHOCreator.isV2API) {
                formResponse = NetworkUtil.postURL(urlPair!!.url, urlPair.nvPair)
            } else {
                formResponse = NetworkUtil.postURLUsingGETMethod(urlPair, "FormMetaV2Api")
            }
        } catch (e: ZCException) {
            // A network-unavailable failure is swallowed so parsing runs with a null response;
            // every other failure is rethrown.
            if (!e.isNetworkUnAvailableException()) {
                throw e
            }
        }
        val parsede_form: ZCForm?
        if (!ZOHOCreator.isV2API) {
            parsede_form = parseForForm(formResponse, form.appLinkName, form.appOwner,
                form.queryString, false, true)
        } else {
            parsede_form = JSONParserNew.Companion.parseForFormV2(form.zcApp, formResponse,form.appLinkName,
                form.appOwner, form.queryString, false, true)
        }
        if (parsede_form != null) {
            // The application is marked offline-capable only after a form parses successfully.
            application.isOfflineSupported = true
            ZCOfflineUtil.updateComponentStoredInformationForOffline(application, form, true, formResponse, parsede_form, fetchStartTime,
                true, null);
            return parsede_form;
        } else {
            val errorMsg = ZOHOCreator.getResourceString().getString("an_error_has_occured")
            var exMessage = ZOHOCreator.getResourceString().getString("unable_to_get")
            exMessage += ZOHOCreator.getURLStringForException(urlPair!!.url, urlPair.nvPair)
            // Code 2 marks this as a fetch error; the message carries the request URL and
            // parameters.
            val iOException = ZCException(errorMsg, 2, exMessage)
            iOException.setApiDetails("Fetch form", urlPair.zcApi)
            throw iOException
        }
    }
}
