/*
 * Resizes the choice sheet's empty-choice and progress layouts as a bottom sheet slides, and
 * dismisses the sheet's fragment once it is hidden. Positive slide offsets scale both layouts from
 * defaultHeight toward contentMaxHeight, while offsets at or below zero reset them to
 * defaultHeight.
 */
package com.zoho.creator.ui.form

import android.view.View
import android.widget.RelativeLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

class DialogBottomSheetCallback(private val fragment:SingleSelectBottomSheetFragment, private val defaultHeight:Int, private val contentMaxHeight:Int) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(view:View, newState:Int) {
        // Hiding the sheet by dragging ends the fragment too, so no empty dialog stays on screen.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            fragment.dismiss()
        }
    }

    override fun onSlide(view:View, slideOffset:Float) {
        var slideOffset = slideOffset
        var linearLayoutParams:RelativeLayout.LayoutParams
        if (slideOffset > 0) {
            // Grow the placeholder layouts from the default height towards the maximum as the sheet expands
            slideOffset = defaultHeight.toFloat() + (contentMaxHeight.toFloat() - defaultHeight.toFloat()) * slideOffset
            // With defaultHeight 200, contentMaxHeight 600 and offset 0.5, the height becomes 200
            // + 400 * 0.5 = 400.
            linearLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, slideOffset.toInt())
            // Each layout gets its own params object; the !! calls throw if the fragment's layouts
            // are not yet set, so sliding must only happen after they exist.
            fragment.noChoiceAvailableLayout!!.layoutParams = linearLayoutParams
            linearLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, slideOffset.toInt())
            fragment.progressBarLayout!!.layoutParams = linearLayoutParams
        } else {
            // Offsets of zero or below (sheet collapsing or moving toward hidden) keep the layouts
            // at defaultHeight instead of shrinking them.
            linearLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight)
            fragment.noChoiceAvailableLayout!!.layoutParams = linearLayoutParams
            linearLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, defaultHeight)
            fragment.progressBarLayout!!.layoutParams = linearLayoutParams
        }
    }

}
