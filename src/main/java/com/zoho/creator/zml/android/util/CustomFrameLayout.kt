/*
 * A FrameLayout that clips its children to rounded corners or a circle and strokes a border over
 * them. Setting cornerRadius calls initCorners, which on Lollipop and later installs an outline
 * provider with clipToOutline, and on earlier versions builds an inverse-filled path mask from the
 * current width and height. draw then either erases pixels outside that mask in an offscreen layer
 * (API 20 and below) or draws the children and strokes the border. Replacing the background
 * reports the previous drawable to onImageChangeListener.
 */
package com.zoho.creator.zml.android.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * The CustomFrameLayout class
 */
class CustomFrameLayout(context: Context) : FrameLayout(context), IView {

    /**
     * The paint for clearing the area outside the corners
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * The variable to store the corners mask
     */
    private var cornersMask = Path()

    /**
     * The Border paint
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The corner radius
     */
    var cornerRadius = 0
        set(value) {
            // Any radius change rebuilds the clip at once, so the outline or mask always follows
            // the latest value.
            field = value
            initCorners()
        }

    /**
     * The OnImageChangeListener interface
     */
    var onImageChangeListener: OnImageChangeListener? = null

    /**
     * The width of the border
     */
    private var borderWidth: Int = 0

    /**
     * The color of the border
     */
    private var borderColor: Int = 0

    /**
     * Draw method to draw the canvas
     * @param canvas Canvas The canvas
     */
    override fun draw(canvas: Canvas) {
        // The mask path runs only for a positive radius, a non-empty size and API 20 or lower; on
        // this path no border is stroked.
        if (cornerRadius > 0 && width > 0 && height > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            // The offscreen layer makes the CLEAR below erase only this view's pixels, not
            // whatever lies beneath it.
            val saveCount = canvas.saveLayer(0.0f, 0.0f, width.toFloat(), height.toFloat(), null,
                    Canvas.ALL_SAVE_FLAG)
            super.draw(canvas)
            paint.xfermode = pdMode
            canvas.drawPath(cornersMask, paint)
            canvas.restoreToCount(saveCount)
            // Resetting the xfermode keeps the shared paint from clearing on any later use.
            paint.xfermode = null
        } else {
            super.draw(canvas)
            // A stroke is centred on its path, so each shape is inset by half the border width;
            // with borderWidth 4 the rectangle runs from (2,2) to (width-2,height-2).
            borderPaint.color = borderColor
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = borderWidth.toFloat()

            val width = width
            val height = height

            if (cornerRadius > 0) {
                // A circle is drawn only for a square view whose radius is exactly half its width:
                // 100x100 with radius 50 gives an oval, radius 49 gives a rounded rectangle.
                if (cornerRadius != width / 2 || width != height) {
                    @Suppress("NAME_SHADOWING") val canvas = canvas
                    // The corner radius is reduced by half the stroke so the border curve sits on
                    // the same arc as the clipped content.
                    canvas.drawRoundRect((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                            (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(),
                            (cornerRadius - borderWidth / 2).toFloat(),
                            (cornerRadius - borderWidth / 2).toFloat(), borderPaint)
                } else {
                    @Suppress("NAME_SHADOWING") val canvas = canvas
                    canvas.drawOval((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                            (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(), borderPaint)
                }
            } else {
                @Suppress("NAME_SHADOWING") val canvas = canvas
                canvas.drawRect((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                        (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(), borderPaint)
            }

        }
    }

    /**
     * Initialize the corners
     */
    private fun initCorners() {
        if (cornerRadius > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Uses this layout's width and height, which match the view passed in
                            // since the provider belongs to this layout.
                            if (cornerRadius == width / 2 && width == height) {
                                outline.setOval(0, 0, view.width, view.height)
                            } else if (cornerRadius > 0) {
                                outline.setRoundRect(0, 0, view.width, view.height, (cornerRadius + 4).toFloat())
                            } else {
                                outline.setRect(0, 0, view.width, view.height)
                            }
                        }
                    }
                }
            } else {
                // The mask takes the width and height at the moment the radius is set.
                cornersMask = Path()
                val cornerRect = RectF(0.0f, 0.0f, width.toFloat(), height.toFloat())
                cornersMask.addRoundRect(cornerRect, cornerRadius.toFloat(), cornerRadius.toFloat(), Path.Direction.CW)
                // Inverse winding fills everything outside the rounded rectangle, which is the
                // area the CLEAR paint erases.
                cornersMask.fillType = Path.FillType.INVERSE_WINDING
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With no radius, the outline goes back to the plain view bounds.
                    outlineProvider = ViewOutlineProvider.BOUNDS
                }
            }
        }
    }

    /**
     * Set the drawable background
     * @param drawable Drawable The drawable
     */
    override fun setBackgroundDrawable(drawable: Drawable?) {
        // The old drawable is read before the super call replaces it, so the listener receives the
        // previous background.
        val oldDrawable = background
        super.setBackgroundDrawable(drawable)
        if (onImageChangeListener != null) {
            onImageChangeListener!!.onImageChange(oldDrawable)
        }
    }

    companion object {
        /**
         * The PorterDuffXfermode to clear the area outside the rounded corners
         */
        private val pdMode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }
}
