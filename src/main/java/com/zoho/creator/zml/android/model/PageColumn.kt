/*
 * A container element of caller-given type with per-side border colors, a border width defaulting
 * to 1, an overlay color and an optional background image.
 */
package com.zoho.creator.zml.android.model

class PageColumn(type: Int) : PageElementContainer(type) {
   
    var borderColor: Int = 0
    var bottomBorderColor: Int = 0
    var leftBorderColor: Int = 0
    var rightBorderColor: Int = 0
    var topBorderColor: Int = 0

    var borderWidth: Float = 1f

    var overlayColor : Int = 0
    var backgroundImage: BackgroundImage? = null

    fun setBgImageValue(bgImageValue: String){
    }
}
