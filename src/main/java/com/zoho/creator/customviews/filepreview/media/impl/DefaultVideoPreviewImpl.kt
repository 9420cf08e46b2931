/*
 * Plays a local video file in a VideoView and mirrors its progress onto a media controller.
 * playFromFile attaches prepared, error and completion callbacks, sets the file and asks the view
 * to start. The prepared callback then reports the duration, marks the state as playing and tells
 * preview listeners loading has finished. The controller built in setUIControllerView drives
 * playback back through playOrPause, stopPlayback and seekTo, and getVideoView hands the view
 * itself to callers.
 */
package com.zoho.creator.customviews.filepreview.media.impl

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.VideoView

import com.zoho.creator.customviews.filepreview.FilePreviewListener
import com.zoho.creator.customviews.filepreview.media.OnMediaStateChangeListener
import com.zoho.creator.customviews.filepreview.media.UIControllerView
import com.zoho.creator.customviews.filepreview.media.VideoPlayerHelper
import com.zoho.creator.customviews.filepreview.media.ZCMediaController

import java.io.File

class DefaultVideoPreviewImpl(mContext: Context) : ZCMediaController.ClientCallback, VideoPlayerHelper
{
    // Created with the constructor's context, so the view exists before any controller view is
    // set.
    private val videoView = VideoView(mContext)
    private var zcMediaController: ZCMediaController? = null
    private val filePreviewListenerList = mutableListOf<FilePreviewListener>()

    override fun initialize() {
    }

    override fun getVideoView(): View {
        return videoView
    }

    override fun setUIControllerView(uiControllerView: UIControllerView) {
        setMediaController(uiControllerView)
    }

    override fun registerPlayerListener(filePreviewListener: FilePreviewListener) {
        this.filePreviewListenerList.add(filePreviewListener)
    }

    override fun playFromUrl(urlString: String, headers: Map<String, String>, isPreview: Boolean) {
    }

    override fun playFromFile(file: File) {
        // Listeners are attached before the URI is set so the prepared callback cannot be missed.
        setVideoViewListeners()
        videoView.setVideoURI(Uri.fromFile(file))
        videoView.start()
    }

    override fun releaseMediaPlayer() {

    }

    override fun registerStateChangeListener(onStateChangeListener: OnMediaStateChangeListener) {
        zcMediaController?.registerStateChangeListener(onStateChangeListener)
    }

    private fun setVideoViewListeners() {
        videoView.setOnPreparedListener { player ->
            zcMediaController?.setTotalTime(player.duration.toLong())
            // Reported as playing rather than idle, because playFromFile has already requested
            // start.
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PLAYING)
            notifyLoadCompleted()
        }

        videoView.setOnErrorListener { _: MediaPlayer, _: Int, _: Int ->
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PAUSED)
            // Returning true marks the error as handled, so the completion listener is not called
            // for it.
            return@setOnErrorListener true
        }

        videoView.setOnCompletionListener {
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_COMPLETED)
        }

    }

    private fun setMediaController(view: UIControllerView) {
        val builder = DefaultZCMediaControllerImpl.Builder(this)
        builder.setUIControllerView(view)
        zcMediaController = builder.build()
    }

    override fun playOrPause() {
        // Pauses only a playing view that allows pausing. Otherwise it starts the view if needed
        // and reports playing either way.
        if (videoView.canPause() && videoView.isPlaying)
        {
            videoView.pause()
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PAUSED)
        }
        else
        {
            if (!videoView.isPlaying)
            {
                videoView.start()
            }
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PLAYING)
        }
    }

    override fun stopPlayback() {
        videoView.stopPlayback()
        zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_COMPLETED)

    }

    override fun seekTo(progress: Long) {
        // The millisecond position is truncated to an Int, as VideoView.seekTo takes.
        videoView.seekTo(progress.toInt())
    }

    private fun notifyLoadCompleted()
    {
        for (filePreviewListener in filePreviewListenerList)
        {
            filePreviewListener.onLoadCompleted()
        }
    }
}
