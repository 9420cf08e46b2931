/*
 * Holds a marker's position in the Point passed in, so setting x or y moves the caller's Point
 * too, plus a separate temporary Point.
 */
package com.zoho.creator.ui.form

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point

class ColorBall(context: Context, resId: Int, private val point: Point, val iD: Int) {
    private val tmpPoint: Point = Point()

    init {
        BitmapFactory.decodeResource(context.getResources(), resId)
    }

    fun getWidthOfBall(): Int {
        // A scale of 1.33 gives 26.6, which toInt truncates to 26.
        return (ImageAnnotateActivity.scale * 20).toInt()
    }

    var x: Int
        get() = point.x
        set(x) {
            point.x = x
        }

    var y: Int
        get() = point.y
        set(y) {
            point.y = y
        }

    var tempX: Int
        get() = tmpPoint.x
        set(tempX) {
            tmpPoint.x = tempX
        }

    var tempY: Int
        get() = tmpPoint.y
        set(tempY) {
            tmpPoint.y = tempY
        }
}
