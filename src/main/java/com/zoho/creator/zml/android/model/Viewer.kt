/*
 * Stores a viewer element's marker inputs, direct input, type and custom height.
 */
package com.zoho.creator.zml.android.model

class Viewer : PageElement(15) {

    var markerInputs: List<String>? = null

    var directInput: ARDirectInput? = null

    var viewerType: Int = 0

    var customHeight: Int = -1
}
