/*
 * Fades in the event count of date cells. Each animateItem call runs a 300 ms accelerating 0-to-1
 * animation on one CellViewHolder's count alpha and keeps that holder in a list. When an animation
 * ends or is cancelled, or endAnimations forces completion, the alpha is set to 1 and the holder
 * is removed. Once the list is empty, the optional listener is told that the count animations have
 * finished.
 */
package com.zoho.creator.ui.report.calendarreport.bookings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.AccelerateInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.zoho.creator.ui.report.base.CustomRecyclerView

class DateCellAnimator(private val cellAnimationListener: DateCellAnimationListener?) : CustomRecyclerView.CustomItemAnimator {
    interface DateCellAnimationListener {
        fun onEventCountUpdateAnimationsEnd()
    }

    private val mAnimatingItems by lazy {
        ArrayList<CellViewHolder>()
    }

    override fun animateItem(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are ignored and never tracked.
        if(holder !is CellViewHolder) return
        mAnimatingItems.add(holder)
        val va = ValueAnimator.ofFloat(0f, 1f)
        va.duration = 300
        va.interpolator = AccelerateInterpolator(1.5f)
        va.addUpdateListener {
            holder.dateCellView.updateEventCountAlpha(it.animatedValue as Float)
        }
        va.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) {
                // A cancelled animation finishes the same way as a completed one, so its alpha
                // still reaches 1 and the holder is removed.
                onAnimationEnd(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                onAnimationEnd(holder)
            }
        })
        va.start()
    }

    private fun onAnimationEnd(holder: CellViewHolder) {
        holder.dateCellView.updateEventCountAlpha(1f)
        mAnimatingItems.remove(holder)
        // The listener fires only when the last tracked holder is removed.
        if(cellAnimationListener!=null && mAnimatingItems.size==0) {
            cellAnimationListener.onEventCountUpdateAnimationsEnd()
        }
    }

    override fun endAnimations() {
        // Each pass removes the head holder, so the loop ends once every tracked cell is forced to
        // full alpha.
        while(mAnimatingItems.size>0) {
            onAnimationEnd(mAnimatingItems[0])
        }
    }
}
