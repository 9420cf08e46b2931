/*
 * Defines the controller contract. A player reports its total duration and state changes using the
 * STATE_ constants, listeners subscribe to those changes, and ClientCallback is how the controller
 * drives the player.
 */
package com.zoho.creator.customviews.filepreview.media

interface ZCMediaController {
    // Media player states passed to setMediaPlayerState
    companion object
    {
        const val STATE_IDLE = 1
        const val STATE_PLAYING = 2
        const val STATE_PAUSED = 4
        const val STATE_COMPLETED = 5
    }
    interface ClientCallback
    {
        fun seekTo(progress:Long)
        fun playOrPause()
        fun stopPlayback()
    }
    fun setTotalTime(totalTime:Long)
    fun setMediaPlayerState(mediaPlayerState:Int)
    fun registerStateChangeListener(onStateChangeListener: OnMediaStateChangeListener)

}
