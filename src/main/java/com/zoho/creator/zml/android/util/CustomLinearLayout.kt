package com.zoho.creator.zml.android.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout

/**
 * The CustomLinearLayout class
 */
class CustomLinearLayout(context: Context) : LinearLayout(context), IView {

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
            field = value
            initCorners()
        }

    /**
     * The OnConfigChangeListener interface
     */
    var onConfigChangeListener: OnConfigChangeListener? = null

    /**
     * The OnImageChangeListener interface
     */
    var onImageChangeListener: OnImageChangeListener? = null

    /**
     * The width of the border
     */
    private var borderWidth: Int = 0

    /**
     * The color of the whole border
     */
    private var borderColor: Int = 0

    /**
     * The color of the left border
     */
    private var borderLeftColor: Int = 0

    /**
     * The color of the top border
     */
    private var borderTopColor: Int = 0

    /**
     * The color of the right border
     */
    private var borderRightColor: Int = 0

    /**
     * The color of the bottom border
     */
    private var borderBottomColor: Int = 0

    /**
     * Draw method to draw the canvas
     * @param canvas Canvas The canvas
     */
    public override fun onDraw(canvas: Canvas) {
        // Same pre-API-21 layer masking as the frame layout; borders are skipped on this path.
        if (cornerRadius > 0 && width > 0 && height > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            val saveCount = canvas.saveLayer(0.0f, 0.0f, width.toFloat(), height.toFloat(), null,
                    Canvas.ALL_SAVE_FLAG)
            super.onDraw(canvas)
            paint.xfermode = pdMode
            canvas.drawPath(cornersMask, paint)
            canvas.restoreToCount(saveCount)
            paint.xfermode = null
        } else {
            super.onDraw(canvas)
            borderPaint.color = borderColor
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = borderWidth.toFloat()

            val width = width
            val height = height

            if (cornerRadius > 0) {
                // A square view with radius equal to half its side gets a circular border to match
                // the oval outline.
                if (cornerRadius == width / 2 && width == height) {
                    canvas.drawOval((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                            (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(), borderPaint)
                } else {
                    canvas.drawRoundRect((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                            (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(),
                            (cornerRadius - borderWidth / 2).toFloat(),
                            (cornerRadius - borderWidth / 2).toFloat(), borderPaint)
                }
            } else if (borderColor != 0) {
                canvas.drawRect((borderWidth / 2).toFloat(), (borderWidth / 2).toFloat(),
                        (width - borderWidth / 2).toFloat(), (height - borderWidth / 2).toFloat(), borderPaint)
            } else {
                // Draw each side separately with its own color
                if (borderLeftColor != 0) {
                    borderPaint.color = borderLeftColor
                    // Lines run the full edge length, so adjacent side strokes overlap at the
                    // corners.
                    canvas.drawLine((borderWidth / 2).toFloat(), height.toFloat(),
                            (borderWidth / 2).toFloat(), 0.0f, borderPaint)
                }
                if (borderTopColor != 0) {
                    borderPaint.color = borderTopColor
                    canvas.drawLine(0.0f, (borderWidth / 2).toFloat(),
                            width.toFloat(), (borderWidth / 2).toFloat(), borderPaint)
                }
                if (borderRightColor != 0) {
                    borderPaint.color = borderRightColor
                    canvas.drawLine((width - borderWidth / 2).toFloat(), height.toFloat(),
                            (width - borderWidth / 2).toFloat(), 0.0f, borderPaint)
                }
                if (borderBottomColor != 0) {
                    borderPaint.color = borderBottomColor
                    canvas.drawLine(0.0f, (height - borderWidth / 2).toFloat(),
                            width.toFloat(), (height - borderWidth / 2).toFloat(), borderPaint)
                }
            }
        }
    }

    /**
     * Set the width of the border
     * @param borderWidth Int The border width
     */
    fun setBorderWidth(borderWidth: Int) {
        this.borderWidth = borderWidth
    }

    /**
     * Set the color of the whole border
     * @param borderColor Int The border color
     */
    fun setBorderColor(borderColor: Int) {
        this.borderColor = borderColor
        // Layouts skip onDraw by default; without this the border would never be drawn.
        setWillNotDraw(false)
    }

    /**
     * Set the color of the left border
     * @param borderLeftColor Int The border color
     */
    fun setBorderLeftColor(borderLeftColor: Int) {
        this.borderLeftColor = borderLeftColor
        setWillNotDraw(false)
    }

    /**
     * Set the color of the top border
     * @param borderTopColor Int The border color
     */
    fun setBorderTopColor(borderTopColor: Int) {
        this.borderTopColor = borderTopColor
        setWillNotDraw(false)
    }

    /**
     * Set the color of the right border
     * @param borderRightColor Int The border color
     */
    fun setBorderRightColor(borderRightColor: Int) {
        this.borderRightColor = borderRightColor
        setWillNotDraw(false)
    }

    /**
     * Set the color of the bottom border
     * @param borderBottomColor Int The border color
     */
    fun setBorderBottomColor(borderBottomColor: Int) {
        this.borderBottomColor = borderBottomColor
        setWillNotDraw(false)
    }

    /**
     * Initialize the corners
     */
    private fun initCorners() {
        // Pre-API-21 clipping here relies on cornersMask, which this class never rebuilds, so it
        // stays an empty path.
        if (cornerRadius > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (cornerRadius == width / 2 && width == height) {
                                outline.setOval(0, 0, view.width, view.height)
                            } else if (cornerRadius > 0) {
                                // The clip radius is 4 px larger than cornerRadius.
                                outline.setRoundRect(0, 0, view.width, view.height, (cornerRadius + 4).toFloat())
                            } else {
                                outline.setRect(0, 0, view.width, view.height)
                            }
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            outlineProvider = ViewOutlineProvider.BOUNDS
        }
    }

    /**
     * Notify the config change listener after the configuration has changed
     * @param newConfig Configuration The new configuration
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (onConfigChangeListener != null) {
            // Posted so the listener runs after the current pass, once the new configuration has
            // been applied to the hierarchy; the listener is re-read then and is asserted non-null
            // at that time.
            post {
                onConfigChangeListener!!.onConfigChanged(this, newConfig)
            }
        }
    }

    /**
     * Set the drawable background
     * @param drawable Drawable The drawable
     */
    override fun setBackgroundDrawable(drawable: Drawable?) {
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
