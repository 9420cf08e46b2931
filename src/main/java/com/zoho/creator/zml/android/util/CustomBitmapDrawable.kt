package com.zoho.creator.zml.android.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View
import kotlin.math.roundToInt

/**
 * The CustomBitmapDrawable class
 */
class CustomBitmapDrawable(private val view: View, resources: Resources, bitmap: Bitmap)
    : BitmapDrawable(resources, bitmap) {

    /**
     * The variable to store the scale type (100 fit inside, 101 crop, 102 tile)
     */
    var scaleType = 101

    /**
     * The variable to store the vertical alignment (201 center, 202 bottom, otherwise top)
     */
    var verticalAlignment = 201

    /**
     * The variable to store the horizontal alignment (201 center, 202 right, otherwise left)
     */
    var horizontalAlignment = 201

    /**
     * The variable to store/set the is default density mode
     */
    var isDefaultDensityMode = false

    /**
     * The variable to store the drawable matrix
     */
    private var drawableMatrix: Matrix? = null

    /**
     * Update the bounds of the Drawable
     */
    fun updateDrawableBounds() {
        // The dx factor to translate the drawable
        var dx = 0f
        // The dy factor to translate the drawable
        var dy = 0f
        // The sc factor to scale the drawable
        var sc = 1f

        // The measured width of the view
        val vWidth = view.measuredWidth.toFloat()
        // The measured height of the view
        val vHeight = view.measuredHeight.toFloat()
        // A view that has not been measured yet gives zero size; empty bounds make the drawable
        // draw nothing until this is called again after layout.
        if (vHeight == 0f || vWidth == 0f) {
            setBounds(0, 0, 0, 0)
            return
        }
        // The intrinsic width of the drawable
        val nWidth = intrinsicWidth.toFloat()
        // The intrinsic height of the drawable
        val nHeight = intrinsicHeight.toFloat()
        // The matrix is created once and reset on later calls so draw never sees a stale transform
        // from a previous scale type.
        if (drawableMatrix == null) {
            drawableMatrix = Matrix()
        } else {
            drawableMatrix!!.reset()
        }

        when (scaleType) {
            // Crop: scale so that the drawable fills the view
            101 -> {
                // Setting the bounds of the drawable
                setBounds(0, 0, nWidth.toInt(), nHeight.toInt())
                // Cross-multiplied aspect comparison avoids division: true when the drawable is
                // relatively wider than the view. Crop then matches heights and lets the width
                // overflow.
                if (nWidth * vHeight > vWidth * nHeight) {
                    // Example: a 200x100 drawable in a 100x100 view gives sc 1.0, scaled width
                    // 200, centered dx -50.
                    sc = vHeight / nHeight
                    dx = when (horizontalAlignment) {
                        // Negative offset shifts the overflow equally off both sides; 202 pushes
                        // it all off the left edge so the right edges line up.
                        201 -> 0.5f * (vWidth - nWidth * sc)
                        202 -> vWidth - nWidth * sc
                        else -> 0f
                    }
                } else {
                    // Drawable relatively taller (or equal aspect): match widths and let the
                    // height overflow, aligned by verticalAlignment.
                    sc = vWidth / nWidth
                    dy = when (verticalAlignment) {
                        201 -> 0.5f * (vHeight - nHeight * sc)
                        202 -> vHeight - nHeight * sc
                        else -> 0f
                    }
                }
            }
            // Fit inside: scale so that the whole drawable fits into the view
            100 -> {
                // Setting the bounds of the drawable
                setBounds(0, 0, nWidth.toInt(), nHeight.toInt())
                // Fit inside uses the opposite axis to crop: a relatively wider drawable matches
                // widths so nothing overflows.
                if (nWidth * vHeight > vWidth * nHeight) {
                    // Example: a 200x100 drawable in a 100x100 view gives sc 0.5, scaled height
                    // 50, centered dy 25.
                    sc = vWidth / nWidth
                    dy = when (verticalAlignment) {
                        201 -> 0.5f * (vHeight - nHeight * sc)
                        202 -> vHeight - nHeight * sc
                        else -> 0f
                    }
                } else {
                    // Relatively taller drawable matches heights, leaving horizontal space
                    // distributed by horizontalAlignment.
                    sc = vHeight / nHeight
                    dx = when (horizontalAlignment) {
                        201 -> 0.5f * (vWidth - nWidth * sc)
                        202 -> vWidth - nWidth * sc
                        else -> 0f
                    }
                }
            }
            // Tile
            102 -> {
                // Is tile mode repeat in X axis
                val isTileX = tileModeX == Shader.TileMode.REPEAT
                // Is tile mode repeat in Y axis
                val isTileY = tileModeY == Shader.TileMode.REPEAT

                // 160 is the baseline Android density, so a bitmap at 320 dpi is drawn at scale 2.
                if (isDefaultDensityMode) {
                    sc = bitmap.density / 160f
                }

                // Set bounds based on the tile mode
                if (isTileX && isTileY) {
                    // Bounds are stretched to the view only on repeating axes; a non-repeating
                    // axis keeps the intrinsic size so the bitmap is not stretched there.
                    setBounds(0, 0, vWidth.toInt(), vHeight.toInt())
                } else if (isTileX) {
                    setBounds(0, 0, vWidth.toInt(), nHeight.toInt())
                } else if (isTileY) {
                    setBounds(0, 0, nWidth.toInt(), vHeight.toInt())
                } else {
                    setBounds(0, 0, nWidth.toInt(), nHeight.toInt())
                }
            }
        }

        // Setting the drawable matrix scale
        drawableMatrix!!.setScale(sc, sc)
        // Translate the drawable matrix
        drawableMatrix!!.postTranslate(dx.roundToInt().toFloat(), dy.roundToInt().toFloat())
    }

    /**
     * Draw method to draw the drawable
     * @param canvas Canvas The canvas
     */
    override fun draw(canvas: Canvas) {
        // Local copy lets the null check smart-cast the mutable property.
        @Suppress("NAME_SHADOWING") val drawableMatrix = drawableMatrix
        if (drawableMatrix != null) {
            // Restoring to the saved count undoes the concat even if super.draw leaves extra saves
            // on the canvas.
            val restoreCount = canvas.saveCount
            canvas.save()
            canvas.concat(drawableMatrix)
            super.draw(canvas)
            canvas.restoreToCount(restoreCount)
        } else {
            super.draw(canvas)
        }
    }
}
