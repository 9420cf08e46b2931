/*
 * Loads the records of one form that are stored offline, either pending or failed entries, and
 * deletes chosen records from the local database, publishing results through LiveData. initialize
 * must run first to set the application, component and failed-entries flag. fetchOfflineEntries
 * and deleteRecordsFromOffline both launch on viewModelScope through executeAsync and post a
 * success Resource only when a non-null result comes back. A delete re-reads the remaining records
 * afterwards, so the UI gets fresh data along with the count. requireZCFormFromLiveData relies on
 * a successful load having already been posted.
 */
package com.zoho.creator.a.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorFormUtil
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.EventLiveData
import com.zoho.creator.ui.base.common.Resource
import com.zoho.creator.ui.base.executeAsync
import com.zoho.creator.ui.base.viewmodel.BaseViewModel

import kotlinx.coroutines.launch

class OfflineRecordsViewModel(application: Application) :
    BaseViewModel(application) {

    /**
     * Pairs the resolved form with the records read for it; both the load path and the delete path
     * build it through getOfflineDataInfo.
     */
    data class DataInfo(
        val zcForm: ZCForm,
        val records: List<ZCRecord>
    )

    /**
     * deletedRecordsCount is the size of the list passed in, not a count confirmed by the
     * database.
     */
    data class DeleteResultDataModel(
        val refreshedData: DataInfo,
        val deletedRecordsCount: Int
    )

    var zcApplication : ZCApplication? = null
        private set

    var zcComponent : ZCComponent? = null
        private set

    /**
     * Chooses which records getFormOfflinedRecords returns and which delete branch runs; when
     * true, deletion skips the status check and also clears subform rows.
     */
    var isFailedEntries = false
        private set

    private var isFormRefreshedOnce = false

    val dataInfoLiveData = MutableLiveData<Resource<DataInfo>>()

    val deleteActionLiveDataEvent = EventLiveData<Resource<DeleteResultDataModel>>()

    /**
     * Must be called before any fetch or delete, since getOfflineDataInfo dereferences zcComponent
     * with !!.
     */
    fun initialize(zcApplication: ZCApplication,zcComponent: ZCComponent,isFailedEntries : Boolean){
        this.zcApplication = zcApplication
        this.zcComponent = zcComponent
        this.isFailedEntries = isFailedEntries
    }

    fun fetchOfflineEntries(asyncProperties: AsyncProperties){
        viewModelScope.launch {
            // Only a non-null result from executeAsync is posted as success here.
            val dataInfo = getApplication<Application>().executeAsync(asyncProperties,dataInfoLiveData) {
                getOfflineDataInfo()
            }
            dataInfo?.let {
                dataInfoLiveData.postValue(Resource.success(it,asyncProperties))
            }
        }
    }

    internal suspend fun getOfflineDataInfo() : DataInfo{
        // The form is fetched with its data only for failed entries while isFormRefreshedOnce is
        // false.
        val fetchFormData = isFailedEntries && !isFormRefreshedOnce
        val zcForm = fetchForm(zcComponent!!,fetchFormData)
        val records = ZOHOCreator.getFormOfflinedRecords(zcForm,isFailedEntries)
        return DataInfo(zcForm,records)
    }

    private suspend fun fetchForm(zcComponent : ZCComponent,fetchFormData : Boolean) : ZCForm {
        return try {
            // A null form becomes a ZCException of type 2, so callers handle a missing form the
            // same way as other form errors.
            ZOHOCreatorFormUtil.getSelectedForm(zcComponent,fetchFormData)
                ?: throw ZCException("Form not available", 2, "")
        } catch (zcException: ZCException) {
            // Error type 7: drop the component and its offline entries locally
            if(zcException.type == 7){
                ZCOfflineUtil.deleteComponentAndEntries(zcComponent.appLinkName,zcComponent.appOwner,zcComponent.componentLinkName)
            }
            // Rethrown after any cleanup so that executeAsync still sees the failure.
            throw zcException
        }
    }

    fun requireZCFormFromLiveData() : ZCForm{
        // Throws if nothing has been posted yet or the posted Resource carries no data.
        return dataInfoLiveData.value!!.data!!.zcForm
    }

    fun deleteRecordsFromOffline(zcForm: ZCForm, records: List<ZCRecord>, asyncProperties: AsyncProperties){
        viewModelScope.launch {
            // Deleting and reloading run in one block, in that order, so the refreshed list no
            // longer contains the removed records.
            val deleteResult = getApplication<Application>().executeAsync(asyncProperties,deleteActionLiveDataEvent) {
                deleteRecordsFromOfflineSync(zcForm,records)
                val dataInfo = getOfflineDataInfo()
                DeleteResultDataModel(dataInfo,records.size)
            }

            deleteResult?.let {
                deleteActionLiveDataEvent.postValue(Resource.success(it,asyncProperties))
            }
        }
    }

    internal fun deleteRecordsFromOfflineSync(zcForm: ZCForm, deleteRecords: List<ZCRecord>){
        // Without a DB helper nothing is deleted, yet the caller still reloads and reports
        // records.size as deleted.
        val recordDbHandler = ZOHOCreator.recordDBHelper ?: return

        var tabName: String
        var offlineTabName: String
        for (zcRecord in deleteRecords) {
            if (isFailedEntries) {
                // For example, appLinkName "sales", appOwner "owner1" and componentLinkName
                // "orders" give "zc_sales_owner1_orders".
                tabName =
                    "zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName
                offlineTabName = "offline_action"
                // Failed entries are removed regardless of sync status, from both the form table
                // and offline_action.
                recordDbHandler.deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus(
                    tabName,
                    zcRecord.recordId
                )
                recordDbHandler.deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus(
                    offlineTabName,
                    zcRecord.recordId
                )
                for (lc in zcForm.fields.indices) {
                    val zcField = zcForm.fields[lc]
                    if (zcField.type == ZCFieldType.SUB_FORM) {
                        // The ids are the deleted record's own value of the subform field.
                        val fieldValue = zcRecord.getRecordValueWithField(zcField)!!.value
                        if (fieldValue.isNotEmpty()) {
                            // A value of "12,15" yields ids "12" and "15", each deleted from the
                            // form table name with "_" and the subform's link name appended.
                            val idArray = fieldValue.split(",".toRegex()).toTypedArray()
                            if (idArray.isNotEmpty()) {
                                var idIndex = 0
                                while (idIndex < idArray.size) {
                                    tabName =
                                        "zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName + "_" + zcField.subForm!!.componentLinkName
                                    recordDbHandler.deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus(
                                        tabName,
                                        idArray[idIndex]
                                    )
                                    idIndex++
                                }
                            }
                        }
                    }
                }
            } else {
                // Pending entries are deleted only under the current DB sync status, and their
                // subform rows are not touched in this branch.
                tabName =
                    "zc_" + zcForm.appLinkName + "_" + zcForm.appOwner + "_" + zcForm.componentLinkName
                offlineTabName = "offline_action"
                recordDbHandler.deleteValueFromOfflineSubmissionsTable(
                    tabName,
                    zcRecord.recordId,
                    ZCOfflineUtil.getDBSyncStatus()
                )
                recordDbHandler.deleteValueFromOfflineSubmissionsTable(
                    offlineTabName,
                    zcRecord.recordId,
                    ZCOfflineUtil.getDBSyncStatus()
                )
            }
        }
    }

}
