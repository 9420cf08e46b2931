/*
 * Shows which action each of four shortcut slots is mapped to, and lets the user change it, in one
 * of two modes picked from the "LOAD_SCREEN" argument in onCreate. In the default mode each slot
 * row shows its stored action, read from the "ShortcutsActionUserMappedPreferences" preferences,
 * and a component name looked up through "ShortcutsIDMappingPreferences" and the record database
 * helper. Tapping a row starts SettingsActivity in mapping mode for that slot. In mapping mode the
 * same layout lists three action types, marks the one stored for the slot, and starts
 * ShortcutSettingsActivity on tap. Both launches use request code 1000, and a RESULT_OK reply
 * makes onActivityResult re-read the preferences and refresh the labels.
 */
package com.zoho.creator.a

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.zoho.bookings.a.R
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCFragment

/**
 * onAttach must run before onCreate, because onCreate already reads the lateinit activity field,
 * and the label methods need the views bound in onCreateView.
 */
class ShortcutSettingsFragment : ZCFragment() {

    /**
     * Set only in onAttach when the context is a ZCBaseActivity; any other host leaves it unset,
     * so the first read in onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: ZCBaseActivity
    private lateinit var contentView: View

    /**
     * In default mode these four views show each slot's mapping; in mapping mode only the first
     * three are used, and at most one of them is visible to mark the stored action type.
     */
    private lateinit var firstActionSecondaryTextView: ZCCustomTextView
    private lateinit var secondActionSecondaryTextView: ZCCustomTextView
    private lateinit var thirdActionSecondaryTextView: ZCCustomTextView
    private lateinit var fourthActionSecondaryTextView: ZCCustomTextView

    // 100 = default shortcuts screen, 101 = action mapping screen
    private var loadingScreen : Int = 100
    /**
     * Slot key such as "SHORTCUT_FIRST_ACTION", read only in mapping mode; it is also the key used
     * in both preference files.
     */
    private var actionKey : String? = null

    override fun onAttach(context: Context) {
        if (context is ZCBaseActivity) {
            activity = context
        }
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this helper returns true, the rest of setup is skipped, so loadingScreen keeps its
        // initial value of 100.
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(activity)) {
            return
        }
        val arguments = arguments
        // A missing key gives "settings_about", and missing arguments give null; neither matches a
        // branch below, so both map to -1.
        val loadingScreenStr = arguments?.getString("LOAD_SCREEN", "settings_about")
        loadingScreen = when (loadingScreenStr) {
            "settings_shortcuts_default" -> 100
            "settings_shortcuts_actionmapping" -> 101
            else -> -1
        }

        // Any screen name other than the two shortcut ones, for example the "settings_about"
        // default, finishes the host activity.
        if (loadingScreen == -1) {
            activity.finish()
            return
        }

        if (loadingScreen == 101) {
            actionKey = arguments?.getString("SHORTCUT_ACTION_KEY")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Mode 100 uses a fixed title, and mode 101 uses a message for each slot. An unknown slot
        // key gives an empty title, while a null actionKey finishes the activity and returns null
        // before anything is inflated.
        val activityTitle =
            when (loadingScreen) {
                100 -> {
                    resources.getString(R.string.shortcutscreen_label_shortcuts)
                }
                101 -> {
                    actionKey?.let {
                        when(it) {
                            "SHORTCUT_FIRST_ACTION" -> {
                                resources.getString(R.string.shortcutscreen_message_firstaction)
                            }
                            "SHORTCUT_SECOND_ACTION" -> {
                                resources.getString(R.string.shortcutscreen_message_secondaction)
                            }
                            "SHORTCUT_THIRD_ACTION" -> {
                                resources.getString(R.string.shortcutscreen_message_thirdaction)
                            }
                            "SHORTCUT_FOURTH_ACTION" -> {
                                resources.getString(R.string.shortcutscreen_message_fourthaction)
                            }
                            else -> {
                                ""
                            }
                        }
                    } ?: run {
                        activity.finish()
                        return null
                    }
                }
                else -> {
                    ""
                }
            }
        // One layout serves both modes; mapping mode reuses the first three rows for the action
        // types and hides the fourth.
        contentView = inflater.inflate(R.layout.activity_shortcut_screen_layout, null, false)
        val toolbar = contentView.findViewById<View>(R.id.activityToolBar) as Toolbar
        ZCBaseUtil.setTitleBarFromTheme(activity, toolbar, 1, activityTitle)
        setListenerForToolbarButtons(toolbar)

        val firstActionLayout = contentView.findViewById<LinearLayout>(R.id.shortcuts_screen_first_action_layout)
        val secondActionLayout = contentView.findViewById<LinearLayout>(R.id.shortcuts_screen_second_action_layout)
        val thirdActionLayout = contentView.findViewById<LinearLayout>(R.id.shortcuts_screen_third_action_layout)
        val fourthActionLayout = contentView.findViewById<LinearLayout>(R.id.shortcuts_screen_fourth_action_layout)

        // These must be bound before either label method runs, since both write to these lateinit
        // fields.
        firstActionSecondaryTextView = contentView.findViewById(R.id.shortcuts_screen_first_action_layout_secondary_TextView)
        secondActionSecondaryTextView = contentView.findViewById(R.id.shortcuts_screen_second_action_layout_secondary_TextView)
        thirdActionSecondaryTextView = contentView.findViewById(R.id.shortcuts_screen_third_action_layout_secondary_TextView)
        fourthActionSecondaryTextView = contentView.findViewById(R.id.shortcuts_screen_fourth_action_layout_secondary_TextView)

        if (loadingScreen == 100) {
            //Set Names for all Shortcuts
            setComponentNamesInShortcutDefaultScreen()

            // Each row passes its own slot key, which the launched screen receives as
            // SHORTCUT_ACTION_KEY together with LOAD_SCREEN "settings_shortcuts_actionmapping",
            // the same pair onCreate reads for mode 101.
            firstActionLayout.setOnClickListener { setOnClickEventForChooseActionInDefaultShortcutScreen("SHORTCUT_FIRST_ACTION") }
            secondActionLayout.setOnClickListener { setOnClickEventForChooseActionInDefaultShortcutScreen("SHORTCUT_SECOND_ACTION") }
            thirdActionLayout.setOnClickListener { setOnClickEventForChooseActionInDefaultShortcutScreen("SHORTCUT_THIRD_ACTION") }
            fourthActionLayout.setOnClickListener { setOnClickEventForChooseActionInDefaultShortcutScreen("SHORTCUT_FOURTH_ACTION") }
        } else if (loadingScreen == 101) {
            // Only three action types exist, so the fourth slot row has no use here.
            fourthActionLayout.visibility = View.GONE

            val firstActionPrimaryTextView = contentView.findViewById<ZCCustomTextView>(R.id.shortcuts_screen_first_action_layout_primary_TextView)
            val secondActionPrimaryTextView = contentView.findViewById<ZCCustomTextView>(R.id.shortcuts_screen_second_action_layout_primary_TextView)
            val thirdActionPrimaryTextView = contentView.findViewById<ZCCustomTextView>(R.id.shortcuts_screen_third_action_layout_primary_TextView)

            firstActionPrimaryTextView.text = resources.getString(R.string.shortcutscreen_message_selectacomponent)
            secondActionPrimaryTextView.text = resources.getString(R.string.creatordashboard_label_Favorites)
            thirdActionPrimaryTextView.text = resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponent)

            // The click lambdas capture this local copy, so they send the slot key as it is when
            // the view is built.
            val key = actionKey
            //Set Names for all Shortcut Actions
            setComponentNamesInCorrespondingLayoutInShortcutMappingScreen()

            // These map-type strings are the same values that the mapping-screen label method
            // compares against the stored action.
            firstActionLayout.setOnClickListener { setOnClickEventForActionInMapShortcutScreen("SELECT_COMPONENTS_MANUALLY", key) }
            secondActionLayout.setOnClickListener { setOnClickEventForActionInMapShortcutScreen("FAVORITES", key) }
            thirdActionLayout.setOnClickListener { setOnClickEventForActionInMapShortcutScreen("RECENTLY_ACCESSED_COMPONENT", key) }
        }
        return contentView
    }

    /**
     * Uses request code 1000 so that a RESULT_OK reply reaches onActivityResult and the
     * default-screen labels are reloaded.
     */
    private fun setOnClickEventForChooseActionInDefaultShortcutScreen(actionKey: String) {
        val settingsIntent = Intent(activity, SettingsActivity::class.java)
        settingsIntent.putExtra("LOAD_SCREEN", "settings_shortcuts_actionmapping")
        settingsIntent.putExtra("SHORTCUT_ACTION_KEY", actionKey)
        startActivityForResult(settingsIntent, 1000)
    }

    /**
     * Passes the chosen action type and the slot key to ShortcutSettingsActivity; a RESULT_OK
     * reply with code 1000 refreshes which row is marked.
     */
    private fun setOnClickEventForActionInMapShortcutScreen(mapType: String, actionKey: String?) {
        val intent = Intent(activity, ShortcutSettingsActivity::class.java)
        intent.putExtra("SHORTCUT_MAP_TYPE", mapType)
        intent.putExtra("SHORTCUT_ACTION_KEY", actionKey)
        startActivityForResult(intent, 1000)
    }

    /**
     * Marks the row of the action type stored for the current slot. The component name stays as
     * the "map an action" message unless an id is stored for the slot and the database helper
     * returns info for it; the !! on recordDBHelper throws if it is null.
     */
    private fun setComponentNamesInCorrespondingLayoutInShortcutMappingScreen() {
        val actionMappedMap = activity.getSharedPreferences("ShortcutsActionUserMappedPreferences", Activity.MODE_PRIVATE)
        val IDMappedMap = activity.getSharedPreferences("ShortcutsIDMappingPreferences", Activity.MODE_PRIVATE)
        val mappedAction = actionMappedMap.getString(actionKey, "")!!
        val idMapped = IDMappedMap.getString(actionKey, null)
        var componentDisplayName: String? = resources.getString(R.string.shortcutscreen_message_mapanaction)
        idMapped?.let {
            ZOHOCreator.recordDBHelper!!.getAppShortcutInfo(it)?.let { shortcutInfo ->
                componentDisplayName = shortcutInfo.compDisplayName
            }
        }

        //Show the secondary text only under the currently mapped action type
        when {
            // The stored value is read with "" as the default, so an action with no mapping
            // is shown like SHORTCUT_MAP_ACTION, with no row marked.
            mappedAction == "SELECT_COMPONENTS_MANUALLY" -> {
                firstActionSecondaryTextView.visibility = View.VISIBLE
                setTextForSecondaryTextViewInAction(firstActionSecondaryTextView, mappedAction, componentDisplayName)
                secondActionSecondaryTextView.visibility = View.GONE
                thirdActionSecondaryTextView.visibility = View.GONE
            }
            mappedAction == "FAVORITES" -> {
                secondActionSecondaryTextView.visibility = View.VISIBLE
                setTextForSecondaryTextViewInAction(secondActionSecondaryTextView, mappedAction, componentDisplayName)
                firstActionSecondaryTextView.visibility = View.GONE
                thirdActionSecondaryTextView.visibility = View.GONE
            }
            // This uses contains rather than equality, so all of "RECENTLY_ACCESSED_COMPONENT_1"
            // to "_4" mark the third row; for "..._3", the third row is shown with the numbered
            // label for 3.
            mappedAction.contains("RECENTLY_ACCESSED_COMPONENT") -> {
                thirdActionSecondaryTextView.visibility = View.VISIBLE
                setTextForSecondaryTextViewInAction(thirdActionSecondaryTextView, mappedAction, componentDisplayName)
                firstActionSecondaryTextView.visibility = View.GONE
                secondActionSecondaryTextView.visibility = View.GONE
            }
            mappedAction == "SHORTCUT_MAP_ACTION" || mappedAction.isEmpty() -> {
                firstActionSecondaryTextView.visibility = View.GONE
                secondActionSecondaryTextView.visibility = View.GONE
                thirdActionSecondaryTextView.visibility = View.GONE
            }
            else -> {
                // Any unknown mapping finishes the host activity rather than showing a
                // screen with no row marked.
                activity.finish()
            }
        }
    }

    /**
     * Each slot falls back to the recently accessed entry with its own number. With empty
     * preferences, the first slot reads "RECENTLY_ACCESSED_COMPONENT_1" and shows the numbered
     * label with "1", the second shows "2", and so on.
     */
    private fun setComponentNamesInShortcutDefaultScreen() {
        val actionMappedMap = activity.getSharedPreferences("ShortcutsActionUserMappedPreferences", Activity.MODE_PRIVATE)
        val firstMappedUserAction = actionMappedMap.getString("SHORTCUT_FIRST_ACTION", "RECENTLY_ACCESSED_COMPONENT_1")!!
        val secondMappedUserAction = actionMappedMap.getString("SHORTCUT_SECOND_ACTION", "RECENTLY_ACCESSED_COMPONENT_2")!!
        val thirdMappedUserAction = actionMappedMap.getString("SHORTCUT_THIRD_ACTION", "RECENTLY_ACCESSED_COMPONENT_3")!!
        val fourthMappedUserAction = actionMappedMap.getString("SHORTCUT_FOURTH_ACTION", "RECENTLY_ACCESSED_COMPONENT_4")!!

        setComponentNameInShortcutDefaultScreenForAction("SHORTCUT_FIRST_ACTION", firstMappedUserAction, firstActionSecondaryTextView)
        setComponentNameInShortcutDefaultScreenForAction("SHORTCUT_SECOND_ACTION", secondMappedUserAction, secondActionSecondaryTextView)
        setComponentNameInShortcutDefaultScreenForAction("SHORTCUT_THIRD_ACTION", thirdMappedUserAction, thirdActionSecondaryTextView)
        setComponentNameInShortcutDefaultScreenForAction("SHORTCUT_FOURTH_ACTION", fourthMappedUserAction, fourthActionSecondaryTextView)
    }

    /**
     * Looks up the display name from the id stored under the slot key, not under the action type.
     * The text setter uses that name only for the manual and favorites types.
     */
    private fun setComponentNameInShortcutDefaultScreenForAction(action: String, mappedUserAction: String?, secondaryTextView: ZCCustomTextView) {
        val IDMappedMap = activity.getSharedPreferences("ShortcutsIDMappingPreferences", Activity.MODE_PRIVATE)
        val idMapped = IDMappedMap.getString(action, null)
        var componentDisplayName: String? = resources.getString(R.string.shortcutscreen_message_mapanaction)
        idMapped?.let {
            ZOHOCreator.recordDBHelper!!.getAppShortcutInfo(it)?.let { shortcutInfo ->
                componentDisplayName = shortcutInfo.compDisplayName
            }
        }
        // Passing the name even for recent-component mappings is harmless, because those branches
        // ignore componentDisplayName.
        setTextForSecondaryTextViewInAction(secondaryTextView, mappedUserAction, componentDisplayName)
    }

    /**
     * Chooses the secondary text: manual and favorites show componentDisplayName, which may still
     * be the default message. The "_1" to "_4" values fill the numbered label with that digit, and
     * anything else, including "SHORTCUT_MAP_ACTION" and "", shows the "map an action" message.
     */
    private fun setTextForSecondaryTextViewInAction(secondaryTextView: ZCCustomTextView, mappedUserAction: String?, componentDisplayName: String?) {
        when (mappedUserAction) {
            "SELECT_COMPONENTS_MANUALLY" -> {
                secondaryTextView.text = componentDisplayName
            }
            "FAVORITES" -> {
                secondaryTextView.text = componentDisplayName
            }
            "RECENTLY_ACCESSED_COMPONENT_1" -> {
                secondaryTextView.text = resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "1")
            }
            "RECENTLY_ACCESSED_COMPONENT_2" -> {
                secondaryTextView.text = resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "2")
            }
            "RECENTLY_ACCESSED_COMPONENT_3" -> {
                secondaryTextView.text = resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "3")
            }
            "RECENTLY_ACCESSED_COMPONENT_4" -> {
                secondaryTextView.text = resources.getString(R.string.shortcutscreen_label_recentlyaccessedcomponentnumber, "4")
            }
            else -> {
                secondaryTextView.text = resources.getString(R.string.shortcutscreen_message_mapanaction)
            }
        }
    }

    /**
     * With a null toolbar no listener is set; the cast throws if the backCancelActionLayout view
     * is not a RelativeLayout.
     */
    private fun setListenerForToolbarButtons(toolbar: Toolbar?) {
        toolbar?.let {
            val backButton = it.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            backButton.setOnClickListener { activity.onBackPressed() }
        }
    }

    /**
     * Only a code-1000 RESULT_OK reply is handled. Copying RESULT_OK onto the host activity lets
     * the screen that opened this one see success as well, so a change made two screens deep also
     * refreshes the default screen. Labels are then re-read for whichever mode is active.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            activity.setResult(resultCode)
            when (loadingScreen) {
                100 -> {
                    setComponentNamesInShortcutDefaultScreen()
                }
                101 -> {
                    setComponentNamesInCorrespondingLayoutInShortcutMappingScreen()
                }
            }
        }
    }

    /**
     * Reads a lateinit field, so calling it when onCreateView returned null early, or has not run
     * yet, throws UninitializedPropertyAccessException.
     */
    override fun getFragmentView(): View? = contentView

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun reloadComponent() {

    }
}
