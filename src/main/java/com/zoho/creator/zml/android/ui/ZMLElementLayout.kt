/*
 * A ViewGroup that hands measuring, layout, padding and its list of element children to a
 * VirtualLayout, and draws a background image, borders and a colour overlay itself. addView
 * records each child in the virtual layout. A real View also becomes an Android child, while a
 * nested VirtualLayout is flattened so its descendant Views are attached here directly. The border
 * colours and width feed both getBorderPadding, which widens the padding, and drawBorders. onDraw
 * paints the background image, then the normal content, then the borders, then the overlay.
 */
package com.zoho.creator.zml.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.zoho.creator.zml.android.R
import com.zoho.creator.zml.android.util.CustomBitmapDrawable
import com.zoho.creator.zml.android.util.IView

open class ZMLElementLayout constructor(context: Context, attrs: AttributeSet? = null
) : ViewGroup(context, attrs), IZMLViewGroup {

    /**
     * Owns the element children used for measuring and layout; Android's own child list only holds
     * the flattened Views.
     */
    private val virtualLayout = VirtualLayout(context)
    private var backgroundImage: CustomBitmapDrawable? = null

    var orientation: Int
        get() = virtualLayout.orientation
        set(orientation) {
            virtualLayout.orientation = orientation
        }

    override fun getDefaultLayoutParams(): VirtualLayout.VirtualLayoutParams =
        virtualLayout.defaultLayoutParams


    /**
     * A non-zero value draws one border around all sides and overrides the per-side colours; 0
     * means unset, so fully transparent black cannot be used as a border colour.
     */
    var borderColor: Int = 0

    var leftBorderColor: Int = 0

    var rightBorderColor: Int = 0

    var topBorderColor: Int = 0

    var bottomBorderColor: Int = 0

    private val borderPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG)
    }

    /**
     * Border width in pixels; it is used both as the stroke width and as extra padding.
     */
    var borderWidth: Int = 0

    /**
     * Used only for the all-sides border drawn with borderColor.
     */
    var radius = 0

    /**
     * Reused on every draw, so drawing borders allocates nothing after the first use.
     */
    private val tempRectF by lazy {
        RectF()
    }

    /**
     * A new ColorDrawable has colour 0, so nothing visible is drawn until setOverlayColor sets a
     * colour.
     */
    private val overlayDrawable by lazy {
        ColorDrawable()
    }

    override fun getInternalChildCount(): Int =
        virtualLayout.getInternalChildCount()

    override fun getInternalChildAt(idx: Int): IView {
        return virtualLayout.getInternalChildAt(idx)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The virtual layout gets bounds relative to this view, with origin 0,0 and this view's
        // width and height.
        virtualLayout.layout(changed,0, 0, right - left, bottom - top)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        virtualLayout.measure(widthMeasureSpec, heightMeasureSpec)
        // The measured size comes entirely from the virtual layout.
        setMeasuredDimension(virtualLayout.getMeasuredWidth(), virtualLayout.getMeasuredHeight())
    }

    override fun addView(child: IView) {
        virtualLayout.addView(child)
        when (child) {
            is VirtualLayout -> {
                // The parent is set before flattening, so the nested layout points at this view.
                child.parent = this
                addViewFromVirtualLayout(child)
            }
            is View -> {
                // The tag lets a child View find the element layout that holds it.
                child.setTag(R.id.elementParent, this)
                super.addView(child)
            }
        }
    }

    /**
     * Only the virtual layout's record and the parent links change; the Android child list is left
     * as it is.
     */
    override fun updateChild(newChild: IView, oldChild: IView) {
        virtualLayout.updateChild(newChild, oldChild)
        when (newChild) {
            is VirtualLayout -> {
                newChild.parent = this
            }
            is View -> {
                newChild.setTag(R.id.elementParent, this)
            }
        }
    }

    /**
     * Walks depth first, so the Views are attached in the same order the nested layouts hold them.
     */
    private fun addViewFromVirtualLayout(child: VirtualLayout) {
        val childCount = child.getInternalChildCount()
        for (i in 0 until childCount) {
            val customChild = child.getChildAt(i)
            when (customChild) {
                is VirtualLayout -> {
                    addViewFromVirtualLayout(customChild)
                }
                is View -> {
                    super.addView(customChild)
                }
            }
        }
    }

    override fun setRTLSupported(isSupported: Boolean) {
        virtualLayout.setRTLSupported(isSupported)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        return defaultLayoutParams
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return VirtualLayout.VirtualLayoutParams(p)
    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return VirtualLayout.VirtualLayoutParams(context, attrs)
    }

    /**
     * Does actual setting of LayoutParams to its associated view (Can be overridden to set a children too)
     */
    override fun setLayoutParams(params: VirtualLayout.VirtualLayoutParams) {
        // The virtual layout receives the params before the platform view does.
        virtualLayout.setLayoutParams(params)
        super.setLayoutParams(params)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The image bounds follow the new size.
        backgroundImage?.updateDrawableBounds()
    }

    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // The border padding is added only when this call runs, so a later change to the border
        // colour or width does not move the content until the padding is set again. Example:
        // setPadding(8,8,8,8) with borderWidth 2 and only leftBorderColor set gives 10,8,8,8.
        val paddingRect = getBorderPadding()
        val paddingLeft = left + paddingRect.left
        val paddingTop = top + paddingRect.top
        val paddingRight = right + paddingRect.right
        val paddingBottom = bottom + paddingRect.bottom
        // The padding is stored only in the virtual layout, which does the measuring and layout.
        virtualLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
    }

    internal fun setRootView(isRootView: Boolean) {
    }

    private fun getBorderPadding(): Rect {
        val paddingRect = Rect()
        // With borderColor set all four sides get borderWidth; otherwise only the sides whose own
        // colour is non-zero do.
        if (borderColor != 0) {
            paddingRect.set(borderWidth, borderWidth, borderWidth, borderWidth)
        } else {
            if (leftBorderColor != 0) {
                paddingRect.left = borderWidth
            }
            if (topBorderColor != 0) {
                paddingRect.top = borderWidth
            }
            if (rightBorderColor != 0) {
                paddingRect.right = borderWidth
            }
            if (bottomBorderColor != 0) {
                paddingRect.bottom = borderWidth
            }
        }
        return paddingRect
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            super.onDraw(canvas)
            return
        }

        backgroundImage?.draw(canvas)

        super.onDraw(canvas)
        drawBorders(canvas)
        drawOverlay(canvas)
    }

    private fun drawBorders(canvas: Canvas) {
        if (borderWidth > 0) {
            if (borderColor != 0 || leftBorderColor != 0 || rightBorderColor != 0 || topBorderColor != 0 || bottomBorderColor != 0) {
                borderPaint.style = Paint.Style.STROKE
                borderPaint.strokeWidth = borderWidth.toFloat()
                // A stroke straddles its path, so insetting by half the width keeps the whole line
                // inside the view; for example, a width of 4 gives an inset of 2.
                val offset = borderWidth * 0.5f

                if (borderColor != 0) {
                    borderPaint.color = borderColor
                    tempRectF.set(offset, offset, width - offset, height - offset)

                    // A square view whose radius is at least half its width draws a circle; for
                    // example, 100x100 with radius 50.
                    if (radius >= width / 2 && width == height) {
                        canvas.drawOval(tempRectF, borderPaint)
                    } else {
                        // Reducing the radius by the inset keeps the stroke's outer edge on the
                        // intended radius.
                        canvas.drawRoundRect(tempRectF, radius - offset, radius - offset, borderPaint)
                    }
                } else {
                    // Each side's line runs the full length of that edge, so lines on adjacent
                    // sides overlap at the corner.
                    if (leftBorderColor != 0) {
                        borderPaint.color = leftBorderColor
                        canvas.drawLine(offset, height.toFloat(), offset, 0f, borderPaint)
                    }
                    if (topBorderColor != 0) {
                        borderPaint.color = topBorderColor
                        canvas.drawLine(0f, offset, width.toFloat(), offset, borderPaint)
                    }
                    if (rightBorderColor != 0) {
                        borderPaint.color = rightBorderColor
                        canvas.drawLine(width - offset, height.toFloat(), width - offset, 0f, borderPaint)
                    }
                    if (bottomBorderColor != 0) {
                        borderPaint.color = bottomBorderColor
                        canvas.drawLine(0f, height - offset, width.toFloat(), height - offset, borderPaint)
                    }
                }
            }
        }
    }

    private fun drawOverlay(canvas: Canvas) {
        // The overlay covers the whole view, on top of the content and the borders.
        overlayDrawable.setBounds(0, 0, width, height)
        overlayDrawable.draw(canvas)
    }

    fun setOverlayColor(newColor: Int) {
        // An unchanged colour skips the redraw; mutate keeps the colour change on this drawable.
        if (overlayDrawable.color != newColor) {
            overlayDrawable.mutate()
            overlayDrawable.setColor(newColor)
            invalidate()
        }
    }

    /**
     * Sets the image drawable drawn as the background
     */
    fun setBackgroundImage(drawable: CustomBitmapDrawable?) {
        backgroundImage = drawable
        if (backgroundImage != null) {
            // Sets the bounds straight away so the first draw uses the current size; onSizeChanged
            // updates them later.
            backgroundImage!!.updateDrawableBounds()
        }
        invalidate()
    }
}
