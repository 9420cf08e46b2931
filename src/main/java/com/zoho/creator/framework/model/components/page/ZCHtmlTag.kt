/*
 * Holds display and permission settings for embedded content: every allow flag defaults to true,
 * both colors default to -1, and the texts default to empty.
 */
package com.zoho.creator.framework.model.components.page

import com.zoho.creator.framework.model.components.ZCOpenUrl

class ZCHtmlTag {
    var fieldValueParams: String = ""
    /**
     * Defaults to -1, the same as reportGroupHeaderTextcolor.
     */
    var headerTextColor: Int = -1
    var isAddRecordAllowed: Boolean = true
    var isAutoFilterAllowed: Boolean = true
    var isBulkDeleteAllowed: Boolean = true
    var isBulkDuplicateAllowed: Boolean = true
    var isBulkEditAllowed: Boolean = true
    var isCustomFilterAllowed: Boolean = true
    var isDeleteRecordAllowed: Boolean = true
    var isDuplicateRecordAllowed: Boolean = true
    var isEditRecordAllowed: Boolean = true
    var isFooterMenuAllowed: Boolean = true
    var isGroupByAllowed: Boolean = true
    var isHeaderMenuAllowed: Boolean = true
    var isPrintAllowed: Boolean = true
    /**
     * Declared val, so unlike the other allow flags it stays true on every instance.
     */
    val isPrintAllowedInSummary: Boolean = true
    var isRecordExportAllowed: Boolean = true
    var isSearchAllowed: Boolean = true
    var isShowRecordsCount: Boolean = true
    var isSortAllowed: Boolean = true
    /**
     * The only nullable text here, though it starts empty rather than null.
     */
    var loadingMessage: String? = ""
    var nextUrl: String = ""
    /**
     * Defaults to the same window, whereas ZCCustomFunctionResponse defaults its window type to a
     * new window.
     */
    var nextUrlWindowType: ZCOpenUrl.WindowType = ZCOpenUrl.WindowType.SAME_WINDOW
    var reportGroupHeaderTextcolor: Int = -1
    var resetBtnName: String = ""
    var successMessage: String = ""
    var submitBtnName: String = ""
    /**
     * Renames the JVM getter to hasTitle instead of getHasTitle, so Java callers write hasTitle().
     */
    @get:JvmName("hasTitle")
    var hasTitle: Boolean = true
}
