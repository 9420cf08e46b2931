/*
 * Sets the enabled state of a view and, recursively, of every descendant when it is a view group,
 * so one call switches a whole subtree.
 */
package com.zoho.creator.ui.base

import android.view.View
import android.view.ViewGroup

object AndroidViewUtil {
    fun setEnabledPropertyForView(view: View?, enable: Boolean) {
        // A null view does nothing.
        view?.let {
            if (view is ViewGroup) {
                view.isEnabled = enable
                val totalChildren = view.childCount
                for (childPos in 0..totalChildren - 1) {
                    val child = view.getChildAt(childPos)
                    setEnabledPropertyForView(child, enable)
                }
            } else {
                view.isEnabled = enable;
            }
        }
    }
}
