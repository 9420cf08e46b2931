/*
 * Lays out a list of children, which may be Android Views or nested VirtualLayouts, in one row
 * (orientation 101) or one column (orientation 100), without being a ViewGroup itself. measure
 * hands off to measureHorizontal or measureVertical. These measure each child through
 * measureChildWithMargins, total the content size in mChildrenWH and store this container's own
 * measured size. layout then uses mChildrenWH to place the first child by gravity and walks the
 * children, calling layout on each with absolute coordinates. setLayoutParams must run before
 * layout, because layout reads gravity from the lateinit mParams, and measure must run before
 * layout so the stored sizes are current.
 */
package com.zoho.creator.zml.android.ui

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.zoho.creator.zml.android.R
import com.zoho.creator.zml.android.util.IView
import com.zoho.creator.zml.android.util.SizeSpec

/**
 * The context is used only to read the current layout direction.
 */
class VirtualLayout(private val context: Context) : IZMLViewGroup {
    /**
     * Set by the containing VirtualLayout's setParent; a non-null value makes a second attach
     * throw.
     */
    var parent: IZMLViewGroup? = null
    /**
     * Read by layout for hGravity and vGravity, and by getLayoutParams and getChildLayoutParams;
     * reading it before setLayoutParams throws.
     */
    private lateinit var mParams: VirtualLayoutParams
    /**
     * When false, isRTL reports false whatever the device configuration says.
     */
    private var isRTLSupported = true
    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    private val children: MutableList<IView> = mutableListOf()
    /**
     * Content size including child margins but not this container's padding: [0] is width, [1] is
     * height; both are reset at the start of each measure pass.
     */
    private val mChildrenWH: IntArray = intArrayOf(0, 0)
    private val padding: Rect = Rect(0, 0, 0, 0)
    /**
     * Subtracted from the offered width before a weight percentage is applied, e.g. widthSize
     * 1000, this 200, no padding, weight 50 gives a 400 px box.
     */
    var usedWidthInWeightedLayout = 0
    // 101: horizontal, 100: vertical
    var orientation = 101
    /**
     * In a horizontal pass, forces every child to be re-measured to the tallest child's height.
     */
    var isMeasureWithLargestChild = false


    override fun getDefaultLayoutParams(): VirtualLayoutParams {
        return VirtualLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * setParent runs first, so a VirtualLayout that already has a parent throws before it is added
     * to the list.
     */
    override fun addView(view: IView) {
        setParent(view)
        children.add(view)
    }

    /**
     * Replaces the first entry equal to oldChild; if no entry matches, nothing changes.
     */
    override fun updateChild(newChild: IView, oldChild: IView) {
        val size = children.size
        for (index in 0 until size) {
            if (children[index] == oldChild) {
                setParent(newChild)
                children[index] = newChild
                // When both are Views, the real view hierarchy is updated too, at the same index;
                // oldChild must sit in a ViewGroup because its parent is cast without a check.
                if (newChild is View && oldChild is View) {
                    val parent = oldChild.getParent() as ViewGroup
                    val index = parent.indexOfChild(oldChild)
                    parent.removeViewAt(index)
                    parent.addView(newChild, index)
                }
                break
            }
        }
    }

    override fun setRTLSupported(isRTLSupported: Boolean) {
        this.isRTLSupported = isRTLSupported
    }

    /**
     * Nested VirtualLayouts record ownership in their parent field, Views in a tag; other IView
     * types are left untouched.
     */
    private fun setParent(child: IView) {
        when (child) {
            is VirtualLayout -> {
                if (child.parent != null) {
                    throw RuntimeException("ZMLVirtualViewGroup have parent ...")
                } else {
                    child.parent = this
                }
            }
            is View -> {
                child.setTag(R.id.elementParent, this)
            }
        }
    }

    /**
     * layoutDirection exists only from API 17, so older devices always lay out left to right; the
     * configuration is read on each access, which is why layout reads it once into rtl.
     */
    private val isRTL: Boolean
        get() {
            return if (isRTLSupported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context.getResources().getConfiguration().layoutDirection == View.LAYOUT_DIRECTION_RTL
            } else false
        }

    /**
     * l, t, r and b are absolute edges; after padding is applied, width and height hold the inner
     * right and bottom edges, not sizes.
     */
    override fun layout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl: Boolean = this.isRTL
        val left = l + resolvedLeftPadding(rtl)
        val top = t + padding.top
        val width = r - resolvedRightPadding(rtl)
        val height = b - padding.bottom
        var x: Int
        var y: Int
        var startIndex: Int
        var inc: Int
        if (orientation == 101) {
            // In RTL rows the children are visited last to first, so the first child ends up at
            // the right.
            if (rtl) {
                startIndex = children.size - 1
                inc = -1
            } else {
                startIndex = 0
                inc = 1
            }
            // hGravity 110: center, 112: right, otherwise left
            x = when (resolvedHGravity(mParams.hGravity, rtl)) {
                // Centres the whole row, e.g. left 10, inner right edge 310, content 100 gives x =
                // (310 - 10 - 100) / 2 + 10 = 110.
                110 -> (width - left - mChildrenWH[0]) / 2 + left
                112 -> width - mChildrenWH[0]
                else -> left
            }
            y = top
        } else {
            // vGravity 120: center, 122: bottom, otherwise top
            y = when (mParams.vGravity) {
                // Same centring along the vertical axis, using the summed child heights.
                120 -> (height - top - mChildrenWH[1]) / 2 + top
                122 -> height - mChildrenWH[1]
                else -> top
            }
            // Columns never reverse their child order, even in RTL.
            x = left
            startIndex = 0
            inc = 1
        }

        // x and y carry the running position; after each child they are advanced along the main
        // axis.
        for (i in 0 until children.size) {
            val child: IView = this.children[startIndex + i * inc]
            // GONE Views yield no params and are skipped without taking up space.
            val lp: VirtualLayoutParams = getChildLayoutParams(child, true) ?: continue

            // Start and end margins swap in RTL, so the leading margin is always on the side the
            // row flows from.
            val childLeftMargin: Int = if (rtl) lp.rightMargin else lp.leftMargin
            val childRightMargin: Int = if (rtl) lp.leftMargin else lp.rightMargin
            var childWidth: Int
            var childHeight: Int

            when (child) {
                is VirtualLayout -> {
                    childWidth = child.measuredWidth
                    childHeight = child.measuredHeight
                }
                is View -> {
                    if (child.getVisibility() == View.GONE) continue
                    childWidth = child.getMeasuredWidth()
                    childHeight = child.getMeasuredHeight()
                }
                else -> {
                    continue
                }
            }

            // The flag is cleared here, so scaling happens only on the first layout after it is
            // set; the new size is written into lp, so later measure passes use it.
            if (lp.scaleIfWidthHeightExceeds) {
                lp.scaleIfWidthHeightExceeds = false
                // The widthSpec and heightSpec contains the available width
                // and height.
                val widthSpec: Int = this.getMeasuredWidth() - padding.right - padding.left - childLeftMargin - childRightMargin
                val heightSpec: Int = this.getMeasuredHeight() - padding.top - padding.bottom - lp.topMargin - lp.bottomMargin
                var isDimensionModified = false

                // Example: available 200 x 300, child 400 x 200 gives height 200 * 0.5 = 100 and
                // width 200, which then passes the height check unchanged.
                if (childWidth > 0 && childWidth > widthSpec) {
                    // Reduce the width to match the available width, keeping the aspect ratio.
                    childHeight = (childHeight.toFloat() * (widthSpec.toFloat() / childWidth.toFloat())).toInt()
                    childWidth = widthSpec
                    isDimensionModified = true
                }

                // Runs after the width step, so it tests the height that step may already have
                // reduced.
                if (childHeight > 0 && childHeight > heightSpec) {
                    // Reduce the height to match the available height, keeping the aspect ratio.
                    childWidth = (childWidth.toFloat() * (heightSpec.toFloat() / childHeight.toFloat())).toInt()
                    childHeight = heightSpec
                    isDimensionModified = true
                }
                if (isDimensionModified) {
                    lp.height = childHeight
                    lp.width = childWidth
                }
            }
            val cx: Int
            val cy: Int
            if (orientation == 101) {
                cx = x + childLeftMargin
                // In a row, vertical gravity is applied to each child. For centring, (top +
                // height) / 2 is the inner midpoint, e.g. top 0, bottom 100, child 40 and no
                // margins give cy = 50 - 20 = 30.
                cy = when (mParams.vGravity) {
                    122 -> height - childHeight - lp.bottomMargin
                    120 -> (top + height) / 2 + lp.topMargin - (lp.topMargin + childHeight + lp.bottomMargin) / 2
                    else -> top + lp.topMargin
                }
            } else {
                cy = y + lp.topMargin
                // In a column, horizontal gravity is applied to each child, mirroring the row's
                // vertical case.
                cx = when (resolvedHGravity(mParams.hGravity, rtl)) {
                    112 -> width - childWidth - childRightMargin
                    110 -> (left + width) / 2 + childLeftMargin - (childLeftMargin + childWidth + childRightMargin) / 2
                    else -> left + childLeftMargin
                }
            }

            // Children are never placed before the inner start edge; overflow past the far edge is
            // clipped just below.
            x = Math.max(cx, left)
            y = Math.max(cy, top)
            // These are right and bottom coordinates, cut at the inner edge, so a child that is
            // too large gets less than its measured size.
            val childW: Int = Math.min(x + childWidth, width)
            val childH: Int = Math.min(y + childHeight, height)

            when (child) {
                is VirtualLayout -> {
                    child.layout(changed, x, y, childW, childH)
                }
                is View -> {
                    child.layout(x, y, childW, childH)
                }
            }

            // The leading margin was already added to cx or cy, so only the child size and its
            // trailing margin are added here.
            if (orientation == 100) {
                y = y + (childHeight + lp.bottomMargin)
            } else {
                x = x + (childWidth + childRightMargin)
            }
        }
    }

    /**
     * Any orientation other than 100 or 101 measures nothing and keeps the previous sizes.
     */
    override fun measure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (orientation == 100) {
            measureVertical(widthMeasureSpec, heightMeasureSpec)
        } else if (orientation == 101) {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * A first pass measures each child against the width left by earlier siblings; an optional
     * second pass re-measures children to a common height.
     */
    private fun measureHorizontal(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize: Int = View.MeasureSpec.getSize(widthMeasureSpec)

        val heightMode: Int = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize: Int = View.MeasureSpec.getSize(heightMeasureSpec)

        mChildrenWH[1] = 0
        mChildrenWH[0] = 0

        var chidlWidthSpec: Int
        var childHeightSpec: Int
        var childMaxHeight: Int = 0
        // Starts at the horizontal padding and grows by each child's width plus margins, so each
        // later child is offered only the remaining width.
        var totalChildWidth: Int = padding.left + padding.right
        var matchParentHeightChild: Int = 0
        val childViewcount = children.size

        for (i in 0 until childViewcount) {

            val child: IView = this.getInternalChildAt(i)
            val lp: VirtualLayoutParams = getChildLayoutParams(child, true) ?: continue

            var wMarginReset: Boolean = false

            // -3 is a special size that is resolved on every measure pass
            if (lp.height == -3) {
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            }

            // A lone child fills the width, otherwise it wraps; the value is set back to -3 after
            // measuring, so it is resolved again on each pass, for example after the child count
            // changes.
            if (lp.width == -3) {
                if (children.size == 1) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                wMarginReset = true
            }

            if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                matchParentHeightChild++
            }
            childHeightSpec = ViewGroup.getChildMeasureSpec(heightMeasureSpec, padding.top + padding.bottom + lp.topMargin + lp.bottomMargin, lp.height)

            // Negative weights are clamped to 0, which turns off weighted sizing.
            lp.weight = Math.max(lp.weight, 0f)

            // A weight applies only when the width is 0. Under EXACTLY it is a percentage of the
            // full width minus used width and padding, and it ignores siblings. Example: 1000 px,
            // padding 20 + 20, weight 25 and margins 10 + 10 give 960 * 0.25 - 20 = 220.
            if (lp.weight > 0f && lp.width == 0) {
                if (widthMode == View.MeasureSpec.EXACTLY) {
                    val leftWidth = widthSize - usedWidthInWeightedLayout
                    chidlWidthSpec = View.MeasureSpec.makeMeasureSpec(Math.max((leftWidth - padding.left - padding.right) * lp.weight / 100f, 0f).toInt() - lp.leftMargin - lp.rightMargin, View.MeasureSpec.EXACTLY)
                } else {
                    chidlWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, totalChildWidth + lp.leftMargin + lp.rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            } else {
                chidlWidthSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, totalChildWidth + lp.leftMargin + lp.rightMargin, lp.width)
            }

            val childViewSpec: SizeSpec = SizeSpec(0, 0)

            measureChildWithMargins(child, lp, chidlWidthSpec, childHeightSpec, childViewSpec)

            totalChildWidth = totalChildWidth + childViewSpec.width
            mChildrenWH[0] += childViewSpec.width
            // The tallest box, margins included, becomes the target height for the second pass.
            mChildrenWH[1] = Math.max(mChildrenWH[1], childViewSpec.height)
            childMaxHeight = mChildrenWH[1]

            if (wMarginReset) {
                lp.width = -3
            }
        }

        // The second pass covers every child when isMeasureWithLargestChild is set; otherwise it
        // covers only children whose height resolved to MATCH_PARENT.
        if (isMeasureWithLargestChild || matchParentHeightChild > 0) {
            val isTargetMatchParent: Boolean = matchParentHeightChild > 0 && !isMeasureWithLargestChild

            for (i in 0 until children.size) {
                val child: IView = this.getInternalChildAt(i)
                val lp: VirtualLayoutParams? = getChildLayoutParams(child, true)

                // A null lp means a GONE View; it is skipped here only in match-parent mode, and
                // otherwise the visibility check below skips it.
                if (isTargetMatchParent && (lp == null || (lp.height != -3 && lp.height != ViewGroup.LayoutParams.MATCH_PARENT))) {
                    continue
                }
                val verticalMargin = if (lp != null) lp.topMargin + lp.bottomMargin else 0

                when (child) {
                    is VirtualLayout -> {
                        val childViewWidth = child.measuredWidth
                        if (child.measuredHeight != childMaxHeight) {
                            // The child keeps its measured width and gets the tallest height minus
                            // its own vertical margins, both as EXACTLY.
                            child.measure(View.MeasureSpec.makeMeasureSpec(childViewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(childMaxHeight - verticalMargin, View.MeasureSpec.EXACTLY))
                        }
                    }
                    is View -> {
                        if (child.getVisibility() != View.GONE) {
                            val childViewWidth = child.getMeasuredWidth()

                            if (child.getMeasuredHeight() != childMaxHeight) {
                                val exactSpecWidth = View.MeasureSpec.makeMeasureSpec(childViewWidth, View.MeasureSpec.EXACTLY)
                                val exactSpecHeight = View.MeasureSpec.makeMeasureSpec(childMaxHeight - verticalMargin, View.MeasureSpec.EXACTLY)
                                child.measure(exactSpecWidth, exactSpecHeight)
                            }
                        }
                    }
                }
            }
        }
        // Every mode other than EXACTLY, including AT_MOST, reports content plus padding without
        // clamping to the offered size.
        measuredWidth = if (widthMode != View.MeasureSpec.EXACTLY) mChildrenWH[0] + padding.left + padding.right else widthSize
        measuredHeight = if (heightMode != View.MeasureSpec.EXACTLY) mChildrenWH[1] + padding.top + padding.bottom else heightSize
    }

    /**
     * Children are stacked top to bottom, and each child's height spec subtracts the heights
     * already used. Leftover height can then be shared among children whose height is -3.
     */
    private fun measureVertical(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode: Int = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize: Int = View.MeasureSpec.getSize(widthMeasureSpec)
        var childWidth: Int
        val heightMode: Int = View.MeasureSpec.getMode(heightMeasureSpec)
        val heightSize: Int = View.MeasureSpec.getSize(heightMeasureSpec)
        var matchParentHeightChild: Int = 0

        val widthPadding: Int = padding.left + padding.right
        val heightPadding: Int = padding.top + padding.bottom

        mChildrenWH[0] = 0
        mChildrenWH[1] = 0

        var hMarginReset: Boolean
        val childViewSpec: SizeSpec = SizeSpec(0, 0)

        for (i in 0 until children.size) {
            val child: IView = this.getInternalChildAt(i)
            val lp: VirtualLayoutParams = getChildLayoutParams(child, true) ?: continue
            lp.weight = Math.max(lp.weight, 0f)

            hMarginReset = false

            // -3 is a special size that is resolved on every measure pass
            if (lp.width == -3) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            }

            // A -3 height is resolved only under an EXACTLY height: a lone child fills it, while
            // several children first wrap and are counted for the leftover share. The -3 is
            // restored below, so the sharing loop can find them.
            if (heightMode == View.MeasureSpec.EXACTLY && lp.height == -3) {
                if (children.size == 1) {
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    matchParentHeightChild++
                }
                hMarginReset = true
            }

            if (lp.weight > 0f && lp.width == 0) {
                // Same percentage rule as the horizontal pass, applied to the width left after
                // used width and padding.
                childWidth = widthSize - usedWidthInWeightedLayout - widthPadding
                if (widthMode == View.MeasureSpec.EXACTLY) {
                    childWidth = Math.max(childWidth * lp.weight / 100f, 0f).toInt() - lp.leftMargin - lp.rightMargin
                    childWidth = View.MeasureSpec.makeMeasureSpec(childWidth, View.MeasureSpec.EXACTLY)
                } else {
                    childWidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + widthPadding + lp.rightMargin, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            } else {
                childWidth = ViewGroup.getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + widthPadding + lp.rightMargin, lp.width)
            }

            measureChildWithMargins(
                child,
                lp,
                childWidth,
                ViewGroup.getChildMeasureSpec(heightMeasureSpec, mChildrenWH[1] + lp.topMargin + lp.bottomMargin + heightPadding, lp.height),
                childViewSpec
            )
            mChildrenWH[0] = Math.max(mChildrenWH[0], childViewSpec.width)
            mChildrenWH[1] += childViewSpec.height

            if (hMarginReset) {
                lp.height = -3
            }
        }

        if (matchParentHeightChild > 0) {
            // Share the remaining height among the children that fill the available space
            val remainingY = (heightSize - heightPadding - mChildrenWH[1]) / matchParentHeightChild
            if (remainingY > 0) {
                for (i in 0 until children.size) {
                    val child: IView = this.getInternalChildAt(i)
                    val lp: VirtualLayoutParams? = getChildLayoutParams(child, true)
                    if (lp != null) {
                        if (heightMode == View.MeasureSpec.EXACTLY && lp.height == -3) {
                            // Loads the child's current size, without margins, before
                            // childViewSpec is overwritten by the re-measure.
                            getMeasuredSize(child, childViewSpec)
                            // The child's own vertical margins are taken out of its share, so only
                            // the rest is added to its height and to the total.
                            val extraHeight = remainingY - lp.topMargin - lp.bottomMargin
                            measureChildWithMargins(
                                child,
                                lp,
                                if (lp.weight > 0f && lp.width == 0) View.MeasureSpec.makeMeasureSpec(childViewSpec.width, View.MeasureSpec.EXACTLY) else ViewGroup.getChildMeasureSpec(widthMeasureSpec, lp.leftMargin + widthPadding + lp.rightMargin, lp.width),
                                View.MeasureSpec.makeMeasureSpec(childViewSpec.height + extraHeight, View.MeasureSpec.EXACTLY),
                                childViewSpec
                            )
                            mChildrenWH[0] = Math.max(mChildrenWH[0], childViewSpec.width)
                            mChildrenWH[1] = mChildrenWH[1] + extraHeight
                        }
                    }
                }
            }
        }

        measuredWidth = if (widthMode != View.MeasureSpec.EXACTLY) mChildrenWH[0] + widthPadding else widthSize
        measuredHeight =
            if (heightMode != View.MeasureSpec.EXACTLY) mChildrenWH[1] + heightPadding else heightSize
    }

    /**
     * Writes the child's measured size plus its margins into spec; IView types that are neither
     * Views nor VirtualLayouts count as 0 x 0.
     */
    private fun measureChildWithMargins(
        child: IView, lp: VirtualLayoutParams,
        widthMeasureSpec: Int,
        heightMeasureSpec: Int, spec: SizeSpec
    ) {
        when (child) {
            is VirtualLayout -> {
                child.measure(
                    widthMeasureSpec,
                    heightMeasureSpec
                )
                spec.width = child.measuredWidth + lp.leftMargin + lp.rightMargin
                spec.height = child.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            is View -> {
                child.measure(
                    widthMeasureSpec,
                    heightMeasureSpec
                )
                spec.width = child.measuredWidth + lp.leftMargin + lp.rightMargin
                spec.height = child.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            else -> {
                spec.width = 0
                spec.height = 0
            }
        }
    }

    override fun getInternalChildCount(): Int {
        return children.size
    }

    /**
     * Not bounds-checked, unlike getChildAt, which returns null for an out-of-range position.
     */
    override fun getInternalChildAt(position: Int): IView {
        return children[position]
    }

    fun getChildAt(position: Int) : IView? {
        return if (position >=0 && position < children.size) children[position] else null
    }

    override fun getMeasuredWidth(): Int {
        return measuredWidth
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding.set(left, top, right, bottom)
    }

    override fun getMeasuredHeight(): Int {
        return measuredHeight
    }

    fun setId(id: String) {
    }

    override fun setLayoutParams(params: VirtualLayoutParams) {
        mParams = params
    }

    fun getLayoutParams(): VirtualLayoutParams {
        return mParams
    }

    private fun resolvedLeftPadding(isRTL: Boolean): Int {
        return if (isRTL) padding.right else padding.left
    }

    private fun resolvedRightPadding(isRTL: Boolean): Int {
        return if (isRTL) padding.left else padding.right
    }

    // Swaps left (111) and right (112) gravity for right-to-left layouts
    private fun resolvedHGravity(hGravity: Int, isRTL: Boolean): Int {
        if (!isRTL) {
            return hGravity
        }

        return when(hGravity) {
            111 -> 112
            112 -> 111
            else -> hGravity
        }
    }

    /**
     * Margins come from MarginLayoutParams. weight is a percentage used only when width is 0, and
     * gravities default to centre (110 and 120).
     */
    class VirtualLayoutParams: ViewGroup.MarginLayoutParams {
        var weight = 0f
        var hGravity: Int = 110
        var vGravity: Int = 120
        /**
         * When set, layout scales the child down to fit the available space once, keeping its
         * aspect ratio.
         */
        var scaleIfWidthHeightExceeds: Boolean = false

        constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {

        }

        constructor(w: Int, h: Int) : super(w, h) {

        }

        constructor(source: ViewGroup.LayoutParams?) : super(source) {

        }
    }

    companion object {
        /**
         * Reports the bare measured size without margins, unlike measureChildWithMargins.
         */
        internal fun getMeasuredSize(view: IView, childSpec: SizeSpec) {
            when (view) {
                is VirtualLayout -> {
                    childSpec.width = view.measuredWidth
                    childSpec.height = view.measuredHeight
                }
                is View -> {
                    childSpec.width = view.measuredWidth
                    childSpec.height = view.measuredHeight
                }
                else -> {
                    childSpec.width = 0
                    childSpec.height = 0
                }
            }

        }

        /**
         * VirtualLayouts always return their params, whatever their visibility. A View returns
         * null only when it is GONE and checkVisibility is true, and it must carry
         * VirtualLayoutParams, since any other params make the cast throw.
         */
        internal fun getChildLayoutParams(child: IView, checkVisibility: Boolean) : VirtualLayoutParams? {
            return when {
                child is VirtualLayout -> {
                    child.getLayoutParams()
                }
                child is View && (!checkVisibility || child.getVisibility() != View.GONE) -> {
                    child.getLayoutParams() as VirtualLayoutParams
                }
                else -> null
            }
        }
    }
}
