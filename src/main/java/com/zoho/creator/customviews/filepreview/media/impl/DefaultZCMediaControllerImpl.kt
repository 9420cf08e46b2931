/*
 * Connects a UIControllerView's play/pause view and its optional stop view to a client callback,
 * and passes player state changes on to registered listeners. Instances are made only through
 * Builder, and build() needs setUIControllerView to have been called first. Seeks go straight to
 * the callback, and the total time goes to a CustomSeekBarListener that is given this controller.
 */
package com.zoho.creator.customviews.filepreview.media.impl

import com.zoho.creator.customviews.filepreview.media.CustomSeekBarListener
import com.zoho.creator.customviews.filepreview.media.OnMediaStateChangeListener
import com.zoho.creator.customviews.filepreview.media.UIControllerView
import com.zoho.creator.customviews.filepreview.media.ZCMediaController

class DefaultZCMediaControllerImpl private constructor(builder: DefaultZCMediaControllerImpl.Builder) : ZCMediaController {

    private val clientCallback = builder.clientCallback
    private val onStateChangeListenerList = ArrayList<OnMediaStateChangeListener>()
    /**
     * The !! throws during construction if the Builder was never given a UIControllerView.
     */
    val uiControllerView = builder.uiControllerView!!
    /**
     * This is declared before init, so it already exists by the time the listeners are attached.
     */
    private val customSeekBarListener = CustomSeekBarListener(this)

    init {
        setListeners()
    }

    private fun setListeners() {
        uiControllerView.playOrPauseView.setOnClickListener {
            clientCallback.playOrPause()
        }

        // The stop view is optional. When it is absent, no stop handler is registered and playback
        // can only be toggled.
        if (uiControllerView.stopView != null) {
            uiControllerView.stopView!!.setOnClickListener {
                clientCallback.stopPlayback()
            }
        }
    }

    override fun registerStateChangeListener(onStateChangeListener: OnMediaStateChangeListener) {
        onStateChangeListenerList.add(onStateChangeListener)
    }

    fun setCurrentRunningTime(currentRunningTime: Long) {
        clientCallback.seekTo(currentRunningTime)
    }

    /**
     * Listeners are called in the order they were registered. The list does not check for
     * duplicates, so a listener registered twice gets every state twice.
     */
    fun notifyStateChangeToListeners(state: Int) {
        for (listener in onStateChangeListenerList) {
            listener.onStateChange(state)
        }
    }

    override fun setMediaPlayerState(state: Int) {
        notifyStateChangeToListeners(state)
    }

    override fun setTotalTime(totalTime: Long) {
        customSeekBarListener.setTotalRunningTime(totalTime)
    }

    class Builder(val clientCallback: ZCMediaController.ClientCallback) {

        internal var uiControllerView: UIControllerView? = null
            private set

        fun setUIControllerView(uiControllerView: UIControllerView) = apply {
            this.uiControllerView = uiControllerView
        }

        fun build(): DefaultZCMediaControllerImpl {
            return DefaultZCMediaControllerImpl(this)
        }

    }

}
