/*
 * Holds a background image value plus integer codes for position, repeat, alignment and type.
 */
package com.zoho.creator.zml.android.model

class BackgroundImage(val bgImageValue: String) {
    var position = 50002
    var repeatMode = 50014
    var verticalAlign = 50025
    var horizontalAlign = 50022
    var bgType = 50030
}
