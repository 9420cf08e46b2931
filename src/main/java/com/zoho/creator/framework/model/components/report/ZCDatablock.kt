package com.zoho.creator.framework.model.components.report

import org.w3c.dom.Node

/**
 * viewLinkName is a plain constructor parameter and is not kept as a property.
 */
class ZCDatablock (val title:String,val identifier:String,val baseIdentifier:String,viewLinkName:String,val viewID:String,val layoutType:Int,val blockType: Int,val datablockActionsMap:HashMap<Int,ZCRecordAction>) {
    var datablockFieldsStringList:MutableList<String> = mutableListOf()
    var customLayoutXmlNode: Node?=null
    var appLinkName = ""
    var formLinkName = ""
    var relatedFieldName = ""
    var isHeaderEnabled = false
}
