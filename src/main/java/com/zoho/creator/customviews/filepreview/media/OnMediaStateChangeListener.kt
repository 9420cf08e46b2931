/*
 * Callback through which a media player reports each change of its playback state.
 */
package com.zoho.creator.customviews.filepreview.media

interface OnMediaStateChangeListener {
    /** currentState is one of the ZCMediaController STATE_ values. */
    fun onStateChange(currentState: Int)
}
