/*
 * Adds a view for displaying video to the audio player contract, so that one helper covers both
 * kinds of media.
 */
package com.zoho.creator.customviews.filepreview.media

import android.view.View

/**
 * A player that also shows video; the caller places getVideoView in its layout.
 */
interface VideoPlayerHelper : AudioPlayerHelper {
    fun getVideoView(): View
}
