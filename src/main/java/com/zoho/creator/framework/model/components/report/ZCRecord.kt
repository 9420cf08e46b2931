/*
 * Models one report record: its field values, a lookup of those values by field name, calendar and
 * map settings, and the actions bound to taps, swipes and menus. Each constructor that takes
 * values first runs initVariables, which sets every gesture and menu action to DO_NOTHING and
 * creates the lookup map. It then stores the list and fills the map from it. The display methods
 * pick primary or secondary values through ZCFieldType and join them. When the current component
 * is an offline-stored report, they first reformat date values. compareTo orders records by start
 * time for calendar listings.
 */
package com.zoho.creator.framework.model.components.report

import android.graphics.Color
import android.util.Log

import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.conversation.ZCConversation
import com.zoho.creator.framework.utils.ZCOfflineUtil
import com.zoho.creator.framework.utils.ZOHOCreator

import java.util.Date

open class ZCRecord : Comparable<ZCRecord> {
   var conversation: ZCConversation? = null


   var commentsCount = 0

   /**
    * Stays "-1" unless one of the constructors that take a record id sets it.
    */
   var recordId = "-1"
      private set

   private var recordValues: List<ZCRecordValue>? = null

   var isRecordError = false

   var isBlueprint = false

   /**
    * Variables related to Calendar View
    */
   var startTime: Date? = null
   var endTime: Date? = null
   var eventTitle: String? = null
   var eventTitleTextColor: String? = null
   var eventTitleBgColor: String? = null
   var eventTitleLinkName: String? = null
   var latitude = 0.0
   private var longitude = 0.0
   var mapIconName: String? = null
   /**
    * Starts as black and changes only when setMapMarkerColor gets a colour string it can parse.
    */
   var mapMarkerColor = Color.BLACK
      private set



   /**
    * Starts as white and changes only when setMapIconColor gets a colour string it can parse.
    */
   var mapIconColor = Color.WHITE
      private set

   /**
    * Related to Record Actions
    */
   var onTapRecordAction: ZCRecordAction? = null
   var onLeftSwipeRecordAction: ZCRecordAction? = null
   var onRightSwipeRecordAction: ZCRecordAction? = null
   var onLongPressRecordAction: ZCRecordAction? = null
   var recordMenuAction: ZCRecordAction? = null
   var navigationMenuActionInSummary: ZCRecordAction? = null


   fun setNavigationTitleActionInSummary(headerTitleActionInSummary: ZCRecordAction?) {}
   fun setHeaderMenuActionInSummary(headerMenuActionInSummary: ZCRecordAction?) {}
   fun setFooterMenuActionInSummary(footerMenuActionInSummary: ZCRecordAction?) {}
   fun setOnTapRecordActionInSummary(onTapRecordActionInSummary: ZCRecordAction?) {}
   fun setOnLongPressRecordActionInSummary(onLongPressRecordActionInSummary: ZCRecordAction?) {}

   var isSelected = false

   private var restrictedCustomActionsIDForCustomActionsWithCriteria: MutableList<Long>? = null

   var restrictedConditionalFormattingsIDWithCriteria: MutableList<Long>? = null

   /**
    * Keyed by field name and filled by buildRecordValueMap; it is null on a record built with the
    * no-argument constructor.
    */
   var recordValueMap: HashMap<String?, ZCRecordValue?>? = null
      private set

   var isOpenedInRecordSummary = false

   var syncStatus = false

   constructor()

   /**
    * initVariables must run before buildRecordValueMap, because it creates the map that
    * buildRecordValueMap writes into.
    */
   constructor(values: List<ZCRecordValue>) {
      initVariables()

      this.recordValues = values
      buildRecordValueMap()
   }

   constructor(recordId: String, values: List<ZCRecordValue>) {
      initVariables()

      this.recordId = recordId
      this.recordValues = values
      buildRecordValueMap()
   }

   constructor(recordId: String, values: List<ZCRecordValue>, crmDisplayName: String) {
      initVariables()

      this.recordId = recordId
      this.recordValues = values
      buildRecordValueMap()
   }

   /**
    * Each action gets its own DO_NOTHING instance, so changing one record's or one gesture's
    * action leaves the others untouched.
    */
   private fun initVariables() {
      onTapRecordAction = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      onLeftSwipeRecordAction = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      onRightSwipeRecordAction = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      onLongPressRecordAction = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      recordMenuAction = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      navigationMenuActionInSummary = ZCRecordAction(ZCRecordActionType.DO_NOTHING)
      restrictedCustomActionsIDForCustomActionsWithCriteria = ArrayList()
      restrictedConditionalFormattingsIDWithCriteria = ArrayList()
      recordValueMap = HashMap()
   }

   override fun toString(): String {
      return "recordID: $recordId"
   }

   /**
    * Creates an empty list if none is set and returns a new list, so callers can change the result
    * without touching the record.
    */
   fun getValues(): List<ZCRecordValue> {

      if (recordValues == null) {
         recordValues = ArrayList()
      }
      return ArrayList(recordValues!!)
   }

   /**
    * The same copy as getValues, for callers that read the values as a property.
    */
   val values: List<ZCRecordValue>
      @JvmName("valuesProp") get() = getValues()

   /**
    * Joins the display strings with ", " in list order; for example, the values "A", "B" and "C"
    * give "A, B, C", and an empty list gives "".
    */
   private fun getDisplay(displayValues: List<ZCRecordValue>): String {
      val display = StringBuffer()
      var i = 0
      val j = displayValues.size
      while (i < j) {
         if (i != 0) {
            display.append(", ")
         }
         val zcValue = displayValues[i]
         var disStr = zcValue.displayValue
         val dbHelper = ZOHOCreator.recordDBHelper
         val curComponent = ZOHOCreator.currentComponent
         // Offline-stored reports keep dates as long values; format them with the downloaded report's settings
         // (a form kept offline, current while its offline entries are listed, has no downloaded report)
         if (curComponent != null && curComponent.type != ZCComponentType.FORM && curComponent.isStoredInOffline && dbHelper != null) {
            val offlineTableName = curComponent.offlineStoredTableName
            val sequentialHashMap = dbHelper.getDownloadedReportDetails(offlineTableName!!)
            val dateFormat = sequentialHashMap?.get("DATE_FORMAT")
            val timeZone = sequentialHashMap?.get("TIME_ZONE")
            // Only DATE and DATE_TIME fields are reformatted; every other field type keeps its
            // display value as given.
            if (zcValue.field.type === ZCFieldType.DATE) {
               disStr = ZCOfflineUtil.convertLongtoDateString(disStr, dateFormat!!, timeZone!!)
            } else if (zcValue.field.type === ZCFieldType.DATE_TIME) {
               disStr = ZCOfflineUtil.convertLongTimetoDateTimeString(disStr, dateFormat!!, timeZone!!)
            }
         }

         display.append(disStr)
         i++
      }
      return display.toString()
   }

   fun getPrimaryDisplay(viewFields: List<String>?): String {
      val values = getPrimaryValues(viewFields)
      return getDisplay(values)
   }

   fun getSecondaryDisplay(viewFields: List<String>?): String {
      val values = getSecondaryValues(viewFields)
      return getDisplay(values)
   }

   /**
    * Returns the values ZCFieldType marks as primary (true) for the given view fields;
    * getSecondaryValues passes false.
    */
   fun getPrimaryValues(viewFields: List<String>?): List<ZCRecordValue> {
      return ZCFieldType.getDisplayValues(true, recordValues!!, viewFields)
   }

   fun getSecondaryValues(viewFields: List<String>?): List<ZCRecordValue> {
      return ZCFieldType.getDisplayValues(false, recordValues!!, viewFields)
   }

   /**
    * Orders by start time first and, when the times are equal, by event title. A record with no
    * start time on either side compares as 0, as does a record whose titles are missing when the
    * times are equal. For example, records at 10:00 and 09:00 give 1.
    */
   override fun compareTo(other: ZCRecord): Int {
      var result = 0
      if (startTime != null && other.startTime != null) {
         if (startTime!!.time > other.startTime!!.time) {
            result = 1
         } else if (other.startTime!!.time > startTime!!.time) {
            result = -1
         } else if (eventTitle != null && other.eventTitle != null) {
            result = eventTitle!!.compareTo(other.eventTitle!!)
         }
      }
      return result
   }

   fun getLongitude(): Double? {
      return longitude
   }

   fun setLongitude(longitude: Double?) {
      this.longitude = longitude!!
   }

   /**
    * Returns the first value whose field name matches, or null if none matches.
    */
   fun getRecordValueWithField(zcField: ZCField): ZCRecordValue? {
      var value: ZCRecordValue? = null
      var i = 0
      val j = recordValues!!.size
      while (i < j) {
         if (recordValues!![i].field.fieldName == zcField.fieldName) {
            value = recordValues!![i]
            break
         }
         i++
      }
      return value
   }

   fun setRestrictedCustomActionsIDForCustomActionsWithCriteria(restrictedCustomActionsIDForCustomActionsWithCriteria: MutableList<Long>) {
      this.restrictedCustomActionsIDForCustomActionsWithCriteria = restrictedCustomActionsIDForCustomActionsWithCriteria
   }

   /**
    * An action without criteria always passes. An action with criteria passes only if its id is in
    * the restricted list. For example, with the list [5, 9], an action with id 9 gives true and
    * one with id 7 gives false.
    */
   fun isRecordSatisfyCriteriaForCustomActionsWithCriteria(zcCustomAction: ZCAction): Boolean {
      if (zcCustomAction.isCriteriaSet) {
         val customActionId = zcCustomAction.customActionId
         for (i in 0 until restrictedCustomActionsIDForCustomActionsWithCriteria!!.size) {
            if (customActionId == restrictedCustomActionsIDForCustomActionsWithCriteria!![i]) {
               return true
            }
         }
         return false
      }
      return true
   }

   /**
    * When two values share a field name, the later one overwrites the earlier in the map, while
    * getRecordValueWithField still returns the first one.
    */
   internal fun buildRecordValueMap() {
      for (i in recordValues!!.indices) {
         val zcRecordValue = recordValues!![i]
         val fieldName = zcRecordValue.field.fieldName
         recordValueMap!![fieldName] = zcRecordValue
      }
   }
   /**
    * A null or empty string leaves the colour unchanged. A string that Color.parseColor rejects,
    * such as "red1", is logged and also leaves the colour unchanged. A string such as "#FF0000"
    * replaces it.
    */
   fun setMapIconColor(mapIconColor: String?) {
      if (mapIconColor != null && !mapIconColor.isEmpty()) {
         try {
            this.mapIconColor = Color.parseColor(mapIconColor)
         } catch (e: IllegalArgumentException) {
            Log.e("ZC Record", e.message)
         }
      }
   }

   fun setMapMarkerColor(mapMarkerColor: String?) {
      if (mapMarkerColor != null && !mapMarkerColor.isEmpty()) {
         try {
            this.mapMarkerColor = Color.parseColor(mapMarkerColor)
         } catch (e: IllegalArgumentException) {
            Log.e("ZC Record", e.message)
         }
      }
   }
}
