/*
 * Serves cached user details and the application list from files for the CacheHelper contract.
 * User details may be stored in either of two files: the one held in old takes priority and is
 * parsed as API V1, otherwise the one in new is parsed as V2. The delete methods remove only files
 * that exist, so calling them with no cache present does nothing.
 */
package com.zoho.creator.framework.cache

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.CacheHelper
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.APIVersion
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.NetworkResponseParserUtil
import com.zoho.creator.framework.utils.ZCFileUtil
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.File

class FileCacheImpl : CacheHelper {
    override fun isUserDetailsCacheAvailable(): Boolean {
        val old = ZCFileUtil.userInfoFile
        val new = ZCFileUtil.userInfoJSONFile
        return (old.exists() || new.exists())
    }

    override fun getUserDetails(): ZOHOUser? {
        val new = ZCFileUtil.userInfoJSONFile
        val old = ZCFileUtil.userInfoFile
        var isV1 = false
        var readResponseFromFile: String? = null
        // When both files exist, only old is read, and it keeps winning until
        // deleteUserDetailsCache removes it.
        if (old.exists()){
            isV1 = true
            readResponseFromFile = ZOHOCreator.readResponseFromFile(old)
        }else{
            readResponseFromFile = ZOHOCreator.readResponseFromFile(new)
        }
        // A null or empty read returns null instead of reaching the parser.
        if(readResponseFromFile.isNullOrEmpty()){
            return null
        }
        return NetworkResponseParserUtil.parseUserDetailsResponse(if (isV1) APIVersion.V1 else APIVersion.V2,readResponseFromFile,false)
    }

    override fun deleteUserDetailsCache() {
        val new = ZCFileUtil.userInfoJSONFile
        val old = ZCFileUtil.userInfoFile
        if (old.exists()){
            old.delete()
        }
        if(new.exists()){
            new.delete()
        }
    }

    /**
     * space is not consulted, so one file answers for every workspace.
     */
    override fun isAppListCacheAvailable(space: ZCWorkSpace?): Boolean {
        val workspaceApp = ZCFileUtil.applicationListFile
        return workspaceApp.exists()
    }

    @Throws(ZCException::class)
    override fun getApplicationList(space: ZCWorkSpace?): AppListInfo {
        // The !! turns a null parse result into a NullPointerException, not a ZCException.
        return JSONParserNew.parseForApplicationListV2(space, ZOHOCreator.readResponseFromFile(ZCFileUtil.applicationListFile))!!
    }

    override fun deleteAppListCache() {
        val file = ZCFileUtil.applicationListFile
        if(file.exists()){
            file.delete()
        }
    }
}
