/*
 * Declares the contract for a local SQLite store built on an androidx SupportSQLiteDatabase, which
 * implementers expose along with a LocalDataSourceHelper. Its operations address tables either by
 * name strings or by app link name, owner and component link name, and they take filter conditions
 * as raw text. Results come back as plain maps, lists, sets and a SparseArray rather than model
 * objects, except where ZCComponent or ZCApplication values are returned. Two nested classes carry
 * the filter flags for offline setup queries and the fields of a stored shortcut. The interface
 * itself imposes no call order.
 */
package com.zoho.creator.framework.interfaces

import android.content.ContentValues
import android.util.SparseArray
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.repository.datasource.local.implhelper.LocalDataSourceHelper
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * No member below has a default body, so every implementer must supply all of them.
 */
interface ZCRecordsDBHelper {
    /**
     * Exposed directly, so callers can run statements beyond the methods declared here.
     */
    val writableDatabase: SupportSQLiteDatabase
    val localDataSourceImplHelper: LocalDataSourceHelper

    fun dropTable(tableName: String)

    fun createTable(tableName: String, report: ZCReport, selectedColumns: List<ZCColumn>)

    /**
     * parentFormComp is non-null even when isSubform is false, so callers must still pass a form
     * in that case.
     */
    fun createTableForOfflineSubmissions(form: ZCForm, isSubform: Boolean, parentFormComp: ZCForm)

    /**
     * Map values here are non-null strings, unlike the offline submission variant below, whose map
     * accepts null values.
     */
    fun insertValuesIntoTable(tableName: String, valuesMap: HashMap<String, String>, recId: String, prevRecId: String)

    fun insertValueIntoTableForOfflineSubmissions(tableName: String, valuesMap: HashMap<String, String?>, recId: String)

    fun updateComponentIDInTable(tableName: String, oldId: String, recId: String, colName: String, id: String)

    fun addToAccessedServerURLs(serverUrl: String)

    /**
     * The set is nullable, so callers must handle null as well as an empty set.
     */
    fun getAllAccessedServerUrls(): HashSet<String>?

    fun getDownloadedReportDetails(viewTableName: String): HashMap<String, String>

    fun getSavedViewTableName(appLinkName:String, ownerName:String, viewLinkName:String):String

    fun getSavedViewTableNameForCache(appLinkName:String, ownerName:String, viewLinkName:String):String

    fun getListOfAllTableNamesForDownloadedView(appLinkName:String, ownerName:String, viewLinkName:String):List<String>

    /**
     * condition is passed as raw text, and sortOrder is nullable.
     */
    fun getRecIds(tableName: String, recIdColumn: String, condition: String, sortOrder :String?):List<String>

    fun getRowsCount(tableName: String):Int

    /**
     * All three readValueFromTable overloads share one nullable result type, a map from String
     * keys to maps from Int to String. The later two add tableName, offset and limit, and the last
     * also takes a ZCKanbanColumn.
     */
    fun readValueFromTable(component: ZCComponent?, report: ZCReport, columnList: List<String>, condition: String): HashMap<String, HashMap<Int, String>>?

    fun readValueFromTable(report: ZCReport, selectedColumns: List<String>, tableName: String, condition: String, offset: Int, limit: Int): HashMap<String, HashMap<Int, String>>?

    fun readValueFromTable(report: ZCReport, selectedColumns: List<String>, tableName: String, condition: String, kanbanColumn: ZCKanbanColumn, offset: Int, limit: Int): HashMap<String, HashMap<Int, String>>?

    fun insertSearchFilterHistoryInTable(viewLinkName:String, ownerName:String, appLinkName:String, filterName:String, filterValue:String, operator:String)

    /**
     * Rows come back keyed by Int, each row a map of String to String, rather than as a list.
     */
    fun getSearchFilterHistoryInTable(viewLinkName:String, ownerName:String, appLinkName:String): HashMap<Int, HashMap<String, String>>

    fun getAllFailedEntriesCount():Int

    fun changeStatusOfOfflineSetupTable(application:ZCApplication, component: ZCComponent, status: Int)

    fun removeSubformTablesIfExists(formName:String, viewName:String, sharedBy:String)

    fun getStatusOfRecord(tableName: String, recId: String): Boolean

    fun getAllEntriesMadeOfflineCount():Int

    /**
     * addToOfflineSetupTable, changeStatusOfOfflineSetupTable and removeFromOfflineSetupTable each
     * identify a row by an application and a component, with status passed as an Int.
     */
    fun addToOfflineSetupTable(application:ZCApplication, component: ZCComponent, status: Int, shouldMaintainHistory: Boolean)

    fun removeFromOfflineSetupTable(application:ZCApplication, component: ZCComponent)

    fun setOneDownloadRequestTime(viewLinkName: String, oneDownloadRequestTime: Long)

    fun initializeOfflineSetupTableForSync(forAllUserApps:Boolean)

    fun isOfflineComponentsAvailable(isMainPage:Boolean):Boolean

    fun getOfflinedFormsList(): List<String>

    /**
     * Takes the same OfflineSetupQueryConstraints type as isOfflineSetupIsPendingForAnyComponent,
     * so one filter object can drive both the pending check and this job list.
     */
    fun getJobInfoListForOfflineSyncing(constraints: OfflineSetupQueryConstraints): Collection<ZCApplication>

    fun getOfflinedComponentList(isMainPage: Boolean): HashMap<String, List<ZCComponent>>

    /**
     * SparseArray maps Int keys to String values without boxing the keys.
     */
    fun getOfflinedApplicationList(): SparseArray<String>

    fun getActionCompLinkNameFromOfflineTable(isMainPage: Boolean): HashMap<Int, HashMap<String, String>>

    fun isPaddingInCachedReport(viewTableName: String): Boolean

    fun isDownloadCompletedForView(viewTableName: String): Boolean

    fun isAllTablesDeleted(): Boolean

    fun getTableEntriesCountForForm(form: ZCForm): Int

    fun getBulkSubmitEntriesCount(form: ZCForm, condition: String): Int

    fun getOfflineUnsyncedEntriesCount(): Int

    /**
     * This and getFormHiddenFieldsInRecord both return a nullable String, and both accept a null
     * subFormComp and rowId.
     */
    fun getFormDisabledFieldsInRecord(form:ZCForm, isSubForm:Boolean, subFormComp:ZCForm?, rowId:String?): String?

    fun getFormHiddenFieldsInRecord(form:ZCForm, isSubForm:Boolean, subFormComp:ZCForm?, rowId:String?): String?

    fun isOfflineSetupIsPendingForAnyComponent(constraints: OfflineSetupQueryConstraints): Boolean

    /**
     * The element type is Any, so callers must cast each entry.
     */
    fun getComponentsInfoListFromComponetsTable(): List<Any>

    fun storeComponentsInfoInTable(applicationComponent: ZCApplication, sectionComponents: List<ZCSection>)

    fun getOfflinedApplicationSectionLinkNames(appLinkName: String, ownerName: String, isMainPage: Boolean): List<String>

    fun getFileDownloadPausedViewTableNamesInfo(): List<HashMap<String, String>>

    fun setIsDownloadCompletionViewedByUserInViewTable(compViewName: String, isViewedByUser: Boolean)

    fun removeComponentFromFavorites(component: ZCComponent)

    fun setComponentAsFavorite(component: ZCComponent)

    /**
     * Pairs with updateComponentLastMetaModifiedTime below; both identify a component by type,
     * lookup app link name, component link name and lookup owner, and hold the time as a Long.
     */
    fun getComponentLastMetaModifiedTime(componentType:String, lookUpAppLinkName:String, compLinkName:String, lookUpOwner:String): Long

    fun updateComponentLastMetaModifiedTime(componentType: String, lookUpAppLinkName: String, compLinkName: String, lookUpOwner: String, lastMetaModifiedTime: Long)

    fun getFavoriteComponentsList():ArrayList<ZCComponent>?

    fun getGivenTableEntriesCount(tableName: String, columnName: String, searchValue: String, condition: String): Int

    fun setIsUserViewingOfflineView(viewTableName:String, isViewing: Boolean)

    fun getIsUserViewingOfflineView(viewTableName:String): Boolean

    fun getValueOfColumnFromViewDetails(viewTableName: String, columnName: String): String

    fun insertLastFetchedTime(component: ZCComponent, compLinkName: String, environmentType: String):String

    fun updateFormLastSyncedTime(appLinkName:String, ownerName:String, envType:String, formLinkName:String, lastSyncedTime:Long)

    fun updateComponentOfflineStoringInfo(appLinkName:String, ownerName:String, envType:String, formLinkName:String, isHavingOfflineInfo:Boolean)

    fun deleteValueFromOfflineSubmissionsTable(appLinkName:String, formLinkName:String, ownerName:String)

    fun deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus(formLinkName:String, ownerName: String)

    fun isColumnAvailable(formLinkName:String, fieldLinkName:String):Boolean

    fun isTableAvailable(formLinkName:String):Boolean

    fun deleteTablesFromDB():Boolean

    fun getTableColumns(formLinkName: String): List<String>

    fun deleteOldEntry(hashMap: HashMap<String, String>)

    fun createHashTableForOfflineFormLookupTables(subformLookupTableToShow: String)

    fun createTableForLookupOfflineChoice(tableName: String, formLinkName: String, fieldLinkName: String)

    fun removeOfflineLookupTables( formLinkName:String, fieldLinkName: String, compLinkName:String)

    fun getTableNameForLookupHashTable(formName:String, zc_table:String, status:String): String

    fun getTableNameForLookUpField(form:ZCForm, field: ZCField): String

    fun isRowAvailable(tablename: String, columnCriteria: String): Boolean

    /**
     * Unlike isRowAvailable, this returns an Int and also takes hasOfflineSetup.
     */
    fun isRowAvailableCheckForSyncing(tablename: String, columnCriteria: String, hasOfflineSetup:Boolean): Int

    /**
     * Takes one ContentValues per row; the method name states that rows are written by replace.
     */
    fun insertBulkValuesIntoTableByReplace(tablename: String, valuesArray:List<ContentValues>)

    /**
     * Returns an Int, while deleteEntriesFromTableWithCondition below returns nothing.
     */
    fun deleteRow(tablename: String, columnCriteria: String): Int

    fun deleteEntriesFromTableWithCondition(temp_table_name: String, columnName: String, status: String)

    fun readValueFromOfflineLookup(form: ZCForm, field: ZCField, compLinkName:String, owner:String): HashMap<Int, HashMap<String, String>>

    fun readValueFromLookUpTable(form: ZCForm, field: ZCField, operator: Long): HashMap<Int, HashMap<String, String>>

    fun insertIntoLookupOfflineChoice(tablename: String, compLinkNames: MutableList<String>?)

    fun readValueFromTableBasedOnColumnValue(tablename: String, colname: String, value: String, resultColumn: String): String

    /**
     * Map values are nullable, so a present key may still hold null.
     */
    fun readValueFromTableWithRecId(tablename: String, recId: String): HashMap<String, String?>

    /**
     * imageName is typed Any here, but getImageBitmap takes a String, so only a String name can be
     * passed to both. The image goes in as a String and comes back as a nullable ByteArray.
     */
    fun saveImage(imageName: Any, image: String, isThumbnailImage: Boolean)

    fun getImageBitmap(imageName: String): ByteArray?

    fun deleteNotificationFromTable(componentCriteria: String)

    fun clearUnreadNotificationList()

    fun getAllUnreadNotificationList():List<String>

    /**
     * Returns a String, as insertLastFetchedTime does; every other insert method here returns
     * nothing.
     */
    fun insertViewDetails(viewTableName:String, view:ZCReport, application:ZCApplication):String

    fun insertViewCacheDetails(viewTableName: String, report: ZCReport, viewLinkName: String)

    /**
     * The count is a Long, while every other count method here returns an Int.
     */
    fun getLookupOfflineChoiceCount(tablename: String): Long

    fun getTableNameForOfflineLookupTable(appLinkName: String, field:ZCField, formLinkName:String, ownerName:String): String

    /**
     * The result is nullable, so callers must handle a missing ShortcutTableInfo.
     */
    fun getAppShortcutInfo(intentAction: String): ShortcutTableInfo?

    fun removeAppShorcutId(shortCutId: String)

    fun removeAppShorcutIds()

    fun insertAppShortcutId(shortCutId:String,applicationOwner:String ,appLinkName:String, zcEnvironment: ZCEnvironment, componentLinkName:String,componentName:String?)

    /**
     * status is a Boolean here, though insertValueIntoOfflineTable below takes status as a String.
     */
    fun getOfflineEntriesRecIdList(zc_table: String, status: Boolean): List<String>

    fun insertValueIntoOfflineTable(appLinkName: String, appOwner: String, envType: String, compLinkName: String, compDisplayName: String, compType: Int, sectionLinkName: String, actionCompLinkName: String, actionCompDisplayName: String, actionCompType: String, status: String, lastSyncedTime: String)

    fun updateValuesInOfflineTable(tableName: String, columnName: String, value: String, condition: String)

    fun updateValuesInOfflineViewsDetailTable(viewTableName: String, columnName: String, value: String, condition: String)

    /**
     * Mutable holder for two Int filters, both starting at 0, which callers set before passing it
     * to the offline setup queries.
     */
    class OfflineSetupQueryConstraints() {
        var requestSourceFilter = 0
        var setupTypeFilter = 0
    }
    /**
     * shortcutId has no val, so it is not kept as a property and cannot be read from an instance;
     * compDisplayName may be null.
     */
    class ShortcutTableInfo(shortcutId: String, val appOwner:String, val appLinkName:String, val compLinkName:String, val compDisplayName:String?, val environment: ZCEnvironment)
    fun getOfflineComponentForForm(component: ZCComponent): ZCComponent

	fun getOfflineComponentForReport(component: ZCComponent): ZCComponent

	fun insertIntoZCAppTable(applicationComponent: ZCApplication)

	fun setApplicationSpecificPropertiesFromZCAppTable(application: List<ZCApplication>)

	fun getOfflineApplicationListWithComponents(applicationName: String, ownerName: String): List<ZCApplication>

	/**
	 * isSubForm is a Long rather than a Boolean, next to a Boolean hasOfflineSetup and a Long
	 * rowId.
	 */
	fun insertTableNames( applicationName: String, ownerName: String, envType: String, formName: String, viewName: String, ap_viewname: String, parentFormName: String, isSubForm: Long, hasOfflineSetup: Boolean, rowId: Long)

	fun insertPendingGalleryAppInstallationInfo(userID: String, appLinkName: String, appOwner:String, appName: String, appType:Int, timeAndStatus: String)

	fun getPendingGalleryAppsInstallationInfo(): List<ZCApplication>

	fun removePendingGalleryAppsInstallationInfo(installingAppIds: List<String>)

}
