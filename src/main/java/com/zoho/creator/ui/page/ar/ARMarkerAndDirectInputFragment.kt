/*
 * Hosts two AR viewer child fragments in a full-size FrameLayout. A markerless fragment is placed
 * when the view is created. A marker-scan fragment can later be added over it while the markerless
 * one is hidden. FragmentContainerHelper supplies both fragments and the container helper handed
 * to each attached ARViewerFragment, and it is told which fragment is current after each switch.
 * switchToDirectInput undoes startMarkerScanFragment, and resetToDefaultState also puts the
 * markerless fragment into OBJECT mode.
 */
package com.zoho.creator.ui.page.ar

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.ZCFragment
import com.zoho.creator.ui.base.ar.ARViewerFragment
import com.zoho.creator.ui.base.ar.interfaces.ARViewerFragmentContainerHelper
import com.zoho.creator.ui.base.ar.model.ARViewerMode
import com.zoho.creator.ui.page.R

class ARMarkerAndDirectInputFragment() : ZCFragment() {
    /**
     * Must be assigned before onViewCreated; while it is null no child is placed and
     * startMarkerScanFragment returns at once.
     */
    var fragmentConatainerHelper: FragmentContainerHelper? = null
    private var markerlessFragment: ARViewerFragment? = null
    /**
     * Non-null only between startMarkerScanFragment and switchToDirectInput, which is how a
     * running scan is detected.
     */
    private var markerScanFragment: ARViewerFragment? = null
    private lateinit var mActivity: Activity
    private lateinit var fragmentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = getActivity()!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frameLayout = FrameLayout(mActivity)
        frameLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The fixed id is what child transactions and getCurrentARFragment address through
        // fragmentView.id.
        frameLayout.id = R.id.fragment_container
        return frameLayout
    }
    override fun reloadComponent() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fragmentView = view

        fragmentConatainerHelper?.let {
            val markerlessFragment = it.getMarkerlessFragment()
            val beginTransaction = childFragmentManager.beginTransaction()
            // replace swaps out any child already in the container instead of stacking a second
            // one.
            beginTransaction.replace(view.id, markerlessFragment)
            beginTransaction.commitAllowingStateLoss()

            this.markerlessFragment = markerlessFragment
        }
    }

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)

        // Every ARViewerFragment child, markerless or scan, gets the container helper as it
        // attaches; null is passed while fragmentConatainerHelper is unset.
        if (childFragment is ARViewerFragment) {
            (childFragment as ARViewerFragment).setContainerHelper(fragmentConatainerHelper?.getARFragmentContainerHelper())
        }
    }

    override fun getFragmentView(): View {
        return fragmentView;
    }

    fun startMarkerScanFragment() {
        val helper = fragmentConatainerHelper ?: return

        val markerScanFragment = helper.getMarkerScanFragment()
        val markerlessFragment = markerlessFragment
        if (markerlessFragment == null) {
            return
        }

        val fm = childFragmentManager
        val beginTransaction = fm.beginTransaction()
        // The markerless fragment is only hidden, not removed, so it keeps its state for
        // switchToDirectInput to show again; commitNow runs the transaction synchronously, so the
        // helper is notified after the scan fragment is already added.
        beginTransaction.add(fragmentView.id, markerScanFragment)
        beginTransaction.hide(markerlessFragment)
        beginTransaction.commitNowAllowingStateLoss()
        fragmentConatainerHelper?.updateExpandedCollapsedState(markerScanFragment)

        this.markerScanFragment = markerScanFragment
    }

    fun switchToDirectInput() {
        // Acts only while a scan is running, with the markerless fragment hidden and a scan
        // fragment present; otherwise, for example on a second call, it returns without changes.
        if (markerlessFragment == null
                || markerlessFragment?.isHidden != true
                || markerScanFragment == null) {
            return
        }

        val currentMarkerScanFragment = markerScanFragment

        markerlessFragment?.let {
            val fm = childFragmentManager
            val beginTransaction = fm.beginTransaction()
            beginTransaction.remove(currentMarkerScanFragment!!)
            beginTransaction.show(it)
            beginTransaction.commitNowAllowingStateLoss()
            fragmentConatainerHelper?.updateExpandedCollapsedState(it)
        }

        // Clearing this makes isBeingInteracted stop counting the scan and lets a later
        // startMarkerScanFragment begin fresh.
        markerScanFragment = null
    }

    interface FragmentContainerHelper {
        fun getMarkerlessFragment(): ARViewerFragment
        fun getMarkerScanFragment(): ARViewerFragment
        fun getARFragmentContainerHelper(): ARViewerFragmentContainerHelper
        fun updateExpandedCollapsedState(currentFragment:ARViewerFragment)
    }

    fun getCurrentARFragment(): Fragment? {
        // Needs fragmentView, so it may only be called after onViewCreated; returns null if no
        // child has been placed.
        return childFragmentManager.findFragmentById(fragmentView.id)
    }

    /**
     * True while a scan fragment is added, or while the markerless fragment is visible in AR mode;
     * a visible markerless fragment in any other mode, such as OBJECT, counts as not interacted.
     */
    fun isBeingInteracted(): Boolean {
        if (markerScanFragment != null && markerScanFragment?.isAdded?:false) {
            return true
        }
        if (markerlessFragment != null && markerlessFragment?.isHidden?.not() == true) {
            markerlessFragment?.let {
                if (it.getCurrentMode() == ARViewerMode.AR) {
                    return true
                }
            }
        }
        return false
    }

    fun resetToDefaultState() {
        // Leaves any running scan first, then sets the markerless fragment to OBJECT mode, a mode
        // isBeingInteracted treats as idle.
        switchToDirectInput()
        markerlessFragment?.setViewerMode(ARViewerMode.OBJECT)
    }
}
