/*
 * Holds a section's menu data and its components. Shown components live in a private list that
 * only grows, through addComponents, while hiddenComponents is replaced as a whole. Callers choose
 * between a fresh copy (components, getComponents) and the live list (componentsWithSameInstance),
 * which lets them reorder or remove entries in place. appOwner and appLinkName are read from the
 * owning application each time they are asked for. The property getters carry JvmName suffixes so
 * that the explicit get and is functions keep the plain Java names.
 */
package com.zoho.creator.framework.model

import com.zoho.creator.framework.model.components.ZCComponent
import java.util.Date

/**
 * A section of an application's menu and the components it lists. Hidden components are kept
 * apart from the shown ones.
 */
class ZCSection(
    val zcApp: ZCApplication,
    val sectionName: String?,
    @get:JvmName("sectionLinkNameProp")
    val sectionLinkName: String?,
    @get:JvmName("isHiddenProp")
    val isHidden: Boolean,
    val sectionID: String,
    val lastModifiedTime: Date?,
    val isApproval: Boolean = false
) {
    /**
     * The one backing list behind both component getters.
     */
    private val componentList = ArrayList<ZCComponent>()

    @get:JvmName("hiddenComponentsProp")
    var hiddenComponents: List<ZCComponent> = ArrayList()

    @get:JvmName("isAllComponentsHiddenProp")
    @set:JvmName("isAllComponentsHiddenProp")
    var isAllComponentsHidden = false

    /**
     * iconValue and iconType have private setters, so the two change only together, through
     * setIconUnicodeValue. iconType starts at 1.
     */
    var iconValue: String? = null
        private set

    var iconType = 1
        private set

    @set:JvmName("iconClassNameProp")
    var iconClassName: String? = null

    /**
     * The owner is read from the application on every access. If the application's owner is null,
     * the !! here throws NullPointerException; appLinkName behaves the same way.
     */
    val appOwner: String
        get() = zcApp.appOwner!!

    val appLinkName: String
        get() = zcApp.appLinkName!!

    fun setIconUnicodeValue(iconValue: String?, iconType: Int) {
        this.iconValue = iconValue
        this.iconType = iconType
    }

    fun addComponents(components: List<ZCComponent>) {
        // Appends without checking for duplicates, so passing the same list twice lists each
        // component twice.
        componentList.addAll(components)
    }

    /** The section's own list: changes to it change the section. */
    @get:JvmName("componentsWithSameInstanceProp")
    val componentsWithSameInstance: MutableList<ZCComponent>
        get() = componentList

    /** A copy of the component list. */
    @get:JvmName("componentsProp")
    val components: List<ZCComponent>
        get() = ArrayList(componentList)

    fun getComponentsWithSameInstance(): MutableList<ZCComponent> {
        return componentsWithSameInstance
    }

    fun getHiddenComponents(): List<ZCComponent> {
        return hiddenComponents
    }

    fun getComponents(): List<ZCComponent> {
        return components
    }

    fun isAllComponentsHidden(): Boolean {
        return isAllComponentsHidden
    }

    fun setAllComponentsHidden(isAllComponentsHidden: Boolean) {
        this.isAllComponentsHidden = isAllComponentsHidden
    }

    fun isHidden(): Boolean {
        return isHidden
    }

    fun setIconClassName(iconClassName: String?) {
        this.iconClassName = iconClassName
    }

    fun getSectionLinkName(): String? {
        return sectionLinkName
    }
}
