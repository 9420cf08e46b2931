/*
 * Stateless dashboard helpers that keep ZOHOCreator's shared currentSectionList and
 * currentComponent up to date: the section fetch stores its list there, and both ways of showing a
 * component, startComponentIntent for a separate screen and getFragmentForComponent for an
 * embedded fragment, set the two before choosing a module through getModuleHelper. The rest filter
 * sections, pick icon glyphs, restore an application's chosen language into ZOHOCreator's
 * per-application map, and summarise offline entries from recordDBHelper.
 */
package com.zoho.creator.a

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.user.ZOHOUser
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseDelegate
import com.zoho.creator.ui.base.ZCComponentViewContainer
import com.zoho.creator.ui.base.interfaces.ComponentUIHelper
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.page.ZCPageUtil

/**
 * An application's sections and components: fetching them, the icons, the translation and
 * opening a component through the module (form, report, page) that shows it.
 */
object ApplicationDashboardUtil {

    /** The section list of the application (from the server, or from the cache without network). */
    @Throws(ZCException::class)
    suspend fun getSectionListForUser(context: Application, zcApp: ZCApplication, isNetworkAvailable: Boolean): List<ZCSection> {
        // Same as the four-argument form with isFromCache false.
        return getSectionListForUser(context, zcApp, isNetworkAvailable, false)
    }

    @Throws(ZCException::class)
    suspend fun getSectionListForUser(context: Application, zcApp: ZCApplication, isNetworkAvailable: Boolean,
                                      isFromCache: Boolean): List<ZCSection> {
        // The second argument is true only when the network is up and isFromCache is false, e.g.
        // online with isFromCache true passes false; every fetch replaces the shared current
        // section list.
        val sectionList = ZOHOCreator.getSectionList(zcApp, isNetworkAvailable && !isFromCache)
        ZOHOCreator.currentSectionList = sectionList
        return sectionList
    }

    /** The application of the list with the given owner and link name, or a new one with those. */
    fun getZCApplicationObjectForCurrentApplication(applicationList: List<ZCApplication>?, appOwner: String, appLinkName: String,
                                                    appName: String?): ZCApplication {
        // Both owner and link name must match; with no match, or a null list, a new ZCApplication
        // is made, named by its link name when appName is null.
        return applicationList?.firstOrNull { it.appOwner == appOwner && it.appLinkName == appLinkName }
            ?: ZCApplication(appOwner, appName ?: appLinkName, appLinkName, false, null)
    }

    fun fillAllComponentsFromSectionList(components: MutableList<ZCComponent>, sectionList: List<ZCSection>) {
        // Hidden sections are skipped, and components are appended without clearing the list, so
        // calling twice adds them twice.
        for (section in sectionList) {
            if (!section.isHidden()) {
                components.addAll(section.getComponents())
            }
        }
    }

    /** Sections without a component are not shown. */
    fun removeEmptySection(sectionList: MutableList<ZCSection>) {
        // Edits the caller's list in place; sections go whatever their hidden flag.
        sectionList.removeAll { it.getComponents().isEmpty() }
    }

    /** Whether the server added the settings (or sync / sign-out) section itself. */
    fun isSettingsSectionAdded(sectionList: List<ZCSection>): Boolean {
        // True as soon as any section, hidden or not, holds a SETTINGS or LOGOUT component.
        return sectionList.any { section ->
            section.getComponents().any { it.type == ZCComponentType.SETTINGS || it.type == ZCComponentType.LOGOUT }
        }
    }

    /** The component of the list with the link name; UNKNOWN when the app has none by that name. */
    fun getComponentFromLinkName(sectionList: List<ZCSection>, componentLinkName: String, queryString: String?): ZCComponent? {
        // Sections and components are scanned in order and the first link-name match wins; with
        // none, null is returned.
        for (section in sectionList) {
            for (component in section.getComponents()) {
                if (component.componentLinkName == componentLinkName) {
                    // The query string is written onto the shared component object, replacing any
                    // earlier one, even when queryString is null.
                    component.queryString = queryString
                    return component
                }
            }
        }
        return null
    }

    /** The icon font glyph of the component's kind. */
    fun getIconStringForComponentType(context: Context, component: ZCComponent): String {
        // Types not listed, such as REPORT, SUMMARY or GRID, use the report glyph.
        return context.getString(
            when (component.type) {
                ZCComponentType.FORM -> R.string.icon_form
                ZCComponentType.PAGE, ZCComponentType.ZML_PAGE -> R.string.icon_page
                ZCComponentType.CALENDAR, ZCComponentType.TIMELINE -> R.string.icon_calendar_list
                ZCComponentType.PIVOT_CHART, ZCComponentType.PIVOT_TABLE -> R.string.icon_pivot
                ZCComponentType.MAP -> R.string.icon_map
                ZCComponentType.KANBAN -> R.string.icon_kanban
                ZCComponentType.APPROVALS_PENDING, ZCComponentType.APPROVALS_COMPLETED -> R.string.icon_approval
                ZCComponentType.SETTINGS -> R.string.icon_settings
                else -> R.string.icon_report
            }
        )
    }

    /** The component's own icon when the server gave one, else the icon of its kind. */
    fun setSectionOrComponentIconInTextView(context: Context, component: ZCComponent, textView: TextView) {
        // The glyph always comes from the component's type; no per-component icon is read.
        textView.text = getIconStringForComponentType(context, component)
    }

    /**
     * For lists that hold either sections or components (the bottom bar's items).
     */
    fun setSectionOrComponentIconInTextView(context: Context, item: Any?, textView: TextView) {
        // Smart casts pick the ZCSection or ZCComponent overload at compile time; null or any
        // other item clears the text.
        when (item) {
            is ZCSection -> setSectionOrComponentIconInTextView(context, item, textView)
            is ZCComponent -> setSectionOrComponentIconInTextView(context, item, textView)
            else -> textView.text = ""
        }
    }

    fun setSectionOrComponentIconInTextView(context: Context, section: ZCSection, textView: TextView) {
        val iconValue = section.iconValue
        // A null or empty iconValue falls back to the generic section glyph.
        textView.text = if (!iconValue.isNullOrEmpty()) iconValue else context.getString(R.string.icon_section)
    }

    /** Remembers the application's language choice so that its calls ask for that language. */
    fun applyTranslation(context: Context, zcApp: ZCApplication?) {
        // Nothing happens when the app or its translation is null, so the map keeps its old entry.
        val translation = zcApp?.translation ?: return
        // Keyed as link name, underscore, owner, e.g. link name sales and owner team1 give
        // sales_team1.
        val key = zcApp.appLinkName + "_" + zcApp.appOwner
        val stored = context.getSharedPreferences("Translation", Context.MODE_PRIVATE).getString(key, null)
        // A stored language is used only while the application still lists it; otherwise, or when
        // none was stored, the default language is recorded.
        val language = if (stored != null && translation.languagesList.contains(stored)) stored else translation.defaultLanguage
        ZOHOCreator.userSelectedLanguageForApplicationHashMap[key] = language
    }

    fun doTranslationRelatedWork(activity: Activity, zcApp: ZCApplication?) {
        applyTranslation(activity, zcApp)
    }

    /** How many entries wait offline (or failed) in all forms, and the one form they are in. */
    fun getOfflineEntriesDetails(context: Application): ApplicationDashboardViewModel.OfflineEntryDataModel? {
        // Null means nothing to show: no record database, or zero failed and zero unsynced
        // entries.
        val dbHelper = ZOHOCreator.recordDBHelper ?: return null
        val failedCount = dbHelper.getAllFailedEntriesCount()
        val unsyncedCount = dbHelper.getOfflineUnsyncedEntriesCount()
        if (failedCount == 0 && unsyncedCount == 0) return null
        // Failed entries take priority: failed 2 and unsynced 5 give a count of 2 with the flag
        // true, while failed 0 and unsynced 5 give 5 with false.
        val model = ApplicationDashboardViewModel.OfflineEntryDataModel(if (failedCount > 0) failedCount else unsyncedCount, failedCount > 0)
        // the one form kept offline that holds the entries counted, as the offline entries list finds them
        val forms = dbHelper.getOfflinedComponentList(failedCount > 0).values.flatten().filter { it.offlineEntriesCount > 0 }
        // A form is referenced only when exactly one holds entries; with several, the field is
        // left unset here.
        if (forms.size == 1) {
            model.singleComponentReference = forms[0]
        }
        return model
    }

    /** The module that shows components of this kind. */
    fun getModuleHelper(type: ZCComponentType?): ComponentUIHelper? {
        // Approval lists, settings, logout and any other type give null, which both openers take
        // as having no module.
        return when (type) {
            ZCComponentType.FORM -> ZCBaseDelegate.getHelper(FormModuleUIHelper::class.java)
            // The page helper is cast with as?, so it yields null if that helper is not also a
            // ComponentUIHelper.
            ZCComponentType.PAGE, ZCComponentType.ZML_PAGE -> ZCBaseDelegate.getHelper(PageModuleUIHelper::class.java) as? ComponentUIHelper
            ZCComponentType.REPORT, ZCComponentType.CALENDAR, ZCComponentType.SUMMARY, ZCComponentType.GRID,
            ZCComponentType.SPREADSHEET, ZCComponentType.PIVOT_CHART, ZCComponentType.PIVOT_TABLE, ZCComponentType.MAP,
            ZCComponentType.KANBAN, ZCComponentType.TIMELINE, ZCComponentType.RECORD_SUMMARY ->
                ZCBaseDelegate.getHelper(ReportModuleUIHelper::class.java)
            else -> null
        }
    }

    /**
     * Opens the component's screen from its module. A component opened as the pending (first)
     * component of the dashboard is started without an animation.
     */
    fun startComponentIntent(activity: Activity, fragment: Fragment?, sectionList: List<ZCSection>, component: ZCComponent,
                             zohoUser: ZOHOUser?, isPendingCall: Boolean) {
        val helper = getModuleHelper(component.type)
        // a component that no module shows (the approval lists) opens the screen the app gives its type
        val screen: Class<*>? = if (helper == null) ZCBaseUtil.chooseActivity(component.type) ?: return else null
        // Set before the intent is built, replacing whatever the previous component left there.
        ZOHOCreator.currentSectionList = sectionList
        ZOHOCreator.currentComponent = component
        // An explicit screen wins; otherwise the module builds the intent, and a null intent ends
        // the call without starting anything, though the shared fields are already set.
        val intent: Intent = screen?.let { Intent(activity, it) } ?: helper?.getIntent(activity, component.zcApp, component) ?: return
        intent.putExtra("ZOHOUSER", zohoUser)
        // as the components shown in place read it from the section list's intent: a report kept offline opens with no network
        intent.putExtra("ISCACHED", activity.intent.getBooleanExtra("ISCACHED", false))
        if (isPendingCall) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
        // An attached fragment starts it so the result, under request code 1000, returns to that
        // fragment; a detached or absent one falls back to the activity.
        if (fragment != null && fragment.isAdded) {
            fragment.startActivityForResult(intent, 1000)
        } else {
            activity.startActivityForResult(intent, 1000)
        }
    }

    /**
     * The fragment that shows the component inside the dashboard (the bottom bar and side menu
     * layouts), from the module that shows components of its kind.
     */
    fun getFragmentForComponent(sectionList: List<ZCSection>, component: ZCComponent, extras: android.os.Bundle?,
                                isFromOpenUrl: Boolean): Fragment? {
        // Shared state is set even when no fragment is returned.
        ZOHOCreator.currentSectionList = sectionList
        ZOHOCreator.currentComponent = component
        // shown as in the component's own screen (the activity container), in the dashboard's place
        val container = ZCComponentViewContainer(ZCComponentViewContainer.Type.DEFAULT_ACTIVITY_CONTAINER)
        // Forms and reports use their helper's embed call, pages go through ZCPageUtil rather than
        // the helper, and any other type returns null.
        val fragment = when (val helper = getModuleHelper(component.type)) {
            is FormModuleUIHelper -> helper.getFormFragmentToEmbedForm(component, null, container, null)
            is ReportModuleUIHelper -> helper.getFragmentForEmbedReport(component, null, null, container, null)
            is PageModuleUIHelper -> ZCPageUtil.getFragmentForEmbedPage(component, null, container, null)
            else -> return null
        }
        // Given extras are modified and used as the arguments, replacing any the module set, with
        // IS_ACTIVITY_CONTAINER true; null extras give a fresh Bundle holding only that flag.
        fragment.arguments = (extras ?: Bundle()).apply { putBoolean("IS_ACTIVITY_CONTAINER", true) }
        return fragment
    }
}
