/*
 * Bottom sheet callback for the multi-select sheet. Hiding the sheet dismisses the fragment. While
 * the sheet moves between collapsed and expanded, its placeholder and progress layouts stretch
 * with it, and the selection count bar and optional select-all bar slide into place.
 */
package com.zoho.creator.ui.form

import android.view.View
import android.widget.RelativeLayout

import com.google.android.material.bottomsheet.BottomSheetBehavior

class MultiSelectBottomSheetFragmentOnCreateDialogCallback(private val fragment: MultiSelectBottomSheetFragment,private val defaultHeight:Int,private val contentMaxHeight:Int,private val hiddenHeight:Int):BottomSheetBehavior.BottomSheetCallback() {

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            fragment.dismiss()
        }
    }

    /**
     * Positive slideOffset runs from 0 at collapsed to 1 at expanded. Example: defaultHeight 400,
     * contentMaxHeight 1000 and offset 0.5 give 700, and hiddenHeight 120 gives translationY -120
     * at offset 0 and 0 at offset 1.
     */
    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        if (slideOffset > 0) {
            val calculatedHeightF = defaultHeight + ((contentMaxHeight - defaultHeight) * slideOffset)
            val calculatedHeight = calculatedHeightF.toInt()
            // The three layouts used with !! must exist by the first slide, and only the
            // select-all bar may be absent.
            fragment.noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                calculatedHeight
            )
            fragment.progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                calculatedHeight
            )
            fragment.selected_choices_count_layout!!.translationY = -(hiddenHeight - hiddenHeight * (slideOffset))
            if(fragment.selectAllChoicesFrameLayout != null){
                fragment.selectAllChoicesFrameLayout!!.translationY = -(hiddenHeight - hiddenHeight * (slideOffset))
            }
        }else{
            // At or below collapsed, both layouts return to defaultHeight.
            fragment.noChoiceAvailableLayout!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                defaultHeight
            )
            fragment.progressBarLayout!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                defaultHeight
            )
        }
    }
}
