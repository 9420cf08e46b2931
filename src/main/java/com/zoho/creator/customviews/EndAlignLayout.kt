/*
 * Custom ViewGroup that measures its children one after another along one axis and packs them
 * against the end edge: leftward from the right edge in horizontal mode, upward from the bottom in
 * vertical mode. Orientation and cross-axis gravity come from XML attributes or setters, and a
 * change to either triggers a new layout pass. onMeasure sums child sizes along the main axis and
 * takes the largest child on the cross axis. It then measures fillSpace children again to stretch
 * them across the cross axis. Children that are GONE or flagged ignoreSuperMeasure are skipped by
 * both measurement and layout.
 */
package com.zoho.creator.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.zoho.creator.library.R

/*
 * Lays out children aligned to the end: from the right edge when horizontal,
 * from the bottom edge when vertical.
 **/
open class EndAlignLayout @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = -1
) : ViewGroup(context, attributeSet, defStyleAttr) {

    /**
     * Cross-axis alignment: 0x00000001 centers each child, 0x00000002 pushes it to the bottom
     * (horizontal) or right (vertical) edge, and any other value keeps it at the top or left; the
     * default centers.
     */
    private var gravity = 0x00000001
    /**
     * 0 means vertical; any other value, including this default of 1, lays the children out
     * horizontally.
     */
    private var orientation = 1
    private val mContext = context
    /**
     * Reused across measure passes to collect fillSpace children without allocating; cleared at
     * the start of each onMeasure.
     */
    private val tempList = ArrayList<View>(0)

    init {
        init(context, attributeSet)
    }

    private fun init(context: Context, attributeSet: AttributeSet?) {
        attributeSet?.let {
            val array = context.obtainStyledAttributes(it, R.styleable.EndAlignLayout)
            // Sentinel, so an attribute that is absent leaves the default orientation and gravity
            // in place.
            val not_set_value = -1
            val orientationInt = array.getInt(
                R.styleable.EndAlignLayout_orientation,
                not_set_value
            )
            if(orientationInt != not_set_value) {
                setOrientation(orientationInt)
            }
            val gravityInt = array.getInt(R.styleable.EndAlignLayout_gravity, not_set_value)
            if(gravityInt != not_set_value) {
                setGravity(gravityInt)
            }
            array.recycle()
        }
    }

    fun setGravity(gravity: Int) {
        // An equal value skips requestLayout and so avoids a needless layout pass.
        if (this.gravity != gravity) {
            this.gravity = gravity
            requestLayout()
        }
    }

    fun setOrientation(orientation: Int) {
        if (this.orientation != orientation) {
            this.orientation = orientation
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val isVerticalOrientation = (orientation == 0)
        tempList.clear()
        var maxWidth = 0
        var maxHeight = 0
        var childUsedHeight = 0
        var childUsedWidth = 0
        // Each child is measured with the space taken by earlier children subtracted on the main
        // axis, so later children get less room; the used amount on the cross axis stays 0.
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            val layoutParams = childView.layoutParams as EndAlignLayout.LayoutParams
            if (childView.visibility != View.GONE && !layoutParams.isIgnoreSuperMeasure) {
                // Fill-space children are still measured now, and are stretched only once this
                // view's own size is known.
                if (layoutParams.isFillSpace) {
                    tempList.add(childView)
                }
                measureChildWithMargins(
                    childView,
                    widthMeasureSpec,
                    childUsedWidth,
                    heightMeasureSpec,
                    childUsedHeight
                )
                if (isVerticalOrientation) {
                    // Despite its name, this holds the widest child plus its margins and this
                    // view's horizontal padding. Main-axis padding is added to the stacked
                    // total.
                    val extraHeight =
                        maxOf(
                            maxWidth,
                            childView.measuredWidth + layoutParams.leftMargin +
                                    layoutParams.rightMargin + paddingLeft + paddingRight
                        )
                    childUsedHeight += childView.measuredHeight + layoutParams.topMargin +
                            layoutParams.bottomMargin
                    maxWidth = extraHeight
                    // The main-axis size is the stacked total plus padding; for example, children
                    // 40 and 60 tall with no margins and 8+8 padding give 116.
                    maxHeight = childUsedHeight + paddingTop + paddingBottom
                } else {
                    val extraHeight =
                        maxOf(
                            maxHeight,
                            childView.measuredHeight + layoutParams.topMargin +
                                    layoutParams.bottomMargin + paddingTop + paddingBottom
                        )
                    childUsedWidth += childView.measuredWidth + layoutParams.leftMargin +
                            layoutParams.rightMargin
                    maxHeight = extraHeight
                    maxWidth = childUsedWidth + paddingLeft + paddingRight
                }
            }
        }

        // resolveSize lets an EXACTLY spec override the desired size and an AT_MOST spec cap it.
        val measuredWidth = View.resolveSize(maxWidth, widthMeasureSpec)
        val measuredHeight = View.resolveSize(maxHeight, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)

        // Second pass: stretch fill-space children across the cross axis to this view's measured
        // size, less the padding and the child's margins.
        val listIterator = tempList.listIterator()
        while (listIterator.hasNext()) {
            val childView = listIterator.next()
            val layoutParams = childView.layoutParams as EndAlignLayout.LayoutParams
            val paddingHorizontalSpace = paddingLeft + paddingRight
            val paddingVerticalSpace = paddingTop + paddingBottom
            if (isVerticalOrientation) {
                val horizontalSpace =
                    paddingHorizontalSpace + layoutParams.leftMargin + layoutParams.rightMargin
                // This only grows a child and never shrinks it: a measured width of 300, padding
                // 10+10 and margins 5+5 give 270, so a child 200 wide is measured again at 270
                // while its height stays fixed.
                if (childView.measuredWidth < measuredWidth - horizontalSpace) {
                    childView.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            measuredWidth - horizontalSpace,
                            View.MeasureSpec.EXACTLY
                        ),
                        View.MeasureSpec.makeMeasureSpec(
                            childView.measuredHeight,
                            View.MeasureSpec.EXACTLY
                        )
                    )
                }
            } else {
                val verticalSpace =
                    paddingVerticalSpace + layoutParams.topMargin + layoutParams.bottomMargin
                if (childView.measuredHeight < measuredHeight - verticalSpace) {
                    childView.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            childView.measuredWidth,
                            View.MeasureSpec.EXACTLY
                        ),
                        View.MeasureSpec.makeMeasureSpec(
                            measuredHeight - verticalSpace,
                            View.MeasureSpec.EXACTLY
                        )
                    )
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (orientation == 0) {
            layoutVertical(l, t, r, b)
        } else {
            layoutHorizontal(l, t, r, b)
        }
    }

    private fun layoutHorizontal(l: Int, t: Int, r: Int, b: Int) {
        val layoutDirection = ViewCompat.getLayoutDirection(this)
        var iterationDirection = 1
        var startingIndex = 0
        // Right-to-left, whether reported by the view or by the configuration, walks the children
        // from last to first; they are still packed against the right edge, so only their order
        // flips.
        if (layoutDirection == 1 ||
            mContext.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            startingIndex = childCount - 1
            iterationDirection = -1
        }
        // Starts at the inner right edge in local coordinates, because l, t, r and b are in the
        // parent's space.
        var childLeft = (r - l) - paddingRight
        val availableHeight = b - paddingTop - paddingBottom - t
        for (i in 0 until childCount) {
            val childView = getChildAt((i * iterationDirection) + startingIndex)
            val layoutParams = childView.layoutParams as EndAlignLayout.LayoutParams
            if (childView.visibility != View.GONE && !layoutParams.isIgnoreSuperMeasure) {
                var childTop = paddingTop + layoutParams.topMargin
                when (gravity) {
                    0x00000002 -> {
                        childTop = (b - t) - paddingBottom - layoutParams.bottomMargin -
                                childView.measuredHeight
                    }
                    0x00000001 -> {
                        // Centers within the padded height: with availableHeight 100 and a child
                        // 40 tall with margins of 5+5, childTop is paddingTop + 25 + 5.
                        childTop = paddingTop + ((availableHeight - (childView.measuredHeight +
                                layoutParams.topMargin + layoutParams.bottomMargin)) / 2) +
                                layoutParams.topMargin
                    }
                }
                // Worked example: width 200, paddingRight 10, and a child 50 wide with margins of
                // 4 left and 6 right spans 134..184; the next child then ends at 130.
                childLeft -= layoutParams.rightMargin
                childView.layout(
                    childLeft - childView.measuredWidth, childTop, childLeft,
                    childTop + childView.measuredHeight
                )
                childLeft -= childView.measuredWidth + layoutParams.leftMargin
            }
        }
    }

    private fun layoutVertical(l: Int, t: Int, r: Int, b: Int) {
        // Children stack upward from the inner bottom edge, so the first child sits lowest; no
        // right-to-left handling applies in this mode.
        var childTop = 0 + (b - t) - paddingBottom
        for (i in 0 until childCount) {
            val childView = getChildAt(i)
            val layoutParams = childView.layoutParams as EndAlignLayout.LayoutParams
            if (childView.visibility != View.GONE && !layoutParams.isIgnoreSuperMeasure) {
                var childLeft = 0 + paddingLeft + layoutParams.leftMargin
                when (gravity) {
                    0x00000002 -> {
                        childLeft = (r - l) - paddingRight - layoutParams.rightMargin -
                                childView.measuredWidth

                    }
                    0x00000001 -> {
                        // Centers within the width between the paddings, then shifts right by the
                        // child's left margin.
                        childLeft = paddingLeft + (((r - paddingRight - paddingLeft - l) -
                                (childView.measuredWidth + layoutParams.leftMargin +
                                        layoutParams.rightMargin)) /
                                2) + layoutParams.leftMargin
                    }
                }
                childTop -= layoutParams.bottomMargin
                childView.layout(
                    childLeft,
                    childTop - childView.measuredHeight,
                    childLeft + childView.measuredWidth,
                    childTop
                )
                childTop -=
                        childView.measuredHeight + layoutParams.topMargin
            }
        }
    }

    /**
     * Children without params default to wrap_content in both directions.
     */
    override fun generateDefaultLayoutParams() = LayoutParams(-2, -2)

    override fun generateLayoutParams(layoutParams: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        // Only width and height are carried over, so margins from the incoming params are dropped
        // and both flags stay false.
        return LayoutParams(layoutParams.width, layoutParams.height)
    }

    override fun generateLayoutParams(attributeSet: AttributeSet): LayoutParams {
        return LayoutParams(mContext, attributeSet)
    }

    override fun checkLayoutParams(layoutParams: ViewGroup.LayoutParams): Boolean {
        // The casts in onMeasure and in the layout methods depend on every child holding these
        // params.
        return layoutParams is EndAlignLayout.LayoutParams
    }

    /**
     * Per-child params: margins, plus the ignoreSuperMeasure and fillSpace flags read from XML.
     */
    class LayoutParams : ViewGroup.MarginLayoutParams {

        /**
         * When true, the child is neither measured nor positioned by this layout.
         */
        var isIgnoreSuperMeasure = false
        var isFillSpace = false
            /**
             * Settable only from XML attributes, through the inflation constructor.
             */
            private set

        constructor(context: Context?, attributeSet: AttributeSet?) : super(
            context,
            attributeSet
        ) {
            val obtainStyledAttributes =
                context!!.obtainStyledAttributes(attributeSet, R.styleable.EndAlignLayout)
            isIgnoreSuperMeasure = obtainStyledAttributes.getBoolean(
                R.styleable.EndAlignLayout_ignoreSuperMeasure, isIgnoreSuperMeasure
            )
            isFillSpace = obtainStyledAttributes.getBoolean(
                R.styleable.EndAlignLayout_fillSpace, isFillSpace
            )
            obtainStyledAttributes.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)
        constructor(marginParams: MarginLayoutParams) : super(marginParams)
    }
}
