/*
 * Shows another fragment full screen by moving views rather than fragments. When the view is
 * created, it looks up the fragment in targetContainerId, detaches that fragment view's parent
 * from its own parent, and adds it to the dialog's target_fragment_place container. onDestroy
 * moves the same view back into the remembered oldParent, and for a ViewSwitcher it selects child
 * index 1. ChildFragmentStateListener is told before and after each move and on dismiss. System
 * bars are hidden when the dialog shows and on each resume, then shown again for the host activity
 * on dismiss.
 */
package com.zoho.creator.ui.page.ar

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewSwitcher

import androidx.fragment.app.DialogFragment

import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.page.R

class ARViewerDialogFragment : DialogFragment() {

    /**
     * Set only when the move in onViewCreated succeeds; onDestroy moves the view back only when
     * this is non-null.
     */
    private var oldParent: ViewGroup? = null
    var childFragmentStateListener: ChildFragmentStateListener? = null
    private var targetContainerId: Int = -1 //Container Id holder , which can be used to find current fragment container on onDestroy
    private lateinit var arFragmentContainer: ViewGroup;
    private lateinit var fragmentView: ViewGroup

    companion object {
        /**
         * Builds the dialog with the container id set.
         */
        fun getInstance(containerId: Int): ARViewerDialogFragment {
            val dialog = ARViewerDialogFragment()
            dialog.targetContainerId = containerId
            return dialog;
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.ARViewerFullScreenDialogFragmentStyle)
        // Recreated by the system without its container and listener: closes, and the action
        // button opens it again.
        if (targetContainerId == -1) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.ar_viewer_fullscreen_dialog_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fragmentView = view as ViewGroup
        arFragmentContainer = view.findViewById(R.id.target_fragment_place) as ViewGroup
        val fragmentManager = parentFragmentManager
        // Looked up in the fragment manager this dialog belongs to, so targetContainerId must be a
        // container of that manager's fragments.
        val fragment = fragmentManager.findFragmentById(targetContainerId)
        // The fragment view's parent is moved, so its wrapper travels with it; if the fragment,
        // its view or a grandparent is missing, nothing moves and oldParent stays null.
        val fragmentParent = fragment?.view?.parent
        if (fragmentParent is ViewGroup) {
            val rect = Rect()
            fragmentParent!!.getGlobalVisibleRect(rect)
            val grandParent = fragmentParent.parent
            if (grandParent is ViewGroup) {
                (grandParent as ViewGroup).removeView(fragmentParent as View);
                childFragmentStateListener?.onPreChildFragmentAdd()
                arFragmentContainer.addView(fragmentParent)
                childFragmentStateListener?.onChildFragmentAdded()
                oldParent = grandParent
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Waits for the show event so the dialog window is in place when its system UI is hidden.
        dialog.setOnShowListener {
            dialog.window?.let {
                ZCBaseUtilKt.hideSystemUIForActivity(it, fragmentView)
            }
        }
        return dialog;
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Restores the host activity's system bars, which stayed hidden while the full-screen
        // dialog was up.
        activity?.let {
            ZCBaseUtilKt.showSystemUIForActivity(it.window, it.window.decorView)
        }

        childFragmentStateListener?.onDialogDismiss()
    }


    override fun onResume() {
        super.onResume()
        dialog?.let {
            // Hidden again on every resume so the full-screen state returns after the dialog comes
            // back to the foreground.
            it.window?.let {
                ZCBaseUtilKt.hideSystemUIForActivity(it, fragmentView)
            }
        }
    }

    override fun onDestroy() {
        if (oldParent != null) {
            val fragmentManager = parentFragmentManager
            // The view is found again through the container id rather than through a reference
            // kept from onViewCreated.
            val fragment = fragmentManager.findFragmentById(targetContainerId)
            val fragmentParent = fragment?.view?.parent
            if (fragmentParent is ViewGroup) {
                val grandParent = fragmentParent.parent
                if (grandParent is ViewGroup) {
                    (grandParent as ViewGroup).removeView(fragmentParent as View?);
                    childFragmentStateListener?.onPreChildFragmentReAttachedToOldParent()
                    oldParent!!.addView(fragmentParent as View?)
                    childFragmentStateListener?.onChildFragmentReAttachedToOldParent()
                    // A ViewSwitcher shows one child at a time, so after the re-add it is told to
                    // display the child at index 1.
                    if (oldParent is ViewSwitcher) {
                        val viewSwitcher = oldParent as ViewSwitcher
                        viewSwitcher.setDisplayedChild(1);
                    }
                }
            }
        }
        super.onDestroy()
    }

    /**
     * In both directions, the Pre callbacks run after the view leaves its current parent and
     * before it is added to the new one.
     */
    interface ChildFragmentStateListener {
        fun onPreChildFragmentAdd();
        fun onChildFragmentAdded();
        fun onDialogDismiss();
        fun onPreChildFragmentReAttachedToOldParent();
        fun onChildFragmentReAttachedToOldParent();
    }
}
