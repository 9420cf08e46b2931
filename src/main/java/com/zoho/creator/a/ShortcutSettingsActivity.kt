/*
 * Lets the user pick which component an app launcher shortcut opens, registers that choice through
 * AppShortcutsUtil, and finishes with RESULT_OK. The SHORTCUT_MAP_TYPE extra sets a load state in
 * onCreate. ZCAsyncTask then runs doInBackground to fill zcComponentList, either from an app's
 * sections, the favorites database or four recently accessed slots, and to restore any earlier
 * choice from shared preferences. onPostExecute binds the result to
 * AdapterForChooseComponentForAppShortcuts. Picking another app in the popup resets the list and
 * state and starts a new task, so each run reads the state set just before it starts.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCAsyncTask
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCTaskInvoker
import com.zoho.creator.ui.base.theme.setDashboardTheme

/**
 * Implements ZCTaskInvoker and passes itself to each ZCAsyncTask it creates, so doInBackground and
 * onPostExecute below run for those tasks.
 */
class ShortcutSettingsActivity : ZCBaseActivity(), ZCTaskInvoker {
    /**
     * Set in onCreate to the progress-bar and network-error layouts, and returned through
     * getProgressBarId and getReloadPageId.
     */
    private var progressBarId: Int = 0
    private var reloadPageId: Int = 0
    private var selectedComponent: ZCComponent? = null
    private var componentsListView: ListView? = null
    private var noComponentsAvailableTextView: ZCCustomTextView? = null
    private var appNameTextView: ZCCustomTextView? = null
    private var appNameChooseLayout: LinearLayout? = null
    private var doneActionLayout: RelativeLayout? = null
    private var asyncTask: ZCAsyncTask<Any>? = null
    /**
     * Load states: 100 fetches apps and then the first app's components, 101 reloads components
     * for a picked app, 102 reads favorites, and 103 builds the recent slots. 99 means no
     * recognised mapping type, so a run loads nothing.
     */
    private val GET_APP_LIST = 100
    private val GET_COMPONENT_LIST_FOR_SELECTED_APP = 101
    private val GET_MARKED_FAVORITE_COMPONENTLIST = 102
    private val INITIAL_STATE = 99
    private val GET_RECENTLY_ACCESSED_COMPONENT_LIST = 103
    private var state = INITIAL_STATE
    private var zcApplicationList: List<ZCApplication>? = null
    /**
     * Starts empty. The app and recent loads append to it, while the favorites load replaces it
     * outright.
     */
    private var zcComponentList: MutableList<ZCComponent> = ArrayList()
    private var zcApplication: ZCApplication? = null
    private var chooseComponentAdapter: AdapterForChooseComponentForAppShortcuts? = null
    private var shortcutMappingType : String? = null
    private var shortcutActionKey : String? = null
    /**
     * Filled in the recent state; its indexes line up with slot positions in the list view.
     */
    private var recentlyAccessedComponentList: List<AccessedComponents>? = null
    /**
     * The recent entry behind the tapped slot, or null when that slot has no entry; the Done
     * handler reads it.
     */
    private var recentlyAccessedComponent: AccessedComponents? = null

    override fun getContext(): Context {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setIsActivityCanChangeToOfflineMode(false);
        // Setup runs only when this returns false; otherwise the whole body is skipped and no task
        // starts.
        if (!ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            setContentView(R.layout.activity_mark_favorite_layout)
            // The mapping type is force-unwrapped below, so a launch without this extra throws.
            shortcutMappingType = intent.getStringExtra("SHORTCUT_MAP_TYPE");
            shortcutActionKey = intent.getStringExtra("SHORTCUT_ACTION_KEY");
            // The recent check uses contains and comes first, so a type such as
            // RECENTLY_ACCESSED_COMPONENT_2 gets the recent title. The other types need an exact
            // match, and anything else gets an empty title.
            val title = when {
                shortcutMappingType!!.contains("RECENTLY_ACCESSED_COMPONENT") -> {
                    resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponent)
                }
                shortcutMappingType == "FAVORITES" -> {
                    resources.getString(R.string.creatordashboard_label_Favorites)
                }
                shortcutMappingType == "SELECT_COMPONENTS_MANUALLY" -> {
                    resources.getString(R.string.shortcutscreen_message_selectacomponent)
                }
                else -> {
                    ""
                }
            }

            val activityToolBar = findViewById<Toolbar>(R.id.activityToolBar)
            setDashboardTheme()
            ZCBaseUtil.setTitleBarFromTheme(
                this,
                activityToolBar,
                4,
                title
            );
            setListenerForToolBarButtons(activityToolBar)
            progressBarId = R.id.relativelayout_progressbar
            reloadPageId = R.id.networkerrorlayout

            appNameChooseLayout =
                findViewById<LinearLayout>(R.id.mark_Favorite_App_Choose_Layout)
            appNameTextView = findViewById<ZCCustomTextView>(R.id.mark_Favorite_App_Name)
            componentsListView =
                findViewById<ListView>(R.id.mark_Favorite_Components_ListView)
            noComponentsAvailableTextView =
                findViewById<ZCCustomTextView>(R.id.mark_Favorite_No_Components_TextView)
            // The app chooser stays hidden until onPostExecute has an app to show in GET_APP_LIST.
            appNameChooseLayout!!.visibility = View.GONE
            asyncTask = ZCAsyncTask(this)

            if (shortcutMappingType == "FAVORITES") {
                state = GET_MARKED_FAVORITE_COMPONENTLIST
            } else if (shortcutMappingType!!.contains("RECENTLY_ACCESSED_COMPONENT")) {
                state = GET_RECENTLY_ACCESSED_COMPONENT_LIST
            } else if (shortcutMappingType!!.contains("SELECT_COMPONENTS_MANUALLY")) {
                state = GET_APP_LIST
                val topBarDividerGradientDrawable = GradientDrawable()
                topBarDividerGradientDrawable.setColor(ContextCompat.getColor(this, R.color.dashboard_add_favorites_top_bar_divider_bg_color))
                val topBarBgGradientDrawable = GradientDrawable()
                topBarBgGradientDrawable.setColor(ContextCompat.getColor(this, R.color.dashboard_add_favorites_top_bar_bg_color))
                val tabBackGroundLayerDrawable =
                    LayerDrawable(arrayOf<Drawable>(topBarDividerGradientDrawable, topBarBgGradientDrawable))
                // Insets the background layer by one dp at the bottom so the divider layer shows
                // as a strip beneath it; at density 2.0 that inset is 2 px.
                tabBackGroundLayerDrawable.setLayerInset(1, 0, 0, 0, (1 * resources.displayMetrics.density).toInt())
                ZCBaseUtilKt.applyTintIfDarkMode(this, tabBackGroundLayerDrawable, R.color.five_percent_white)
                appNameChooseLayout!!.background = tabBackGroundLayerDrawable
                appNameChooseLayout!!.setOnClickListener {
                    getPopUpWindowForAppList(appNameChooseLayout!!)
                }
            }
            // Runs even when state is still INITIAL_STATE; doInBackground then only does the
            // preselection check, and onPostExecute shows nothing.
            asyncTask?.executeOnCustomSerialExecutor()
        }
    }

    @Throws(ZCException::class, CloneNotSupportedException::class)
    override fun doInBackground() {
        // Components are appended to the list that was current when this run started.
        val targetComponentList = zcComponentList
        if (state == GET_APP_LIST) {
            // filterNotNull drops null entries. The first app becomes the default so that its
            // components load in this same run.
            zcApplicationList = ZOHOCreator.getApplicationListSync(true).filterNotNull()
            if(!zcApplicationList!!.isEmpty()) {
                zcApplication = zcApplicationList!![0]
            }
        }
        // GET_APP_LIST also enters this branch, so one run loads both the apps and the first app's
        // components; with no apps, nothing is added.
        if (state == GET_COMPONENT_LIST_FOR_SELECTED_APP || state == GET_APP_LIST) {
            if (zcApplication != null) {
                val sectionList = ZOHOCreator.getSectionListSync(zcApplication!!, true)
                for (itrZcSection in sectionList) {
                    val componentList = itrZcSection.getComponents()
                    for (it in componentList) {
                        // Each component's app name is overwritten with the selected app's name
                        // before the component is added.
                        it.zcApp.appName = zcApplication!!.appName
                        targetComponentList.add(it)
                    }
                }
            }
        } else if (state == GET_MARKED_FAVORITE_COMPONENTLIST) {
            // Replaces the list rather than appending to it, and a null result from the database
            // becomes an empty list.
            zcComponentList = ZOHOCreator.recordDBHelper!!.getFavoriteComponentsList() ?: ArrayList()
        } else if (state == GET_RECENTLY_ACCESSED_COMPONENT_LIST) {
            recentlyAccessedComponentList = MobileUtil.getRecentlyVisited(this);
            // This run adds four placeholder rows with link names RECENTLY_ACCESSED_COMPONENT_1 to
            // _4, however many recent entries exist.
            zcComponentList.add(ZCComponent("", "", null, resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "1"),"RECENTLY_ACCESSED_COMPONENT_1",-1))
            zcComponentList.add(ZCComponent("", "", null, resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "2"),"RECENTLY_ACCESSED_COMPONENT_2",-1))
            zcComponentList.add(ZCComponent("", "", null, resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "3"),"RECENTLY_ACCESSED_COMPONENT_3",-1))
            zcComponentList.add(ZCComponent("", "", null, resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "4"),"RECENTLY_ACCESSED_COMPONENT_4",-1))
        }
        // An earlier choice is preselected only when a string is saved for this action key and
        // that string contains the current mapping type.
        val componentActionHashMap = getSharedPreferences("ShortcutsActionUserMappedPreferences",Context.MODE_PRIVATE).getString(shortcutActionKey,null)
        if(componentActionHashMap != null && componentActionHashMap.contains(shortcutMappingType!!)) {
            if (state == GET_RECENTLY_ACCESSED_COMPONENT_LIST) {
                // In the recent state the saved string is compared whole against each slot's link
                // name. For example, a saved RECENTLY_ACCESSED_COMPONENT_2 selects the second
                // slot.
                val componentLinkName = getSharedPreferences("ShortcutsActionUserMappedPreferences",Context.MODE_PRIVATE).getString(shortcutActionKey,null)
                if (componentLinkName != null) {
                    for (appShortcutComponent in zcComponentList) {
                        if (appShortcutComponent.componentLinkName == componentLinkName) {
                            selectedComponent = appShortcutComponent
                            return
                        }
                    }
                }
            } else {
                // Other states resolve an id from a second preferences file and load the stored
                // shortcut info, which is force-unwrapped, so a missing row throws. They then pick
                // the first component whose owner, app link name, component link name and
                // environment all match.
                val componentHashMapId = getSharedPreferences("ShortcutsIDMappingPreferences",Context.MODE_PRIVATE).getString(shortcutActionKey,null)
                if (componentHashMapId != null) {
                    val componentData = ZOHOCreator.recordDBHelper!!.getAppShortcutInfo(componentHashMapId)!!
                    for (appShortcutComponent in zcComponentList) {
                        if (appShortcutComponent.appOwner == componentData.appOwner && appShortcutComponent.appLinkName == componentData.appLinkName && appShortcutComponent.componentLinkName == componentData.compLinkName && appShortcutComponent.zcApp.currentEnvironment == componentData.environment) {
                            selectedComponent = appShortcutComponent
                            break
                        }
                    }
                }
            }
        }
    }

    override fun onPostExecute() {
        // Only GET_APP_LIST reveals the chooser, and only when an app was found.
        if (state == GET_APP_LIST) {
            if (zcApplication != null) {
                appNameTextView!!.text = zcApplication!!.appName
                appNameChooseLayout!!.visibility = View.VISIBLE
            }
        }
            // Favorites share the app-based branch so that an empty list gets a message; the
            // recent state always has four rows and skips the empty check.
            if (state == GET_COMPONENT_LIST_FOR_SELECTED_APP || state == GET_APP_LIST || state == GET_MARKED_FAVORITE_COMPONENTLIST) {
                if (zcComponentList.size > 0) {
                    noComponentsAvailableTextView!!.visibility = View.GONE
                    componentsListView!!.visibility = View.VISIBLE
                    // Passing selectedComponent lets the adapter mark the restored choice.
                    chooseComponentAdapter = AdapterForChooseComponentForAppShortcuts(this, zcComponentList,selectedComponent)
                    componentsListView!!.adapter = chooseComponentAdapter
                    componentsListView!!.setOnItemClickListener { _, _, position, _ ->
                        chooseComponentAdapter!!.toggle(position)
                        // The selection is read back from the adapter after toggling, and any tap
                        // enables Done.
                        selectedComponent = chooseComponentAdapter!!.selectedComponent
                        setDoneLayoutEnabled(true)
                    }
                } else {
                    noComponentsAvailableTextView!!.visibility = View.VISIBLE
                    // Messages are chosen in this order: no favorites in the favorites state, no
                    // apps when no app was found, and otherwise no components for the app.
                    if (state == GET_MARKED_FAVORITE_COMPONENTLIST) {
                        noComponentsAvailableTextView!!.text = resources.getString(R.string.favouritescreen_label_nofavorites)
                    } else if (zcApplication == null) {
                        noComponentsAvailableTextView!!.text = resources.getString(R.string.creatordashboard_message_noapps)
                    }
                    else {
                        noComponentsAvailableTextView!!.text = resources.getString(R.string.sectionlist_nocomponents)
                    }
                }
            }
            else if (state == GET_RECENTLY_ACCESSED_COMPONENT_LIST) {
                noComponentsAvailableTextView!!.visibility = View.GONE
                componentsListView!!.visibility = View.VISIBLE
                chooseComponentAdapter = AdapterForChooseComponentForAppShortcuts(this, zcComponentList,selectedComponent)
                componentsListView!!.adapter = chooseComponentAdapter
                componentsListView!!.setOnItemClickListener { _, _, position, _ ->
                    chooseComponentAdapter!!.toggle(position)
                    selectedComponent = chooseComponentAdapter!!.selectedComponent
                    // Slots map to recent entries by position. With two recent entries, tapping
                    // the third slot (position 2) leaves recentlyAccessedComponent null.
                    if (position < recentlyAccessedComponentList!!.size) {
                        recentlyAccessedComponent = recentlyAccessedComponentList!![position]
                    }else{
                        recentlyAccessedComponent = null
                    }
                    setDoneLayoutEnabled(true)
                }
            }
        }

    fun setProgressBarId(progressBarId: Int) {
        this.progressBarId = progressBarId
    }

    override fun getProgressBarId(): Int {
        return progressBarId
    }

    fun setReloadPageId(reloadPageId: Int) {
        this.reloadPageId = reloadPageId
    }

    override fun getReloadPageId(): Int {
        return reloadPageId
    }


    fun setListenerForToolBarButtons(customToolbar: Toolbar) {
        val backCancelActionLayout: RelativeLayout = customToolbar.findViewById(R.id.backCancelActionLayout);
        doneActionLayout = customToolbar.findViewById(R.id.doneActionLayout)
        backCancelActionLayout.setOnClickListener { onBackPressed() }
        // Done starts disabled and dimmed until the first list tap.
        setDoneLayoutEnabled(false)
        doneActionLayout!!.setOnClickListener {
            // For recently accessed shortcuts the chosen slot's link name replaces the mapping type
            var mappingType: String? = shortcutMappingType!!
            var shortcutComponent: ZCComponent? = null
            // For recent types the shortcut is saved under the tapped slot's link name instead of
            // the mapping type. The component is built from that slot's recent entry, or stays
            // null for an empty slot.
            if (shortcutMappingType!!.contains("RECENTLY_ACCESSED_COMPONENT")) {
                if(recentlyAccessedComponent != null) {
                    shortcutComponent = ZCComponent(recentlyAccessedComponent!!.appOwner, recentlyAccessedComponent!!.appLinkName, recentlyAccessedComponent!!.componentType, recentlyAccessedComponent!!.componentName,recentlyAccessedComponent!!.componentLinkName,-1)
                }
                mappingType = selectedComponent!!.componentLinkName
            } else {
                if(selectedComponent != null) {
                    shortcutComponent = selectedComponent
                }
            }
            // In the other states the adapter's current choice is passed with the mapping type
            // unchanged.
            AppShortcutsUtil.addAppShortcutsToAppLauncher(this,shortcutActionKey,mappingType,shortcutComponent)
            setResult(Activity.RESULT_OK)
            finish()
        }
        doneActionLayout!!.isEnabled = false
    }

    private fun setDoneLayoutEnabled(isEnabled: Boolean) {
        doneActionLayout!!.isEnabled = isEnabled
        // A disabled Done is drawn at 54 percent opacity and an enabled one at full opacity.
        doneActionLayout!!.alpha = if (isEnabled) 1F else 0.54F
    }

    override fun getShowCrouton(): Boolean {
        return false
    }

    override fun onBackPressed() {
        // cancel(true) also asks AsyncTask to interrupt the background thread of an unfinished
        // load before the activity goes back.
        if (asyncTask != null) {
            if (asyncTask!!.status != AsyncTask.Status.FINISHED) {
                asyncTask!!.cancel(true)
            }
        }
        super.onBackPressed()
    }

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }

    private fun getPopUpWindowForAppList(appDropDown: LinearLayout): PopupWindow {
        val display: Display = windowManager.defaultDisplay
        val width: Int = display.width
        val height: Int = display.height
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View = layoutInflater.inflate(R.layout.spinnerlayout, null)
        val list: ListView = popupView.findViewById<View>(R.id.spinnerlistView) as ListView

        var appNameList = ArrayList<String>()
        // Names keep the order of zcApplicationList, so the clicked position indexes straight back
        // into that list below.
        for (itrZcApplication in 0 until zcApplicationList!!.size) {
            appNameList.add(zcApplicationList!![itrZcApplication].appName!!);
        }

        if (ZCTheme.isDarkThemeApplied) {
            list.setDivider(ColorDrawable(ContextCompat.getColor(this, R.color.twelve_percent_white)));
        }
        list.adapter = ArrayAdapter(this,R.layout.layout_for_mark_favorite_choose_app_popup,R.id.mark_Favorite_Choose_App_Popup_TextView,appNameList);

        val popupWindow = ZCBaseUtilKt.showDefaultPopupWindow(this, popupView, appDropDown, R.drawable.popupwindow_bg_bottom_corners_only, R.color.transparent)

        list.setOnItemClickListener { _, _, position, _ ->
            asyncTask?.let {
                if (it.status != AsyncTask.Status.FINISHED) {
                    it.cancel(true);
                }
            }
            // A fresh component list is started because the next load appends to it rather than
            // replacing it.
            zcComponentList = ArrayList()
            componentsListView?.let {
                chooseComponentAdapter?.let {
                    // The adapter is refreshed before it is detached, so the list view does not
                    // hold stale rows.
                    chooseComponentAdapter!!.notifyDataSetChanged()
                    chooseComponentAdapter = null
                }
                it.adapter = null
            }
            noComponentsAvailableTextView!!.visibility = View.GONE;
            // The state is switched before the task starts because doInBackground branches on it.
            // This state skips the app fetch and loads only the picked app's components.
            state = GET_COMPONENT_LIST_FOR_SELECTED_APP
            zcApplication = zcApplicationList!![position]
            appNameTextView!!.text = zcApplication!!.appName
            asyncTask = ZCAsyncTask(this)
            asyncTask!!.executeOnCustomSerialExecutor()
            popupWindow.dismiss()
        }
        return popupWindow
    }
}
