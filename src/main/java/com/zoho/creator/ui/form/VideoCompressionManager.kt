/*
 * Runs video compression for one record value by creating, through reflection, each declared
 * constructor of com.zoho.creator.videoaudio.VideoCompressor with the source path, output file,
 * record value, listener and a fixed number. setVideoCompressionListener should be called before
 * initCompression, otherwise a null listener is passed. isCompressionRunning is true only while
 * initCompression runs. stopCompression just sets the internal compressionInterrupted flag.
 * getVideoDuration reads a file's duration in milliseconds and returns -1 when it cannot.
 */
package com.zoho.creator.ui.form

import android.media.MediaMetadataRetriever
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.interfaces.VideoCompressionListener
import java.io.File
import java.lang.reflect.Constructor

class VideoCompressionManager(
    private val filePath: String,
    private val resultFile: File,
    private val recordValue: ZCRecordValue
) {
    private val zcField: ZCField
    var subformRecord: ZCRecord? = null
    /**
     * Taken from the field name once at construction.
     */
    val fieldLinkName: String
    internal var compressionInterrupted: Boolean = false
    var isCompressionRunning: Boolean = false
        private set
    private var compressionListener: VideoCompressionListener? = null

    init {
        this.zcField = recordValue.getField()
        this.fieldLinkName = this.zcField.getFieldName()
    }

    fun initCompression() {
        // Because the catch swallows every exception, the flag is always reset on return,
        // including when the class cannot be found.
        this.isCompressionRunning = true

        try {
            // The compressor is instantiated through reflection
            val constructors: Array<Constructor<*>> =
                Class.forName("com.zoho.creator.videoaudio.VideoCompressor").declaredConstructors
            val count: Int = constructors.size
            var index = 0

            // Every declared constructor is called with the same five arguments; the first one
            // whose parameters do not match throws, which ends the loop through the catch.
            while (index < count) {
                val constructor: Constructor<*> = constructors[index]
                val args: Array<Any?> = arrayOf(
                    this.filePath,
                    this.resultFile,
                    this.recordValue,
                    this.compressionListener,
                    2400000
                )
                constructor.newInstance(*args)
                ++index
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        this.isCompressionRunning = false
    }

    /**
     * The local listener is wrapped together with this manager, and that wrapper is what the
     * compressor receives.
     */
    fun setVideoCompressionListener(compressionListenerLocal: VideoCompressionListerLocal) {
        this.compressionListener = VideoCompressionListenerWrapper(
            compressionListenerLocal,
            this
        )
    }

    /**
     * Only the flag changes here; nothing in this method touches a compressor that is already
     * running.
     */
    fun stopCompression() {
        this.compressionInterrupted = true
    }

    /**
     * Callback pair reporting when compression starts and whether it produced a compressed result
     * file.
     */
    interface VideoCompressionListerLocal {
        fun onCompressionStart(recordValue: ZCRecordValue)

        fun onCompressionComplete(
            isCompressed: Boolean,
            resultFile: File,
            recordValue: ZCRecordValue
        )
    }

    companion object {
        fun getVideoDuration(url: String): Long {
            var timeInMilliSeconds: Long
            try {
                val mediaMetadataRetrieve: MediaMetadataRetriever = MediaMetadataRetriever()
                mediaMetadataRetrieve.setDataSource(url)
                // A missing duration makes the cast to String throw, so the method returns -1.
                val duration: String =
                    mediaMetadataRetrieve.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) as String
                timeInMilliSeconds = duration.toLong()
                // Release is skipped when an earlier step throws.
                mediaMetadataRetrieve.release()
            } catch (e: Exception) {
                e.printStackTrace()
                timeInMilliSeconds = -1L
            }

            return timeInMilliSeconds
        }
    }
}
