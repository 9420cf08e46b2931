/*
 * Plays a local audio file through a MediaPlayer and keeps a media controller informed of its
 * duration and state. initialize creates the player, and setUIControllerView builds the
 * controller, which drives the player back through seekTo, playOrPause and stopPlayback.
 * playFromFile starts an asynchronous prepare; when it finishes, the duration is reported and
 * preview listeners are told loading is done. After stopPlayback the player is flagged so the next
 * play call prepares it again, and releaseMediaPlayer drops both the player and the controller.
 */
package com.zoho.creator.customviews.filepreview.media.impl

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build

import com.zoho.creator.customviews.filepreview.FilePreviewListener
import com.zoho.creator.customviews.filepreview.media.AudioPlayerHelper
import com.zoho.creator.customviews.filepreview.media.OnMediaStateChangeListener
import com.zoho.creator.customviews.filepreview.media.UIControllerView
import com.zoho.creator.customviews.filepreview.media.ZCMediaController

import java.io.File
import java.io.IOException

class DefaultAudioPreviewImpl(mContext:Context):AudioPlayerHelper, ZCMediaController.ClientCallback
{
    // The application context is kept, so the player holds no reference to the caller's own
    // context.
    private val context:Context = mContext.applicationContext
    private var mediaPlayer:MediaPlayer? = null
    private var zcMediaController:ZCMediaController? = null
    private val filePreviewListenerList = mutableListOf<FilePreviewListener>()
    // Set by stopPlayback, and cleared once playOrPause prepares the player again or initialize
    // rebuilds it.
    private var isStopped = false

    // Must run before playFromFile; each call makes a fresh player with the prepared and error
    // callbacks attached.
    override fun initialize() {
        mediaPlayer = MediaPlayer()
        isStopped = false
        val myMediaPlayerListener = MyMediaPlayerListener()
        mediaPlayer!!.setOnPreparedListener(myMediaPlayerListener)
        mediaPlayer!!.setOnErrorListener(myMediaPlayerListener)
    }

    override fun setUIControllerView(uiControllerView: UIControllerView){
        setMediaController(uiControllerView)
    }

    override fun registerPlayerListener(filePreviewListener: FilePreviewListener){
        this.filePreviewListenerList.add(filePreviewListener)
    }

    override fun playFromUrl(urlString:String,headers: Map<String, String>,isPreview:Boolean) {
    }

    override fun playFromFile(file: File) {
        // Without initialize, or after releaseMediaPlayer, the file is silently ignored.
        if (mediaPlayer == null)
        {
            return
        }
        try {
            val uri = Uri.fromFile(file)
            // A bad path or unreadable file is only printed, so neither the controller nor the
            // listeners hear of it.
            setDataSource(mediaPlayer!!,uri)
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    // Builds a new controller with this object as its callback. registerStateChangeListener must
    // come after this, because before it the controller is null and the listener is dropped.
    private fun setMediaController(view: UIControllerView)
    {
        val builder = DefaultZCMediaControllerImpl.Builder(this)
        builder.setUIControllerView(view)
        zcMediaController = builder.build()
    }

    override fun registerStateChangeListener(onStateChangeListener: OnMediaStateChangeListener) {
        zcMediaController?.registerStateChangeListener(onStateChangeListener)
    }

    @Throws(IllegalArgumentException::class, IOException::class)
    private fun setDataSource(player: MediaPlayer, uri: Uri) {
        // Audio attributes replace the stream type from API 21; both branches route playback as
        // music.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(
                AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build()
            )
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        player.setDataSource(context, uri)
        // Returns at once; the duration and the load-complete notice follow later in onPrepared.
        player.prepareAsync()
    }

    override fun releaseMediaPlayer()
    {
        // After this, playFromFile does nothing and controller updates stop until initialize and
        // setUIControllerView run again.
        zcMediaController = null
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private inner class MyMediaPlayerListener : MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {

        override fun onPrepared(player: MediaPlayer) {
            // A player prepared again after stopPlayback is already playing; keep its state.
            if (player.isPlaying) return
            zcMediaController?.setTotalTime(player.duration.toLong())
            // A freshly loaded file is reported as idle, not playing, so playback waits for
            // playOrPause.
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_IDLE)
            notifyLoadCompleted()
        }

        override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PAUSED)
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true
        }

        override fun onCompletion(mp: MediaPlayer?) {
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_COMPLETED)
        }

        override fun onSeekComplete(mp: MediaPlayer?) {
            zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_COMPLETED)
        }

    }

    // Toggles on the player's own isPlaying flag rather than on the controller's state.
    override fun playOrPause() {
        if (mediaPlayer !=null)
        {
            if (mediaPlayer!!.isPlaying)
            {
                mediaPlayer!!.pause()
                zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PAUSED)
            }
            else
            {
                if (isStopped)
                {
                    // A stopped player has to be prepared again before it can start.
                    try {
                        // This prepare is synchronous, so start can follow directly. If it fails,
                        // the player stays stopped and the flag stays set.
                        mediaPlayer!!.prepare()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        return
                    }
                    isStopped = false
                }
                mediaPlayer!!.start()
                zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_PLAYING)
            }
        }
    }

    override fun stopPlayback() {
        mediaPlayer?.stop()
        isStopped = true
        // The controller sees a stop as completion.
        zcMediaController?.setMediaPlayerState(ZCMediaController.STATE_COMPLETED)
    }

    override fun seekTo(progress: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From API 26 the seek lands on the sync frame at or before the position in
            // milliseconds. Earlier APIs take an Int, so the Long is truncated.
            mediaPlayer?.seekTo(progress,MediaPlayer.SEEK_PREVIOUS_SYNC)
        }
        else
        {
            mediaPlayer?.seekTo(progress.toInt())
        }
    }

    private fun notifyLoadCompleted()
    {
        // Listeners are told in the order they registered, and a listener added twice is told
        // twice.
        for (filePreviewListener in filePreviewListenerList)
        {
            filePreviewListener.onLoadCompleted()
        }
    }
}
