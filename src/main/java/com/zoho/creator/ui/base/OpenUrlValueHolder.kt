/*
 * Holds one optional OpenUrlInfo and checks that its owner and app link names are non-empty.
 */
package com.zoho.creator.ui.base

class OpenUrlValueHolder {
    private var openUrlInfo: OpenUrlUtil.OpenUrlInfo? = null

    fun getOpenUrlInfo(): OpenUrlUtil.OpenUrlInfo? = openUrlInfo

    fun setOpenUrlInfo(openUrlInfo: OpenUrlUtil.OpenUrlInfo?) {
        this.openUrlInfo = openUrlInfo
    }

    /**
     * Throws if no OpenUrlInfo has been set.
     */
    fun isAppDetailsValid(): Boolean {
        val openUrlInfo = getOpenUrlInfo()!!
        return openUrlInfo.appOwnerName.length > 0 && openUrlInfo.appLinkName.length > 0
    }
}
