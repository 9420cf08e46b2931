/*
 * A Glide target that puts the loaded, cleared or failed-load drawable onto a view. It uses the
 * image slot of an ImageView and the background of any other view.
 */
package com.zoho.creator.ui.base

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class BackgroundImageTarget(private val view: View, width: Int, height: Int) :
    CustomTarget<Drawable>(width, height) {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
        setDrawable(resource)
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        setDrawable(placeholder)
    }

    override fun onLoadFailed(drawable: Drawable?) {
        super.onLoadFailed(drawable)
        setDrawable(drawable)
    }

    /**
     * The placeholder or error drawable may be null, which clears the image or background.
     */
    private fun setDrawable(drawable: Drawable?) {
        if (view is ImageView) {
            view.setImageDrawable(drawable)
        } else {
            view.background = drawable
        }
    }
}
