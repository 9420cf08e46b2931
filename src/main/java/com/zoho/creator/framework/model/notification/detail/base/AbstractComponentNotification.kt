/*
 * Adds a component link name and type to the application base. componentObject lazily builds one
 * ZCComponent tied to applicationObject. compLinkName must be non-null by that first access or it
 * throws, and later changes to it do not reach the cached component.
 */
package com.zoho.creator.framework.model.notification.detail.base

import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType

open class AbstractComponentNotification constructor(scopeName:String,appLinkName:String,environment: ZCEnvironment, var compLinkName:String?,val compType: ZCComponentType):
    AbstractApplicationNotification(scopeName,appLinkName,environment){
    private val zcComp:ZCComponent by lazy {
        ZCComponent(applicationObject,compType,compLinkName!!,compLinkName!!,-1,null)
    }
    val componentObject: ZCComponent
        get() = zcComp
}
