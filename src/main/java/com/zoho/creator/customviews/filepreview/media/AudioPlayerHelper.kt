/*
 * Declares what an audio preview player must do: set itself up in initialize, attach a controller
 * view, register listeners, play from a URL or a file, and finally release the player.
 */
package com.zoho.creator.customviews.filepreview.media

import com.zoho.creator.customviews.filepreview.FilePreviewListener

import java.io.File

interface AudioPlayerHelper
{
    fun initialize()
    fun setUIControllerView(uiControllerView: UIControllerView)
    fun registerStateChangeListener(onStateChangeListener: OnMediaStateChangeListener)
    fun playFromUrl(urlString:String,headers: Map<String, String>,isPreview:Boolean)
    fun playFromFile(file: File)
    fun releaseMediaPlayer()
    fun registerPlayerListener(filePreviewListener: FilePreviewListener)
}
