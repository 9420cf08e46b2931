/*
 * Lists the kinds of report action, each with an integer code and a page action string. When the
 * companion object loads, it builds lookup maps from these fields, and getActionType turns a
 * received code into a constant, falling back to UNKNOWN. toString gives a readable label chosen
 * by the code. The companion's predicates sort types into groups: those that work offline, those
 * that need a permission, and those allowed in a view.
 */
package com.zoho.creator.framework.model.components.report

import android.os.Build

/**
 * Every constant has its own actionInteger, but many share the empty pageActionString.
 */
enum class ZCActionType
private constructor(
    private val actionInteger: Int,
    //This Variable is Used for Page Action String Representation.
    private val pageActionString: String) {
    CUSTOM_ACTION(0, ""),
    ADD(1, ""),
    EDIT(2, ""),
    DELETE(3, ""),
    DUPLICATE(4, ""),
    SEARCH(5, ""),
    FILTER(6, ""),
    GROUP_BY(7, ""),
    DOWNLOAD(8, ""),
    EXPORT(9, ""),
    PRINT(10, "Print"),
    COPY(11, "Copy"),

    RECORD_SUMMARY(12, ""),
    BULK_EDIT(13, ""),
    IMPORT(14, ""),
    DOWNLOAD_RECORD_AS_PDF(15, ""),
    PHOTO_FIELD(16, ""),
    SWITCH(17, ""),
    SEND_MESSAGE_TO(18, "SendMessageTo"),
    SEND_MAIL_TO(19, "SendMailTo"),
    MAKE_A_PHONE_CALL(20, "MakePhoneCall"),
    LOCATED_ON_A_MAP(21, "LocateOnMap"),
    ADD_TO_CONTACT(22, "SaveAsContact"),
    CREATE_EVENT(23, "SaveAsEvent"),
    LOOK_UP_FIELD1(24, ""),
    LOOK_UP_FIELD2(25, ""),
    SUBFORM_REPORT(26, ""),
    REPORT(27, ""),
    SHOW_NATIVE_SHARE_WIDGET(28, "Share"),
    SEND_AS_MAIL(29, "Email"),
    SEND_AS_MESSAGE(30, "Message"),
    SHARE_ON_WHATSAPP(31, "Whatsapp"),
    OPEN_URL_IN_BROWSER(32, "OpenURL"),
    NOTIFY(33, ""),
    SIGNATURE(34, ""),
    SORT(35, ""),
    OPEN_RECORD(36, "OpenRecord"),
    CUSTOM_FUNCTION(37, ""),
    SAVE_OFFLINE(38, ""),
    REMOVE_OFFLINE(39, ""),
    GO_OFFLINE(40, ""),
    GO_ONLINE(41, ""),
    ENABLE_PUSH_NOTIFICATION(42, ""),
    DISABLE_PUSH_NOTIFICATION(43, ""),
    EXPORT_WHOLE_REPORT(44, ""), // EXPORT sub actions
    EXPORT_SELECTED_RECORD(45, ""), // EXPORT sub actions
    NAVIGATE_TO(46, "OpenScreen"),
    SEND_AS_LINK(47, "SendAsLink"),
    CUSTOM_FILTER(48, "Custom filter"),
    APPROVE(49, "Approve"),
    REJECT(50, "Reject"),
    /**
     * Show or hide columns
     */
    SHOW_HIDE_COLUMN(51, ""),
    /**
     * Blueprint Transition Actions
     */
    BLUEPRINT_TRANSITION(52, ""),
    /**
     * Unknown Actions
     */
    UNKNOWN(-1, "");

    // The label is chosen by the integer code, not by the constant. Codes 28 and 31 both give
    // "Share". Codes with no branch here, such as 30, 48 and 52, reach the final return.
    override fun toString(): String {
        when (actionInteger) {
            -1 -> {
                return "UNKNOWN"
            }
            0 -> {
                return "Custom action"
            }
            1 -> {
                return "Add"
            }
            2 -> {
                return "Edit"
            }
            3 -> {
                return "Delete"
            }
            4 -> {
                return "Duplicate"
            }
            5 -> {
                return "Search"
            }
            6 -> {
                return "Filter"
            }
            7 -> {
                return "Group by"
            }
            8 -> {
                return "Downloads"
            }
            9 -> {
                return "Export"
            }
            10 -> {
                return "Print"
            }
            11 -> {
                return "Copy"
            }
            12 -> {
                return "Record summary"
            }
            13 -> {
                return "Bulk edit"
            }
            14 -> {
                return "Import"
            }
            15 -> {
                return "PDF"
            }
            16 -> {
                return "Photo field"
            }
            17 -> {
                return "Switch"
            }
            18 -> {
                return "Send message to"
            }
            19 -> {
                return "Send mail to"
            }
            20 -> {
                return "Make a phone call"
            }
            21 -> {
                return "Locate on a map"
            }
            22 -> {
                return "Add to contact"
            }
            23 -> {
                return "Create event"
            }
            24 -> {
                return "Look up field 1"
            }
            25 -> {
                return "Look up field 2"
            }
            26 -> {
                return "Subform report"
            }
            27 -> {
                return "Report"
            }
            28 -> {
                return "Share"
            }
            29 -> {
                return "Send as mail"
            }
            31 -> {
                return "Share"
            }
            32 -> {
                return "Open url in browser "
            }
            33 -> {
                return "Notify"
            }
            34 -> {
                return "Signature"
            }
            35 -> {
                return "Sort"
            }
            36 -> {
                return "Open record"
            }
            37 -> {
                return "Custom function"
            }
            38 -> {
                return "Save offline"
            }
            39 -> {
                return "Remove offline"
            }
            40 -> {
                return "Go offline"
            }
            41 -> {
                return "Go online"
            }
            42 -> {
                return "Enable push notification"
            }
            43 -> {
                return "Disable push notification"
            }
            44 -> {
                return "Export all records"
            }
            45 -> {
                return "Export selected records"
            }
            46 -> {
                return "Navigate to"
            }
            47 -> {
                return "Copy link"
            }
            49 -> {
                return "Approve"
            }
            50 -> {
                return "Reject"
            }
            51 -> {
                return "Show or hide column"
            }
        }
        // Returned for any code that no branch above matches.
        return ""
    }


    companion object {
        /**
         * Maps each integer code to its constant. The codes are distinct, so every constant gets
         * its own entry.
         */
        private val actionTypeMap = HashMap<Int, ZCActionType>()
        /**
         * Keyed by page string. Later puts overwrite earlier ones with the same key, so the
         * empty-string key ends up holding UNKNOWN, the last constant in declaration order.
         */
        private val pageActionTypeMap = HashMap<String, ZCActionType>()

        /**
         * Runs once, when the companion is first used. values() returns the constants in
         * declaration order.
         */
        init {
            for (type in ZCActionType.values()) {
                ZCActionType.actionTypeMap.put(type.actionInteger, type)
                ZCActionType.pageActionTypeMap.put(type.pageActionString, type)
            }
        }

        /**
         * Looks up the code in the map, for example 49 gives APPROVE. Any code not declared, such
         * as 99, gives UNKNOWN instead of null.
         */
        fun getActionType(typeInteger: Int): ZCActionType {
            return if (ZCActionType.actionTypeMap.containsKey(typeInteger)) {
                ZCActionType.actionTypeMap[typeInteger]!!
            } else {
                ZCActionType.UNKNOWN
            }
        }

        /**
         * Tells whether a particular action is an offline action or an online action
         */
        fun isOfflineAction(report: ZCReport, type: ZCActionType): Boolean {
            // The result depends only on type and is true for exactly these nineteen types. Any
            // other type gives false, for example GO_OFFLINE, EDIT or UNKNOWN.
            if (type == ZCActionType.SEND_MESSAGE_TO
                || type == ZCActionType.SEND_MAIL_TO
                || type == ZCActionType.MAKE_A_PHONE_CALL
                || type == ZCActionType.LOCATED_ON_A_MAP
                || type == ZCActionType.ADD_TO_CONTACT
                || type == ZCActionType.CREATE_EVENT
                || type == ZCActionType.COPY
                || type == ZCActionType.SHOW_NATIVE_SHARE_WIDGET
                || type == ZCActionType.SEARCH
                || type == ZCActionType.GROUP_BY
                || type == ZCActionType.FILTER
                || type == ZCActionType.SORT
                || type == ZCActionType.RECORD_SUMMARY
                || type == ZCActionType.SEND_AS_MAIL
                || type == ZCActionType.SEND_AS_MESSAGE
                || type == ZCActionType.SHARE_ON_WHATSAPP
                || type == ZCActionType.OPEN_URL_IN_BROWSER
                || type == ZCActionType.GO_ONLINE
                || type == ZCActionType.SEND_AS_LINK
            ) {
                return true
            } else {
                return false
            }
        }


        /**
         * Only EDIT, BULK_EDIT, DELETE, DUPLICATE, ADD, EXPORT and PRINT give true. Related types
         * such as EXPORT_WHOLE_REPORT or EXPORT_SELECTED_RECORD give false.
         */
        fun isPermissionRequiredField(actionType: ZCActionType): Boolean {

            if (actionType == ZCActionType.EDIT || actionType == ZCActionType.BULK_EDIT || actionType == ZCActionType.DELETE || actionType == ZCActionType.DUPLICATE || actionType == ZCActionType.ADD || actionType == ZCActionType.EXPORT || actionType == ZCActionType.PRINT) {
                return true
            }

            return false
        }

        /**
         * IMPORT gives false whatever isInView is. PRINT gives false only when isInView is true
         * and the device runs API level below 19. For example, PRINT with isInView false on API 18
         * gives true. Every other type gives true.
         */
        fun isAllowedActionInView(actionType: ZCActionType, isInView: Boolean): Boolean {
            if (actionType == ZCActionType.IMPORT) {
                return false
            } else if (isInView && Build.VERSION.SDK_INT < 19 && actionType == ZCActionType.PRINT) {
                return false
            }
            return true
        }
    }


}
