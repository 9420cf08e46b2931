/*
 * Picks the application whose theme config drives the UI mode: the current component's app when it
 * differs from the current application, otherwise the current application.
 */
package com.zoho.creator.ui.base.theme

import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator

interface AndroidUIModeOverridableHelper {
    fun getZCApplicationInstance(): ZCApplication? {
        val application = ZOHOCreator.currentApplication
        val component = ZOHOCreator.currentComponent
        return if (component != null && component.zcApp != application) {
            component.zcApp
        } else {
            application
        }
    }
}
