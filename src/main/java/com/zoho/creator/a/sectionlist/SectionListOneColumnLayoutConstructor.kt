/*
 * Implements the section list as a single OneColumnComponentListFragmentKt held in the
 * fragment_place container. Data, component loads, errors, back presses and environment-layout
 * lookups are all forwarded to that fragment. constructLayoutUI adds the fragment only when it is
 * not already present, so repeated calls keep the existing instance. When the fragment can't be
 * found, for example before its transaction has run, loads and errors are parked on the view model
 * as pending calls. Each pending call clears the other, so only the latest one is kept.
 */
package com.zoho.creator.a.sectionlist

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.zoho.bookings.a.R
import com.zoho.creator.a.viewmodel.ApplicationDashboardViewModel
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.ui.base.CustomSupportToolbar
import com.zoho.creator.ui.base.EnvironmentConfigureLayout
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCFragment

class SectionListOneColumnLayoutConstructor(activity: ZCBaseActivity, viewModel: ApplicationDashboardViewModel, zcApp: ZCApplication):SectionListLayoutConstructor(activity, viewModel){
    override fun constructLayoutUI() {
        // Precondition: the activity layout must contain this view as a RelativeLayout; otherwise
        // the non-null cast throws.
        val root = activity.findViewById<View>(R.id.offline_entries_layout_for_one_col_layout) as RelativeLayout
        configureOfflineEntriesLayout(root)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
        // If the list fragment is already attached, it is left as is and no new transaction is
        // started.
        if(fragment is OneColumnComponentListFragmentKt){
            // List fragment is already attached
        }else{
            val fragment = OneColumnComponentListFragmentKt()
            fragment.arguments = Bundle()
            val beginTransaction = activity.supportFragmentManager.beginTransaction()
            beginTransaction.replace(R.id.fragment_place, fragment)
            // The replace runs even after the activity has saved its state, at the risk that the
            // change is lost if that state is restored.
            beginTransaction.commitAllowingStateLoss()
        }
    }

    override fun setOrRefreshData(sectionList: List<ZCSection>, refreshAllUI: Boolean) {
        // If the container holds a fragment of another type, this cast throws. If the container is
        // empty, the section list is not delivered.
        val fragment: OneColumnComponentListFragmentKt? = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as OneColumnComponentListFragmentKt?
        fragment?.setSectionList(sectionList)
    }

    override fun loadComponent(zcComponent: ZCComponent, isUserActionEvent: Boolean) {
        val fragment: OneColumnComponentListFragmentKt? = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as OneColumnComponentListFragmentKt?
        if (fragment != null) {
            fragment.loadComponent(zcComponent, isUserActionEvent)
        } else {
            // Stored as pending instead of being dropped; clearing pendingErrorCall means a load
            // requested after an error replaces it.
            viewModel.pendingLoadComponentCall = zcComponent
            viewModel.pendingErrorCall = null
        }
    }

    override fun internalHandleError(errorData: ErrorData): Boolean {
        val fragment: OneColumnComponentListFragmentKt? = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as OneColumnComponentListFragmentKt?
        if (fragment != null) {
            fragment.handleError(errorData)
        } else {
            viewModel.pendingLoadComponentCall = null
            // Mirror of loadComponent: a later error replaces any pending load.
            viewModel.pendingErrorCall = errorData
        }
        // Always returns true, so for this layout the base class's default error handler never
        // runs.
        return true
    }

    override fun interceptBackPress(): Boolean {
        val pendingFragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_place)
        // Checks for any ZCFragment, not only the list fragment, and lets it decide whether the
        // back press is consumed.
        return if (pendingFragment is ZCFragment) {
            (pendingFragment as ZCFragment).interceptBackPressed()
        } else {
            false
        }
    }

    override fun getEnvironmentConfigureLayout(): EnvironmentConfigureLayout? {
        val fragment: OneColumnComponentListFragmentKt? = activity.supportFragmentManager.findFragmentById(R.id.fragment_place) as OneColumnComponentListFragmentKt?
        if (fragment != null) {
            return fragment.getEnvironmentConfigureLayout()
        }
        return null
    }

    /**
     * Does no extra toolbar setup, so configureToolbar returns false for this layout.
     */
    override fun internalConfigureToolbar(toolbar: CustomSupportToolbar): Boolean {
        return false
    }
}
