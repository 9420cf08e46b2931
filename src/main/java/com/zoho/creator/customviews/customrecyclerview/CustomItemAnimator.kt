/*
 * Skips the change animation for items whose swipe layout just changed, which onSwiped marks with
 * isSwipeLayoutChange.
 */
package com.zoho.creator.customviews.customrecyclerview

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class CustomItemAnimator : DefaultItemAnimator() {
    override fun animateChange(oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {

        val isNewVHSwipeLayout = newHolder is CustomBaseViewHolder && newHolder.isSwipeLayoutChange
        val isOldVHSwipeLayout = oldHolder is CustomBaseViewHolder && oldHolder.isSwipeLayoutChange

        // If either holder is flagged, both are reported finished at once and false says no
        // animation is pending; other changes keep DefaultItemAnimator's behavior.
        if (isNewVHSwipeLayout || isOldVHSwipeLayout) {
            dispatchAnimationFinished(newHolder)
            dispatchAnimationFinished(oldHolder)
            return false
        } else {
            return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY)
        }
    }
}
