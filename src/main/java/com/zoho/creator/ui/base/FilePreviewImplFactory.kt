/*
 * Chooses media and PDF preview implementations for a Context. The audio and video methods probe
 * for the optional external preview library by class name and use its players when it is present.
 * They fall back to the built-in defaults on any Exception, while the PDF method always returns
 * the built-in helper.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.util.Log

import com.zoho.creator.customviews.filepreview.PdfPreviewHelper
import com.zoho.creator.customviews.filepreview.impl.PdfPreviewHelperImpl
import com.zoho.creator.customviews.filepreview.media.AudioPlayerHelper
import com.zoho.creator.customviews.filepreview.media.VideoPlayerHelper
import com.zoho.creator.customviews.filepreview.media.impl.DefaultAudioPreviewImpl
import com.zoho.creator.customviews.filepreview.media.impl.DefaultVideoPreviewImpl
import com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil
import com.zoho.creator.framework.utils.ZOHOCreator

object FilePreviewImplFactory {

    public fun createAudioPlayerInstance(context: Context):AudioPlayerHelper{
        try{
            // Throws ClassNotFoundException when the library is not packaged, and the catch then
            // returns the default player.
            Class.forName("com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil")

            return ExternalLibraryPreviewUtil.getAudioPlayerImpl(context, ZOHOCreator.userAgentString)
        }
        catch(e:Exception){
            // Logs an empty message when the exception has none, since Log.e throws on a null
            // message.
            Log.e("Audio Video Factory", if(e.message!=null) e.message!! else "");
            return DefaultAudioPreviewImpl(context);
        }
    }

    public fun createVideoPlayerInstance(context: Context):VideoPlayerHelper{
        try{
            Class.forName("com.zoho.creator.filepreviewsupportlibrary.ExternalLibraryPreviewUtil")

            return ExternalLibraryPreviewUtil.getVideoPlayerImpl(context, ZOHOCreator.userAgentString)
        }
        catch(e:Exception){
            Log.e("Audio Video Factory", if(e.message!=null) e.message!! else "");
            return DefaultVideoPreviewImpl(context);
        }
    }


    public fun createPdfPreviewImplInstance(context: Context): PdfPreviewHelper{
        return PdfPreviewHelperImpl(context);
    }
}
