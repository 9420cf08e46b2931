/*
 * Lists the record action types, each with an integer code. toString turns each code into a label,
 * and the companion builds a map from code to constant once, when the class loads.
 */
package com.zoho.creator.framework.model.components.report

enum class ZCRecordActionType(private val recordActionType: Int) {

    DO_NOTHING(1),
    SHOW_HEADER_OR_PERFORM_ACTION(2),
    SHOW_LIST_OF_ACTIONS_IN_POPUP(3),
    UNKNOWN(-1);

   override fun toString(): String {
      when (recordActionType) {
         -1 -> return "UNKNOWN"
         1 -> return "DO NOTHING"
         // SHOW_HEADER_OR_PERFORM_ACTION prints only as "PERFORM ACTION".
         2 -> return "PERFORM ACTION"
         3 -> return "SHOW LIST OF ACTIONS IN POPUP"
      }
      return ""
   }

   companion object {

      private var recordActionTypeMap: MutableMap<Int, ZCRecordActionType>? = HashMap()

      init {
         for (type in values()) {
            recordActionTypeMap!![type.recordActionType] = type
         }
      }
   }
}
