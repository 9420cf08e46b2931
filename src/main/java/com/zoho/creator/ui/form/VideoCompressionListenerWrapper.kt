/*
 * Adapts the base compression callbacks to VideoCompressionManager's local listener. Start is
 * passed on unchanged. On completion, the manager's compressionInterrupted flag is read at that
 * moment and turned into a success argument.
 */
package com.zoho.creator.ui.form

import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.interfaces.VideoCompressionListener
import java.io.File

/**
 * Passes the compressor's callbacks to the form's listener; a compression stopped through its
 * manager is reported as not compressed.
 */
internal class VideoCompressionListenerWrapper(
    private val listener: VideoCompressionManager.VideoCompressionListerLocal,
    private val manager: VideoCompressionManager
) : VideoCompressionListener {

    override fun onCompressionStart(zCRecordValue: ZCRecordValue) {
        listener.onCompressionStart(zCRecordValue)
    }

    override fun onCompressionComplete(compressedFile: File, zCRecordValue: ZCRecordValue) {
        // An interrupted run still hands over the file, but with false, so the listener decides
        // what to do with it.
        listener.onCompressionComplete(!manager.compressionInterrupted, compressedFile, zCRecordValue)
    }
}
