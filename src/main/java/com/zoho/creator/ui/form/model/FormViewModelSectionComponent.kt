/*
 * Deletes the section-list file kept for the current application, then fetches the application's
 * sections and scans their components. It looks for a FORM whose name equals zcComponent's. The
 * first match becomes ZOHOCreator.currentComponent and sets isZCComponentObtained. The result is
 * true whether or not a match is found.
 */
package com.zoho.creator.ui.form.model

import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.utils.ZOHOCreator
import java.io.File

/**
 * Finds and selects a form component from sections
 */
internal suspend fun FormViewModel.selectFormComponent(): Boolean {
    val filesDirectory = filesDirectoryFilePath
    var sectionFilePath = filesDirectory
    // Example: owner "a" and link name "b" give "<files dir>/sections_a_bList.json", the kept
    // answer of the section list.
    sectionFilePath += "/sections_" + ZOHOCreator.currentApplication!!.getAppOwner() + "_" + ZOHOCreator.currentApplication!!.getAppLinkName() + "List.json"
    val sectionFile = File(sectionFilePath)
    if (sectionFile.exists()) {
        sectionFile.delete()
    }

    val sectionList: List<*> = ZOHOCreator.getSelectedApplicationDetails(ZOHOCreator.currentApplication!!, false)
    for (i in sectionList.indices) {
        val section = sectionList[i] as ZCSection
        val componentList = section.getComponents()
        val callingFormComponentName = zcComponent!!.getComponentName()
        for (j in componentList.indices) {
            val componentObj = componentList[j]
            // Enum entries are singletons, so === on the type behaves like ==. The name check then
            // ties the match to the calling form.
            if (componentObj.getType() === ZCComponentType.FORM && componentObj.getComponentName() == callingFormComponentName) {
                ZOHOCreator.currentComponent = componentObj
                isZCComponentObtained = true
                return true
            }
        }
    }
    // With no match, currentComponent and isZCComponentObtained stay unchanged, so only the flag
    // tells callers whether a form was found.
    return true
}
