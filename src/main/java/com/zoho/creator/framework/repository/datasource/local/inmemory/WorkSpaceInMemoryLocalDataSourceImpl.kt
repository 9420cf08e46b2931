/*
 * Caches the workspace list in memory as an insertion-ordered map keyed by workspace id. The ids
 * of the default and personal workspaces are kept in the user repository and looked up in the map
 * on each call. saveWorkSpaceInfo must run first: before it, lookups return null and
 * getWorkSpaceId throws. Company logo file names are held in a separate map that saving workspaces
 * does not clear.
 */
package com.zoho.creator.framework.repository.datasource.local.inmemory

import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.WorkSpacePair
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.repository.UserRepository
import com.zoho.creator.framework.repository.datasource.local.WorkSpaceLocalDataSource
import com.zoho.creator.framework.utils.NetworkResponse

internal class WorkSpaceInMemoryLocalDataSourceImpl(private val userRepository: UserRepository) :
    WorkSpaceLocalDataSource {
    /**
     * Null until the first save, which is what isWorkSpaceListAvailableInCache tests.
     */
    private var workSpaceMap:LinkedHashMap<String,ZCWorkSpace>? = null
    private val companyLogoMap = HashMap<String,String>()

    override fun isWorkSpaceListAvailableInCache(): Boolean {
        return workSpaceMap != null
    }

    override fun getWorkSpaceInfo(): WorkSpaceInfo? {
        if(isWorkSpaceListAvailableInCache()){
            val myWorkSpace = getMyWorkSpace()
            val defaultWorkSpace = getDefaultWorkSpace()
            val workSpaceList = workSpaceMap!!.values.toMutableList()
            return WorkSpaceInfo(myWorkSpace,defaultWorkSpace,workSpaceList)
        }
        return null
    }

    override fun getDefaultWorkSpace(): ZCWorkSpace? {
        val workspaceId = userRepository.getDefaultWorkSpaceId()
        return workSpaceMap?.get(workspaceId)
    }

    fun getMyWorkSpace(): ZCWorkSpace? {
        val workspaceId = userRepository.getMyWorkSpaceId()
        return workSpaceMap?.get(workspaceId)
    }

    override fun getWorkSpaceUsingName(workspaceName: String): ZCWorkSpace? {
        // Returns the first name match in insertion order, or null when nothing is cached.
        for (it in workSpaceMap?.entries ?: emptySet()) {
            if(it.value.name == workspaceName)
                return it.value
        }
        return null
    }

    override fun getWorkSpaceId(workSpaceName: String): String? {
        for (it in workSpaceMap!!.values) {
            if(it.name == workSpaceName)
                return it.workSpaceId
        }
        return null
    }

    override fun saveWorkSpaceInfo(workSpaceNetworkRes: NetworkResponse<WorkSpaceInfo>) {
        val workSpaceInfo = workSpaceNetworkRes.value
        val workSpaceList = workSpaceInfo.workSpaceList
        // A repeated id keeps its first position in the map but holds the later workspace.
        val map = LinkedHashMap<String,ZCWorkSpace>()
        for(i in workSpaceList){
            map.put(i.workSpaceId,i)
        }
        val defaultWorkSpace = workSpaceInfo.defaultWorkSpace
        // An id is only overwritten when that workspace is present, so a missing default or
        // personal workspace leaves the previously stored id in place.
        if(defaultWorkSpace!=null)
            userRepository.setDefaultWorkSpaceId(defaultWorkSpace.workSpaceId)
        val myWorkSpace = workSpaceInfo.myWorkSpace
        if(myWorkSpace!=null)
            userRepository.setMyWorkSpaceId(myWorkSpace.workSpaceId)
        // The whole map is replaced after the ids are stored, so any earlier cached list is
        // dropped.
        workSpaceMap = map
    }

    override fun getCompanyLogoFileName(workSpaceId: String): String? {
        return companyLogoMap[workSpaceId]
    }

    override fun saveCompanyLogoFileName(workSpaceId: String,fileName:String) {
        companyLogoMap[workSpaceId] = fileName
    }

    /**
     * Returns a new empty list on every call.
     */
    override fun getWorkSpaceInfoForFetchingCompanyLogo(): MutableList<WorkSpacePair> {
        return ArrayList()
    }
}
