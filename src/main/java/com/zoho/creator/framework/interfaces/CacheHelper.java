/*
 * Each of the two caches has an availability check, a read and a delete. The app list check and
 * read take a workspace, while its delete takes none, and only the app list read can throw
 * ZCException.
 */
package com.zoho.creator.framework.interfaces;

import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.model.AppListInfo;
import com.zoho.creator.framework.model.ZCWorkSpace;
import com.zoho.creator.framework.user.ZOHOUser;

/**
 * Reads and clears the cached user details and application list.
 */
public interface CacheHelper {

    boolean isUserDetailsCacheAvailable();

    ZOHOUser getUserDetails();

    void deleteUserDetailsCache();

    boolean isAppListCacheAvailable(ZCWorkSpace space);

    AppListInfo getApplicationList(ZCWorkSpace space) throws ZCException;

    void deleteAppListCache();
}
