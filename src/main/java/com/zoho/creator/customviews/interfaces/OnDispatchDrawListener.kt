/*
 * Lets outside code paint on a ViewGroup's canvas, receiving the view itself and the canvas it
 * draws on.
 */
package com.zoho.creator.customviews.interfaces

import android.graphics.Canvas
import android.view.ViewGroup

interface OnDispatchDrawListener {
    /** Called after the view has drawn its children, to draw over them. */
    fun onDispatchDraw(view: ViewGroup, canvas: Canvas)
}
