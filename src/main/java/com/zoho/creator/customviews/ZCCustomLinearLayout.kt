package com.zoho.creator.customviews

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.zoho.creator.library.R

/**
 * LinearLayout that can add a highlighted state to its drawable state.
 **/
class ZCCustomLinearLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = -1
) : LinearLayout(context, attributeSet, defStyleAttr) {

    /**
     * Changing this does not refresh the drawable state by itself. Callers need
     * refreshDrawableState for it to take effect.
     */
    var isHightlighted = false
    private val highlightedStateSet = intArrayOf(R.attr.state_highlighted)

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot for the highlighted state
        val intArray = super.onCreateDrawableState(extraSpace + 1)
        if (isHightlighted) {
            // This fills the extra slot reserved above. Without that reservation the merge would
            // overflow the array.
            LinearLayout.mergeDrawableStates(intArray, highlightedStateSet)
        }
        return intArray
    }
}
