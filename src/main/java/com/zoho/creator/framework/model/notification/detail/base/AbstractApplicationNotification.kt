/*
 * Base holding an application's scope, link name and environment. On first access,
 * applicationObject lazily builds one ZCApplication and sets its environment, then returns that
 * same instance on every later access.
 */
package com.zoho.creator.framework.model.notification.detail.base

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment

open class AbstractApplicationNotification constructor(val scopeName:String,val appLinkName:String,val environment: ZCEnvironment){
    private val zcApp:ZCApplication by lazy {
     val app = ZCApplication(scopeName,appLinkName,appLinkName,false,null)
        app.setCurrentEnvironment(environment)
        app
    }

    val applicationObject: ZCApplication
        get() = zcApp
}
