/*
 * An abstract base fragment that records which lifecycle stage it last reached and reports each
 * change to registered listeners. It also routes activity results and permission results to a
 * pending permission callback on the hosting ZCBaseActivity. Each lifecycle override calls super,
 * stores the new state, then notifies listeners, so listeners always see the state that was just
 * entered. The state is only ever the latest stage, not a history. Subclasses supply the reload
 * and view hooks.
 */
package com.zoho.creator.ui.base

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zoho.creator.ui.base.common.addIfNotExists
import com.zoho.creator.ui.base.interfaces.ZCFragmentContainer
import com.zoho.creator.ui.base.interfaces.ZCFragmentListener
import com.zoho.creator.ui.base.storage.StorageManager

abstract class ZCFragment : Fragment() {
    open var fragmentContainer: ZCFragmentContainer? = null
    /**
     * Starts as FRAGMENT_INITIALIZED until onCreate runs. It is overwritten on each lifecycle
     * callback, so after onStop it reads FRAGMENT_STOPPED even though onResume ran earlier.
     */
    private var fragmentState: FragmentState = FragmentState.FRAGMENT_INITIALIZED
    /**
     * Stays null until the first registration creates it. The private setter means outside code
     * can only add listeners through the two register methods. Listeners are notified in list
     * order.
     */
    var fragmentStateListeners: ArrayList<FragmentStateListener>? = null
        private set

    var finishAfterPrint = false
    var refreshAfterPrint = false

    /**
     * Handed to StorageManager.handleActionResult whenever an activity result arrives.
     */
    private var savedInputStateForResult: ZCBaseActivity.SavedInputStateForResult? = null
    var zcFragmentListener: ZCFragmentListener? = null

    abstract fun reloadComponent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fragmentState = FragmentState.FRAGMENT_CREATED
        onFragmentStateChanged(fragmentState)
    }

    override fun onResume() {
        super.onResume()
        fragmentState = FragmentState.FRAGMENT_RESUMED
        onFragmentStateChanged(fragmentState)
    }

    override fun onStart() {
        super.onStart()
        fragmentState = FragmentState.FRAGMENT_STARTED
        onFragmentStateChanged(fragmentState)
    }

    override fun onStop() {
        super.onStop()
        fragmentState = FragmentState.FRAGMENT_STOPPED
        onFragmentStateChanged(fragmentState)
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentState = FragmentState.FRAGMENT_DESTROYED
        onFragmentStateChanged(fragmentState)
    }

    /**
     * Does nothing while no listener has registered, because the list is still null.
     */
    private fun onFragmentStateChanged(fragmentState: FragmentState) {
        fragmentStateListeners?.let {
            for (fragmentStateListener in it) {
                fragmentStateListener.onFragmentStateChanged(this, fragmentState)
            }
        }
    }

    /**
     * Once the list exists, each addition goes through addIfNotExists. The first registration
     * instead builds a fresh ArrayList holding just this listener.
     */
    fun registerFragmentStateListener(listener: FragmentStateListener) {
        val fragmentStateListeners = fragmentStateListeners
        if (fragmentStateListeners != null) {
            this.fragmentStateListeners?.let {
                addIfNotExists(it, listener)
            }
        } else {
            val fragmentStateListeners = mutableListOf<FragmentStateListener>()
            fragmentStateListeners.add(listener)
            this.fragmentStateListeners = ArrayList(fragmentStateListeners)
        }
    }

    /**
     * An empty input on the first call still creates an empty, non-null list, so later
     * registrations take the first branch. Input duplicates are filtered with addIfNotExists in
     * both branches.
     */
    fun registerFragmentStateListeners(listeners: List<FragmentStateListener>) {
        if (this.fragmentStateListeners != null) {
            for (fragmentStateListener in listeners) {
                this.fragmentStateListeners?.let {
                    addIfNotExists(it, fragmentStateListener)
                }
            }
        } else {
            val fragmentStateListeners: MutableList<FragmentStateListener> = mutableListOf()
            for (fragmentStateListener in listeners ) {
                addIfNotExists(fragmentStateListeners, fragmentStateListener)
            }
            this.fragmentStateListeners = ArrayList(fragmentStateListeners)
        }
    }

    abstract fun getFragmentView(): View?

    open fun interceptBackPressed(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    open fun onToggleOfflineAndOnlineMode(isOffline: Boolean, isNetworkAvailable: Boolean) {
    }

    /**
     * StorageManager gets the first chance at every result; when it returns true, the result is
     * treated as consumed. requireActivity throws if the fragment is not attached.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (StorageManager.handleActionResult(requireActivity() as AppCompatActivity, requestCode,
                resultCode, data, savedInputStateForResult)
        ) {
            return
        }

        // For this request code, permission is re-checked through AppPermissionsUtil using the
        // activity's stored appPermissionCode. The check is not based on the result data. Nothing
        // happens unless the host is a ZCBaseActivity with a pending callback.
        if (requestCode == 9341) {
            when (val activity = activity as AppCompatActivity?) {
                is ZCBaseActivity -> {
                    val callback = activity.appPermissionRequestCallback
                    if (callback != null) {
                        if (AppPermissionsUtil.checkAppPermission(
                                activity,
                                null,
                                activity.appPermissionCode,
                                -1,
                                false
                            )
                        ) {
                            callback.onPermissionGranted()
                        } else {
                            callback.onPermissionRequestDenied()
                        }
                        // Clears the callback after exactly one outcome has fired. A later result
                        // with the same code then finds null and is ignored.
                        activity.setAppPermissionRequestCallback(null, -1)
                    }
                }
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Every entry must be granted; an empty grantResults means the request was cancelled, so
        // it counts as denied.
        var permissionGranted = grantResults.isNotEmpty()
        // For example, [GRANTED, DENIED] stops at the second entry and gives false. [] skips the
        // loop and stays false.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false
                break
            }
        }

        // Follows the same notify-then-clear pattern as onActivityResult. Here the outcome is
        // decided from grantResults rather than by re-checking.
        if (requestCode == 211) {
            when (val activity = activity as AppCompatActivity?) {
                is ZCBaseActivity -> {
                    val callback = activity.appPermissionRequestCallback
                    if (callback != null) {
                        if (permissionGranted) {
                            callback.onPermissionGranted()
                        } else {
                            callback.onPermissionRequestDenied()
                        }
                        activity.setAppPermissionRequestCallback(null, -1)
                    }
                }
            }
        }
    }
}
