/*
 * Waits for the profile view's first layout change. It then starts the activity's profile
 * animation using the laid-out widths of the profile view and its image layout.
 */
package com.zoho.creator.a.sectionlist

import android.view.View
import android.widget.LinearLayout

class ProfileViewLayoutChangeListener(
    private val profileView: LinearLayout,
    private val activity: ApplicationDashboardActivityKt,
    private val profileImageViewLayout: LinearLayout
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Removed first so that the animation starts only once, not on every later layout pass.
        profileView.removeOnLayoutChangeListener(this)
        activity.startProfileLayoutAnimate(
            profileView,
            profileImageViewLayout,
            profileView.width,
            profileImageViewLayout.width
        )
    }
}
