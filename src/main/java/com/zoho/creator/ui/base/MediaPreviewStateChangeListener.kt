/*
 * Each state change replaces the button's text with a font-icon glyph string: the pause glyph only
 * for STATE_PLAYING, and the play glyph for every other state the controller reports.
 */
package com.zoho.creator.ui.base

import android.content.Context
import com.zoho.creator.customviews.filepreview.media.OnMediaStateChangeListener
import com.zoho.creator.customviews.filepreview.media.ZCMediaController

/**
 * Keeps the play/pause font icon of a media preview in step with the player: pause while playing,
 * play otherwise.
 */
class MediaPreviewStateChangeListener(private val playPauseButton: ZCCustomTextView, private val context: Context) : OnMediaStateChangeListener {

    override fun onStateChange(currentState: Int) {
        playPauseButton.text = context.getString(
            if (currentState == ZCMediaController.STATE_PLAYING) R.string.icon_pause else R.string.icon_play
        )
    }
}
