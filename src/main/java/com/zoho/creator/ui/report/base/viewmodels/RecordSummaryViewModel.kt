/*
 * Backs a record summary screen, handing record storage, paging and reloads to a
 * ListViewModelHelper that is created by class name and bound back to this view model. Each
 * background task runs in viewModelScope through executeAsync and posts a loading Resource, then a
 * success or failure Resource, to its LiveData. When subformDataModel is set, the screen shows a
 * subform record: after actions it fetches the subform report again instead of reloading the
 * helper's list. setListViewModelHelper must run before any member that dereferences the helper
 * with `!!`.
 */
package com.zoho.creator.ui.report.base.viewmodels

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.SubFormReportProperties
import com.zoho.creator.framework.model.components.report.ZCAction
import com.zoho.creator.framework.model.components.report.ZCBaseReport
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.utils.ZOHOCreatorNew
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.ViewModelEvent
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.report.base.actions.SummaryZCActionUIHolder
import com.zoho.creator.ui.report.base.actions.ZCActionUIHolder
import com.zoho.creator.ui.report.base.detailview.ListViewModelHelper
import com.zoho.creator.ui.report.base.model.BluePrintTransitionInfo
import com.zoho.creator.ui.report.base.model.ReportUIAction
import com.zoho.creator.ui.report.base.model.UIActionInfo
import kotlinx.coroutines.launch

class RecordSummaryViewModel ( application: Application):ReportBaseViewModel<ZCBaseReport> (application)
{
    /**
     * Owns the record list. It stays null until setListViewModelHelper runs, and getRecords is the
     * only member that copes with the null.
     */
    internal var listViewModelHelper:ListViewModelHelper?=null
    /**
     * A non-null value selects the subform path in onReportActionsExecuted and skips the helper
     * reload in executeActionInBackground.
     */
    var subformDataModel: SubformDataModel? = null
    var subFormReportProperties: SubFormReportProperties? = null
    /**
     * Passed to reloadRecords so the helper can reload around the record currently on screen.
     */
    var currentRecordViewPosition = 0
    /**
     * Gets one loading event, then one success or failure event, for each
     * executeActionInBackground call.
     */
    val actionResultLiveData: MutableLiveData<ViewModelEvent<Resource<SummaryZCActionUIHolder>>> =
        MutableLiveData()
    /**
     * Gets the loading, success or failure events of executeUIActionInBackground. A success can
     * carry a null result.
     */
    val uiActionResultViewModel: MutableLiveData<ViewModelEvent<Resource<ZCActionResult?>>> =
        MutableLiveData()

    /**
     * One-shot value. It is read and cleared together through andResetCommentId.
     */
    private var commentId: String? = null


    /**
     * The named class needs a public no-argument constructor and must implement
     * ListViewModelHelper, otherwise the reflective call or the cast throws. Attaching gives the
     * helper this view model.
     */
    fun setListViewModelHelper(className:String){
        listViewModelHelper=Class.forName(className).newInstance() as ListViewModelHelper
        listViewModelHelper!!.attachToViewModelReport(this)
    }

    /**
     * Returns an empty list rather than failing when no helper has been set yet.
     */
    fun getRecords():List<ZCRecord>{
        val listViewModelHelper:ListViewModelHelper=listViewModelHelper?:return arrayListOf();
        return listViewModelHelper.getRecords();
    }

    /**
     * Summary screens do no extra async work after the report fetch.
     */
    override suspend fun actionsToBeDoneInAsyncAfterReportFetch(zcReportObjectHolder: ReportBaseViewModel.ReportObjectHolder<ZCBaseReport>) {
        //not required in summary.
    }

    val isAllRecordsLoaded: Boolean
        get() {
            // Reports false until the report is in live data. After that point a helper must have
            // been set, or `!!` throws.
            if(reportFromLiveData == null){
                return false;
            }
            return listViewModelHelper!!.isAllRecordsLoaded()
        }

    /**
     * Reports 0 until the report is in live data, and then reads the count from the helper, which
     * must be set.
     */
    val totalRecordsCount: Int
        get() {
            if(reportFromLiveData == null){
                return 0;
            }
            return listViewModelHelper!!.totalRecordsCount
        }

    /**
     * After actions run (isOnActionsExecuted), the helper reloads around currentRecordViewPosition
     * and its full list is returned. Otherwise the list from getReloadRecords is posted. Only
     * ZCException is turned into a failure event.
     */
    private fun fetchRecords(
        isNetworkAvailable:Boolean, asyncProperties: AsyncProperties,
        isOnActionsExecuted: Boolean
    ) {
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try{
                val records=executeAsync(
                    getApplication(), asyncProperties, null
                ) {
                    if(isOnActionsExecuted){
                        listViewModelHelper!!.reloadRecords(isNetworkAvailable, false, currentRecordViewPosition)
                        listViewModelHelper!!.getRecords();
                    } else {
                        listViewModelHelper!!.getReloadRecords(isNetworkAvailable, false);
                    }
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(records, asyncProperties)))
            }catch (e: ZCException){
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    /**
     * Unpacks the model field by field into the private overload.
     */
    fun fetchSubFormRecordSummary(subformDataModel: SubformDataModel, asyncProperties: AsyncProperties) {
        fetchSubFormRecordSummary(
            subformDataModel.appLinkName,
            subformDataModel.viewLinkName,
            subformDataModel.viewComponentId,
            subformDataModel.recordId,
            subformDataModel.isLinkedSubform,
            subformDataModel.isNetworkAvailable,
            subformDataModel.baseViewLinkName,
            subformDataModel.baseReport,
            subformDataModel.isInlineSubform,
            subformDataModel.baseRecordId,
            subformDataModel.baseAppLinkName,
            subformDataModel.subformField,
            asyncProperties
        )
    }

    private fun fetchSubFormRecordSummary(
        appLinkName: String,
        viewLinkName: String,
        viewComponentId: Long,
        recordId: String,
        isLinkedSubform: Boolean,
        isNetworkAvailable: Boolean,
        baseViewLinkName: String,
        baseReport: ZCReport,
        isInlineSubform: Boolean,
        baseRecordId: String,
        baseAppLinkName: String,
        subformField: ZCField,
        asyncProperties: AsyncProperties
    ) {
        viewModelScope.launch {
            val holder = executeAsync(
                getApplication(),
                asyncProperties
            ) {
                try {
                    // For example, if subformField's baseView has a baseLookupField whose baseView
                    // has none, the loop runs twice and rootZCApp ends as the zcApp of that second
                    // baseView. If subformField is null from the start, the loop would leave this
                    // view model's own zcApp. Every field in the chain must have a baseView.
                    var rootZCApp = zcApp
                    var field: ZCField? = subformField
                    // walk up the lookup chain to the root application
                    while (field != null) {
                        rootZCApp = field.baseView!!.zcApp
                        field = field.baseView!!.baseLookupField
                    }
                    // Loading is posted from inside the async block, after the lookup chain has
                    // been walked.
                    reportLiveData.postValue(Resource.loading(asyncProperties))
                    val report = ZOHOCreatorReportUtil.getReportForSubformRecord(
                        rootZCApp!!,
                        appLinkName,
                        viewLinkName,
                        viewComponentId,
                        recordId,
                        isLinkedSubform,
                        isNetworkAvailable,
                        baseViewLinkName,
                        baseReport,
                        isInlineSubform,
                        baseRecordId,
                        baseAppLinkName,
                        subformField
                    )
                    // Keeps the fetched report on the field as its lookupView.
                    subformField.lookupView = report
                    ReportObjectHolder(report as ZCBaseReport, false, false)
                } catch (e: ZCException) {
                    // The failure is published here and then rethrown. Nothing outside the block
                    // catches it, so the exception goes to executeAsync.
                    reportLiveData.postValue(Resource.failure(e, asyncProperties))
                    throw e
                }
            };
            // Success is posted only when executeAsync returns a holder.
            if (holder != null) {
                reportLiveData.postValue(Resource.success(holder, asyncProperties))
            }
        }
    }

    /**
     * Appends the next page through the helper. If no helper is set, the block yields null and a
     * success with null is still posted.
     */
    fun loadMoreRecords(
        isNetworkAvailable: Boolean,
        asyncProperties: AsyncProperties
    ) {
        viewModelScope.launch {
            recordsUpdated.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val moreRecords=executeAsync(
                    getApplication(),
                    asyncProperties,null
                ) {
                    listViewModelHelper?.loadMoreRecords(isNetworkAvailable, false)
                }
                recordsUpdated.postValue(ViewModelEvent(Resource.success(moreRecords, asyncProperties)))
            } catch (e: ZCException) {
                recordsUpdated.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    /**
     * The cast holds when getZCActionResult builds its holder through provideZCActionUIHolder
     * below, which returns a SummaryZCActionUIHolder.
     */
    override fun executeActionInBackground(
        action: ZCAction,
        records: List<ZCRecord>,
        asyncProperties: AsyncProperties,
        isNetworkAvailable: Boolean
    ) {
        viewModelScope.launch {
            actionResultLiveData.postValue(ViewModelEvent(Resource.loading(asyncProperties)))
            try {
                val actionHolder=executeAsync(
                    getApplication(),asyncProperties,null
                ) {
                    val actionResult=getZCActionResult(action,records,isNetworkAvailable) as SummaryZCActionUIHolder;
                    // Records are cleared once the action has run, so a failed action keeps them;
                    // the list stays empty until the reload below repopulates it.
                    listViewModelHelper!!.clearRecords()
                    // Only a normal summary reloads here. A subform summary keeps the cleared list
                    // until something else repopulates it, for example onReportActionsExecuted
                    // fetching the report again.
                    if(subformDataModel==null){
                        listViewModelHelper!!.reloadRecords(isNetworkAvailable, false, currentRecordViewPosition);
                    }
                    actionResult
                }
                actionResultLiveData.postValue(ViewModelEvent(Resource.success(actionHolder, asyncProperties)))
            } catch (e: ZCException) {
                actionResultLiveData.postValue(ViewModelEvent(Resource.failure(e, asyncProperties)))
            }
        }
    }

    fun onReportActionsExecuted( asyncProperties: AsyncProperties) {
        //check if this Summary page is within a SubForm Summary page.
        val subformDataModel = subformDataModel
        if (subformDataModel != null) {
            fetchSubFormRecordSummary(subformDataModel, asyncProperties)
        } else {
            //its a normal summary page.
            fetchRecords(ZCBaseUtil.isNetworkAvailable(getApplication()),asyncProperties, true)
        }
    }

    /**
     * Gives action results the summary-specific holder type that executeActionInBackground casts
     * to.
     */
    override fun provideZCActionUIHolder(
        action: ZCAction,
        records: List<String>,
        zcActionResult: ZCActionResult?
    ): ZCActionUIHolder {
        return SummaryZCActionUIHolder(action, records, zcActionResult)
    }

    /**
     * Hands externally loaded records to the helper's load-more merge. The helper must be set.
     */
    fun addRecords(records:List<ZCRecord>){
        listViewModelHelper!!.updateLoadMoreRecords(records)
    }

    override fun executeUIActionInBackground(
        action: ReportUIAction,
        info: UIActionInfo,
        asyncProperties: AsyncProperties,
        isNetworkAvailable: Boolean
    ) {
        viewModelScope.launch {
            uiActionResultViewModel.postValue(ViewModelEvent<Resource<ZCActionResult?>>(Resource.loading(asyncProperties)))
            // Called before the try, so a missing report or a failed cast to ZCReport is not
            // turned into a failure event.
            val report: ZCReport = requireReportFromLiveData() as ZCReport
            try {
                val result: ZCActionResult? = executeAsync(
                    getApplication(),asyncProperties,null
                ){
                    // Only a BLUEPRINT_TRANSITION action with BluePrintTransitionInfo runs
                    // anything. Every other action or info type completes as a success with a null
                    // result.
                    when (action) {
                        ReportUIAction.BLUEPRINT_TRANSITION -> {
                            if (info is BluePrintTransitionInfo) {
                                val blueprintTransitionInfo = info as BluePrintTransitionInfo
                                ZOHOCreatorNew.executeBlueprintTransition(
                                        report, blueprintTransitionInfo.bluePrintId, blueprintTransitionInfo.transitionId,
                                        blueprintTransitionInfo.recordId
                                    )
                            } else {
                                null
                            }

                        }

                        else -> null
                    };

                };
                uiActionResultViewModel.postValue(ViewModelEvent<Resource<ZCActionResult?>>(
                    Resource.success(result, asyncProperties)
                ))
            } catch (e: ZCException) {
                uiActionResultViewModel.postValue(ViewModelEvent<Resource<ZCActionResult?>>(
                    Resource.failure(
                        e, asyncProperties
                    )
                ))
            }
        }
    }

    /**
     * Holds the arguments that fetchSubFormRecordSummary needs, so a subform summary can be
     * fetched again after actions without the caller passing them.
     */
    class SubformDataModel
    (
        val appLinkName: String,
        val viewLinkName: String,
        val viewComponentId: Long,
        val recordId: String,
        val isLinkedSubform: Boolean,
        val isNetworkAvailable: Boolean,
        val baseViewLinkName: String,
        val baseReport: ZCReport,
        val isInlineSubform: Boolean,
        val baseRecordId: String,
        val baseAppLinkName: String,
        val subformField: ZCField
    )

    fun setCommentId(commentId: String?) {
        this.commentId = commentId
    }

    /**
     * Returns the stored id once and clears it. For example, after setCommentId("c1") the first
     * read gives "c1" and the next read gives null.
     */
    val andResetCommentId: String?
        get() {
            val currentCommentId = commentId
            commentId = null
            return currentCommentId
        }
}
