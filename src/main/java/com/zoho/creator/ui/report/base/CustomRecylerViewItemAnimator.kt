/*
 * The list code sets the two fields before notifying the change it wants animated. The animator
 * animates only that one change and then resets the position. Every other change is marked
 * finished right away, so the new content shows with no crossfade.
 */
package com.zoho.creator.ui.report.base

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * The item animator of the search and sort lists: a change at positionOfChangeAnimation (the row a
 * condition was cleared from or moved) is animated, other changes are shown at once; with
 * changeAnimationShouldAffectForCurrentPosition false, no change is animated.
 */
class CustomRecylerViewItemAnimator : DefaultItemAnimator() {

    var changeAnimationShouldAffectForCurrentPosition = true
    var positionOfChangeAnimation = RecyclerView.NO_POSITION

    override fun animateChange(oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder, fromX: Int, fromY: Int, toX: Int, toY: Int): Boolean {
        val position = newHolder.bindingAdapterPosition
        // dispatchAnimationFinished tells RecyclerView the holders are done, and false says no
        // animation was scheduled. newHolder is only dispatched when it is a different holder, so
        // the same holder is never finished twice.
        if (!changeAnimationShouldAffectForCurrentPosition || position != positionOfChangeAnimation) {
            dispatchAnimationFinished(oldHolder)
            if (oldHolder !== newHolder) {
                dispatchAnimationFinished(newHolder)
            }
            return false
        }
        // The position is used once. If it was set to 2, the next change at 2 animates and clears
        // it, and a later change at 2 shows at once unless the position is set again.
        positionOfChangeAnimation = RecyclerView.NO_POSITION
        return super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY)
    }
}
