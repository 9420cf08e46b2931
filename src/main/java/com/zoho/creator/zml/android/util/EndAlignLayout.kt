/*
 * Lays out visible children in one row or column packed against the end edge: horizontally from
 * the right edge leftward, vertically from the bottom edge upward. onMeasure sums child sizes
 * along the stacking axis and takes the largest size on the cross axis, then stretches fill-space
 * children across it. onLayout places each child with the cross-axis gravity. Orientation and
 * gravity come from XML attributes or the setters, and each change requests a new layout.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import com.zoho.creator.zml.android.R

open class EndAlignLayout(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = -1)
    : ViewGroup(context, attrs, defStyleAttr), IView {

    private var mContext: Context? = null
    /**
     * Cross-axis alignment: GRAVITY_CENTER centers, GRAVITY_BOTTOM aligns to the bottom
     * (horizontal) or right (vertical), and any other value keeps children at the top or left
     * padding edge.
     */
    private var gravity = GRAVITY_CENTER   // default center
    /**
     * Only compared against VERTICAL, so any other value lays out horizontally.
     */
    private var orientation = HORIZONTAL  // default horizontal

    /**
     * Fill-space children collected in onMeasure for the stretching pass; cleared at the start of
     * each measure.
     */
    private val tempList: MutableList<View> = ArrayList(0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, -1)

    /**
     * Runs after the property initializers above, so the XML values are not overwritten by the
     * defaults; placed above them, the defaults would win.
     */
    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        mContext = context

        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.EndAlignLayout)

            // -1 marks an absent attribute and keeps the default.
            val orientation = array.getInt(R.styleable.EndAlignLayout_orientation, -1)
            if (orientation != -1) {
                setOrientation(orientation)
            }

            val gravity = array.getInt(R.styleable.EndAlignLayout_gravity, -1)
            if (gravity != -1) {
                setGravity(gravity)
            }

            array.recycle()
        }
    }

    fun setGravity(gravity: Int) {
        // Equal values are ignored, so repeated calls cause no extra layout pass.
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
        tempList.clear()

        var maxWidth = 0
        var maxHeight = 0

        val matchVertical = orientation == VERTICAL
        // space already taken by the children measured so far
        var usedWidthForUse = 0
        var usedHeightForUse = 0

        val childCount = childCount
        var i = 0
        while (i < childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as LayoutParams
            // GONE children and ignoreSuperMeasure children are never measured and take no space;
            // both layout methods skip the same set.
            if (child.visibility != View.GONE && !lp.isIgnoreSuperMeasure) {
                if (lp.isFillSpace) {
                    tempList.add(child)
                }
                // Passing the space used so far along the stacking axis shrinks what later
                // children may take; the cross axis always gets zero used space.
                measureChildWithMargins(child, widthMeasureSpec, usedWidthForUse, heightMeasureSpec, usedHeightForUse)

                if (matchVertical) {// calculate maxChildWidth
                    // Padding is added to each child's cross-axis extent here, but along the
                    // stacking axis it is added once after the loop.
                    maxWidth = Math.max(maxWidth, (child.measuredWidth + lp.leftMargin + lp.rightMargin
                            + paddingLeft + paddingRight))
                    maxHeight += child.measuredHeight + lp.topMargin + lp.bottomMargin
                    usedHeightForUse = maxHeight
                } else {
                    maxHeight = Math.max(maxHeight, (child.measuredHeight + lp.topMargin + lp.bottomMargin
                            + paddingTop + paddingBottom))

                    maxWidth += child.measuredWidth + lp.leftMargin + lp.rightMargin
                    usedWidthForUse = maxWidth
                }
            }
            i++
        }

        if (matchVertical) {
            maxHeight += paddingTop + paddingBottom
        } else {
            maxWidth += paddingLeft + paddingRight
        }
        // resolveSize clamps the wanted size to the spec. Example: horizontal children 30 and 20
        // wide with no margins and 4px side padding want 58.
        maxWidth = View.resolveSize(maxWidth, widthMeasureSpec)
        maxHeight = View.resolveSize(maxHeight, heightMeasureSpec)
        setMeasuredDimension(maxWidth, maxHeight)

        // Stretching needs the final parent size, so it runs after setMeasuredDimension; a child
        // is only grown to the inner cross size minus its margins, never shrunk, and keeps its
        // stacking-axis size.
        for (child in tempList) {
            val lp = child.layoutParams as LayoutParams
            val hIgnoreSpace = paddingTop + paddingBottom
            val wIgnoreSpace = paddingLeft + paddingRight
            if (matchVertical) {    // we expand all of it.
                val measureWidth = maxWidth - wIgnoreSpace - lp.leftMargin - lp.rightMargin
                if (child.measuredWidth < measureWidth) {
                    child.measure(
                            MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.measuredHeight, MeasureSpec.EXACTLY)
                    )
                }
            } else {
                val measureHeight = maxHeight - hIgnoreSpace - lp.topMargin - lp.bottomMargin
                if (child.measuredHeight < measureHeight) {
                    child.measure(
                            MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY)
                    )
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (orientation == VERTICAL) {
            layoutVertical(l, t, r, b)
        } else {
            layoutHorizontal(l, t, r, b)
        }
    }

    private fun layoutHorizontal(l: Int, t: Int, r: Int, b: Int) {
        val padding = paddingTop + paddingBottom

        // In RTL the children are walked from last to first, so the last child sits at the right
        // edge; otherwise the first child does.
        val layoutRtl = ViewCompat.getLayoutDirection(this@EndAlignLayout) == ViewCompat.LAYOUT_DIRECTION_RTL
        val start = if (layoutRtl) childCount - 1 else 0
        val inc = if (layoutRtl) -1 else 1

        // Coordinates are relative to this view, so r - l is its width; this cursor starts at the
        // inner right edge and moves left.
        var childLeft = r - l - paddingRight
        val childSpace = b - t - padding
        val count: Int = childCount
        for (i in 0 until count) {
            val child = getChildAt(start + i * inc)

            val lp = child.layoutParams as LayoutParams

            if (child.visibility != View.GONE && !lp.isIgnoreSuperMeasure) {
                var childTop = paddingTop + lp.topMargin
                when (gravity) {
                    GRAVITY_CENTER -> {
                        // Example: height 100, padding 5 and 5, child 40 high with margins 5 and 5
                        // gives (90 - 50) / 2 = 20, so childTop = 5 + 20 + 5 = 30.
                        val margin = (childSpace - (child.measuredHeight + lp.topMargin + lp.bottomMargin)) / 2
                        childTop = paddingTop + margin + lp.topMargin
                    }
                    GRAVITY_BOTTOM -> {
                        val gravityHeight = b - t - paddingBottom
                        childTop = gravityHeight - child.measuredHeight - lp.bottomMargin
                    }
                    else -> {
                        // do default
                    }
                }

                val childRight = childLeft - lp.rightMargin
                val childBottom = childTop + child.measuredHeight

                child.layout(childRight - child.measuredWidth, childTop, childRight, childBottom)

                // Example: cursor at 190, child 30 wide with left margin 3 and right margin 2
                // occupies 158..188, and the next cursor is 155.
                childLeft = childRight - (child.measuredWidth + lp.leftMargin)
            }
        }
    }

    private fun layoutVertical(l: Int, t: Int, r: Int, b: Int) {
        // Starts at the inner bottom edge and moves up in index order with no RTL handling, so
        // child 0 is lowest.
        var childTop = b - t - paddingBottom
        val count: Int = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)

            val lp = child.layoutParams as LayoutParams

            if (child.visibility != View.GONE && !lp.isIgnoreSuperMeasure) {
                var childLeft = paddingLeft + lp.leftMargin
                when (gravity) {
                    GRAVITY_CENTER -> {
                        val margin = ((r - paddingRight - paddingLeft - l) - (child.measuredWidth + lp.leftMargin + lp.rightMargin)) / 2
                        childLeft = paddingLeft + margin + lp.leftMargin
                    }
                    GRAVITY_BOTTOM -> {
                        // GRAVITY_BOTTOM here aligns to the right padding edge.
                        val gravityWidth = r - l - paddingRight
                        childLeft = gravityWidth - child.measuredWidth - lp.rightMargin
                    }
                    else -> {
                        // do default
                    }
                }

                val childBottom = childTop - lp.bottomMargin
                val childRight = childLeft + child.measuredWidth

                child.layout(childLeft, childBottom - child.measuredHeight, childRight, childBottom)

                childTop = childBottom - (child.measuredHeight + lp.topMargin)
            }
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Because checkLayoutParams rejects other types, ViewGroup converts them through here, which
     * keeps the LayoutParams casts in onMeasure and onLayout valid.
     */
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(p)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        // Uses the context stored in init; a null context leaves both flags false.
        return LayoutParams(mContext, attrs)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    class LayoutParams : ViewGroup.MarginLayoutParams {
        /**
         * When true the child is neither measured nor positioned by this layout.
         */
        var isIgnoreSuperMeasure = false
            private set
        /**
         * When true the child is stretched across the cross axis after the first measure pass.
         */
        var isFillSpace = false
            private set

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams) : super(source)

        constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
            val array = context?.obtainStyledAttributes(attrs, R.styleable.EndAlignLayoutParams)
            isIgnoreSuperMeasure = array?.getBoolean(R.styleable.EndAlignLayoutParams_ignoreSuperMeasure, isIgnoreSuperMeasure)
                    ?: isIgnoreSuperMeasure
            isFillSpace = array?.getBoolean(R.styleable.EndAlignLayoutParams_fillParent, isFillSpace) ?: isFillSpace
            array?.recycle()
        }
    }

    companion object{
        private const val VERTICAL = 0
        private const val HORIZONTAL = 1
        private const val GRAVITY_CENTER = 1
        private const val GRAVITY_BOTTOM = 2
    }
}
