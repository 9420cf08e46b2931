/*
 * Callback whose single method receives a Drawable.
 */
package com.zoho.creator.zml.android.util

import android.graphics.drawable.Drawable

interface OnImageChangeListener {
    fun onImageChange(drawable: Drawable)
}
