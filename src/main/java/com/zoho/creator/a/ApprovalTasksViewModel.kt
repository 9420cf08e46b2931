/*
 * Loads an application's approval tasks off the main thread and keeps them for a screen that
 * watches asyncStatus. init must run first to set the application; until then executeAsyncTask
 * does nothing. Each run of load reads state, status and currentFormLinkName to shape the request.
 * It then writes the paging fields, the form filter lists and approvalTasks, after which
 * asyncStatus is set to 2 on the main thread.
 */
package com.zoho.creator.a

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCApprovalTask
import com.zoho.creator.framework.model.components.ZCApprovalTaskList
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCTaskInvoker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

/**
 * The approval tasks of an application, pending or completed (status), for all forms (state 2002)
 * or for one form a page at a time (2000 first page, 2001 next page). asyncStatus turns 2 when a
 * load has finished.
 */
class ApprovalTasksViewModel : ViewModel() {

    val asyncStatus = MutableLiveData<Int>()
    var state = 2002
    var status: String? = null
    var approvalTasks: ArrayList<ZCApprovalTaskList>? = null
    var newList: List<ZCApprovalTask>? = null
    var list: ArrayList<String>? = null
    var formDisplayNames: ArrayList<String>? = null
    var formLinkNames: ArrayList<String>? = null
    var currentFormFilter = 0
    var currentFormLinkName: String? = null
    var fromId = 1
    var cachedRecords = 1
    var noMoreRecordsLeft = false
    var initCompletedLoad = false
    var singleFormCase = false

    private var zcApplication: ZCApplication? = null
    private val pageSize = 50

    /**
     * Only the application is kept, and executeAsyncTask returns at once until this has run.
     */
    fun init(context: Context?, zcApplication: ZCApplication, zcComponent: ZCComponent) {
        this.zcApplication = zcApplication
    }

    fun executeAsyncTask(context: Context?, invoker: ZCTaskInvoker) {
        val application = zcApplication ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { load(application) }
            } catch (e: ZCException) {
                Log.e("Approval tasks", e.message ?: "")
                // A failed next page keeps the pages already shown, while any other failed load
                // clears the list; newList is cleared in both cases.
                if (state != 2001) approvalTasks = null
                newList = null
            }
            // Set after a success and after a ZCException alike, so the observer tells them apart
            // by whether approvalTasks or newList is null.
            asyncStatus.value = 2
        }
    }

    private suspend fun load(application: ZCApplication) {
        // A next page starts where the last load ended, and other loads start at 1.
        val from = if (state == 2001) fromId else 1
        // The all-forms load passes a limit of 0 instead of pageSize.
        val result = ZOHOCreator.getApprovalTaskList(application, status, currentFormLinkName, from, if (state == 2002) 0 else pageSize)
        @Suppress("UNCHECKED_CAST")
        val tasks = result["tasks"] as List<ZCApprovalTask>
        // All-forms loads are never paged further. Otherwise paging stops unless the result holds
        // has_more as exactly true, so a missing key counts as no more.
        noMoreRecordsLeft = state == 2002 || result["has_more"] != true
        // For example, a load from 1 that returns 50 tasks gives 51, where the next page starts.
        fromId = from + tasks.size
        cachedRecords = fromId
        if (state == 2002) {
            // the forms of the filter come from the all-forms load
            val names = LinkedHashMap<String, String>()
            // First-seen order is kept, and a repeated link name keeps its first display name, so
            // both lists stay index-aligned.
            tasks.forEach { names.getOrPut(it.formLinkName) { it.displayName } }
            formLinkNames = ArrayList(names.keys)
            formDisplayNames = ArrayList(names.values)
        }
        // the tasks of a load stand under the time of the load
        if (state == 2001 && !approvalTasks.isNullOrEmpty()) {
            newList = tasks
            val last = approvalTasks!!.last()
            approvalTasks!![approvalTasks!!.size - 1] = ZCApprovalTaskList(last.getTimeStamp(), last.getTasks() + tasks)
        } else {
            approvalTasks = arrayListOf(ZCApprovalTaskList(Date(), tasks))
        }
    }
}
