/*
 * Loads the chosen application's sections in a coroutine and lists the components of the visible
 * sections as multiple-choice rows, ticking those already in the favourites table. The components
 * field and the list rows share one order, so a row's position picks the component that
 * toggleFavorite writes to the record database. Every tap is saved at once rather than on leaving
 * the screen.
 */
package com.zoho.creator.a

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.zoho.bookings.a.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.theme.setDashboardTheme
import kotlinx.coroutines.launch

/**
 * Marks components of an application as favourites: the user picks the application (from the
 * list given as ZCAPPLICATIONLIST) and ticks its components. The result is RESULT_OK once a
 * favourite changed.
 */
class MarkFavoritesActivity : ZCBaseActivity() {

    /**
     * Comes from the ZCAPPLICATIONLIST extra; it is empty when the extra is missing.
     */
    private var applicationList: List<ZCApplication> = emptyList()
    /**
     * Kept in the same order as the list rows, so a row position indexes straight into it.
     */
    private var components: List<ZCComponent> = emptyList()
    private lateinit var componentsListView: ListView
    private lateinit var noComponentsTextView: ZCCustomTextView
    private lateinit var appNameTextView: ZCCustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mark_favorite_layout)
        val toolbar = findViewById<Toolbar>(R.id.activityToolBar)
        setDashboardTheme()
        ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 4, getString(R.string.favouritescreen_label_addfavorites))
        componentsListView = findViewById(R.id.mark_Favorite_Components_ListView)
        noComponentsTextView = findViewById(R.id.mark_Favorite_No_Components_TextView)
        appNameTextView = findViewById(R.id.mark_Favorite_App_Name)
        // In this mode a tap flips the row's checked state before the click listener runs, so
        // toggleFavorite reads the new state.
        componentsListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        componentsListView.setOnItemClickListener { _, _, position, _ -> toggleFavorite(position) }

        applicationList = intent.getParcelableArrayListExtra<ZCApplication>("ZCAPPLICATIONLIST") ?: emptyList()
        findViewById<LinearLayout>(R.id.mark_Favorite_App_Choose_Layout).setOnClickListener { chooseApplication() }
        // The first application is shown at start; with none, only the no-components message
        // appears.
        applicationList.firstOrNull()?.let { showComponents(it) } ?: showNoComponents()
    }

    private fun chooseApplication() {
        // An application without a name is listed by its link name.
        val names = applicationList.map { it.appName ?: it.appLinkName }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.favouritescreen_label_chooseapp))
            .setItems(names) { dialog, which ->
                dialog.dismiss()
                // which indexes names, which were built in applicationList order.
                showComponents(applicationList[which])
            }.show()
    }

    private fun showComponents(application: ZCApplication) {
        appNameTextView.text = application.appName
        findViewById<View>(R.id.relativelayout_progressbar)?.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Uses the network when it is available; a ZCException shows an alert and is treated
            // as no sections.
            val sections = try {
                ZOHOCreator.getSectionList(application, ZCBaseUtil.isNetworkAvailable(this@MarkFavoritesActivity))
            } catch (e: ZCException) {
                ZCBaseUtil.showAlertDialog(this@MarkFavoritesActivity, e.message, "")
                emptyList()
            }
            findViewById<View>(R.id.relativelayout_progressbar)?.visibility = View.GONE
            // Hidden sections are left out, and the rest are flattened in section order.
            components = sections.filter { !it.isHidden() }.flatMap { it.getComponents() }
            if (components.isEmpty()) {
                showNoComponents()
                return@launch
            }
            noComponentsTextView.visibility = View.GONE
            componentsListView.visibility = View.VISIBLE
            componentsListView.adapter = ArrayAdapter(this@MarkFavoritesActivity, android.R.layout.simple_list_item_multiple_choice,
                components.map { it.componentName })
            // Without a record database, no row starts ticked.
            val favorites = ZOHOCreator.recordDBHelper?.getFavoriteComponentsList() ?: arrayListOf()
            // setItemChecked doesn't call the click listener, so ticking the stored favourites
            // writes nothing back.
            components.forEachIndexed { index, component ->
                componentsListView.setItemChecked(index, favorites.any { isSameComponent(it, component) })
            }
        }
    }

    private fun isSameComponent(first: ZCComponent, second: ZCComponent): Boolean {
        // Components match on owner, application link name, component link name and the
        // application's environment, so the same component in another environment counts as a
        // different favourite.
        return first.appOwner == second.appOwner && first.appLinkName == second.appLinkName &&
                first.componentLinkName == second.componentLinkName && first.zcApp.currentEnvironment == second.zcApp.currentEnvironment
    }

    private fun toggleFavorite(position: Int) {
        // Without a record database the tap only changes the tick, and nothing is stored.
        val dbHelper = ZOHOCreator.recordDBHelper ?: return
        val component = components[position]
        if (componentsListView.isItemChecked(position)) {
            dbHelper.setComponentAsFavorite(component)
        } else {
            dbHelper.removeComponentFromFavorites(component)
        }
        // Set on any toggle, even one undone by a second tap.
        setResult(Activity.RESULT_OK)
    }

    private fun showNoComponents() {
        componentsListView.visibility = View.GONE
        noComponentsTextView.visibility = View.VISIBLE
        noComponentsTextView.text = getString(R.string.sectionlist_nocomponents)
    }

    /**
     * Switches between offline and online mode change nothing on this screen.
     */
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }
}
