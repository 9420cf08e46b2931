/*
 * A Glide target that turns a downloaded bitmap into a CustomBitmapDrawable set up from a
 * BackgroundImage and installs it as a ZMLElementLayout's background. Callers obtain it through
 * getInstance, which sizes the request from the view's layout params. When the bitmap arrives, the
 * position, repeat-mode and alignment codes are translated into the drawable's scale type, tile
 * modes and alignments. When Glide clears the load, the background is removed.
 */
package com.zoho.creator.zml.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.zoho.creator.zml.android.model.BackgroundImage
import com.zoho.creator.zml.android.util.CustomBitmapDrawable

class BackgroundImageCustomTarget private constructor(
    private val context: Context,
    private val backgroundImage: BackgroundImage,
    private val view: ZMLElementLayout,
    requestedWidth: Int,
    requestedHeight: Int
) : CustomTarget<Bitmap>(requestedWidth, requestedHeight) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        onBackgroundImageBitmapDownloaded(resource)
    }

    private fun onBackgroundImageBitmapDownloaded(bitmap: Bitmap) {
        val bitmapDrawable = CustomBitmapDrawable(view, context.resources, bitmap)
        // Position codes map 50001→100, 50002→101 and 50003→102; any other position leaves
        // scaleType unassigned here.
        when (backgroundImage.position) {
            50001 -> bitmapDrawable.scaleType = 100
            50002 -> bitmapDrawable.scaleType = 101
            50003 -> {
                bitmapDrawable.apply {
                    scaleType = 102
                    isDefaultDensityMode = true
                    // Tiling is applied only under position 50003: codes 50012, 50013 and 50014
                    // repeat along x, along y or along both, and any other code sets no tile mode.
                    when (backgroundImage.repeatMode) {
                        50012 ->
                            setTileModeX(Shader.TileMode.REPEAT)
                        50013 ->
                            setTileModeY(Shader.TileMode.REPEAT)
                        50014 -> {
                            val tileMode = Shader.TileMode.REPEAT
                            setTileModeXY(tileMode, tileMode)
                        }
                    }
                }
            }
        }
        // Both alignments map their three codes onto the same values 200–202, and a code outside
        // its range leaves that alignment unassigned.
        when (backgroundImage.horizontalAlign) {
            50021 -> bitmapDrawable.horizontalAlignment = 200
            50022 -> bitmapDrawable.horizontalAlignment = 201
            50023 -> bitmapDrawable.horizontalAlignment = 202
        }
        when (backgroundImage.verticalAlign) {
            50024 -> bitmapDrawable.verticalAlignment = 200
            50025 -> bitmapDrawable.verticalAlignment = 201
            50026 -> bitmapDrawable.verticalAlignment = 202
        }
        view.setBackgroundImage(bitmapDrawable)
    }

    /**
     * The bitmap goes back to Glide once the load is cleared, so the view stops drawing it.
     */
    override fun onLoadCleared(drawable: Drawable?) = view.setBackgroundImage(null)

    companion object {
        fun getInstance(
            context: Context,
            backgroundImage: BackgroundImage,
            view: ZMLElementLayout
        ): BackgroundImageCustomTarget {
            // SIZE_ORIGINAL loads the image at its own size. The layout size is used only when
            // both dimensions are positive, so MATCH_PARENT, WRAP_CONTENT (negative constants) or
            // a zero dimension fall back to the original size.
            var width = Target.SIZE_ORIGINAL
            var height = Target.SIZE_ORIGINAL
            view.layoutParams?.let {
                if (it.width > 0 && it.height > 0) {
                    width = it.width
                    height = it.height
                }
            }
            return BackgroundImageCustomTarget(context, backgroundImage, view, width, height)
        }
    }
}
