/*
 * Describes one report data block: its identifiers, layout and block type, record actions keyed by
 * integer, field names, an optional custom-layout XML node, and link names that are set after
 * construction. The Kotlin accessors of several properties are renamed with JvmName so that the
 * hand-written getters and setters can keep the plain names without clashing on the JVM.
 */
package com.zoho.creator.framework.model.components.report

import org.w3c.dom.Node

class ZCDatablock (val title:String,val identifier:String,val baseIdentifier:String,viewLinkName:String,val viewID:String,val layoutType:Int,@get:JvmName("blockTypeProp") val blockType: Int,val datablockActionsMap:HashMap<Int,ZCRecordAction>) {
    var datablockFieldsStringList:MutableList<String> = mutableListOf()
    @get:JvmName("customLayoutXmlNodeProp")
    @set:JvmName("customLayoutXmlNodeProp")
    var customLayoutXmlNode: Node?=null
    /**
     * Without this rename, the generated setter would have the same JVM signature as
     * setAppLinkName below, and the class would not compile; the other JvmName annotations avoid
     * the same clash.
     */
    @set:JvmName("appLinkNameProp")
    var appLinkName = ""
    @set:JvmName("formLinkNameProp")
    var formLinkName = ""
    @set:JvmName("relatedFieldNameProp")
    var relatedFieldName = ""
    @set:JvmName("isHeaderEnabledProp")
    var isHeaderEnabled = false

    fun setAppLinkName(appLinkName: String) {
        this.appLinkName = appLinkName
    }

    fun setFormLinkName(formLinkName: String) {
        this.formLinkName = formLinkName
    }

    fun setRelatedFieldName(relatedFieldName: String) {
        this.relatedFieldName = relatedFieldName
    }

    fun setHeaderEnabled(isHeaderEnabled: Boolean) {
        this.isHeaderEnabled = isHeaderEnabled
    }

    fun getCustomLayoutXmlNode(): Node? {
        return customLayoutXmlNode
    }

    fun setCustomLayoutXmlNode(customLayoutXmlNode: Node?) {
        this.customLayoutXmlNode = customLayoutXmlNode
    }

    fun getBlockType(): Int {
        return blockType
    }
}
