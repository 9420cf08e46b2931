/*
 * Groups the views a media controller drives, assembled through a Builder whose setters return the
 * builder for chaining. The constructor reads the builder's fields once, so changing the builder
 * afterwards does not affect an instance already built. Each build call makes a new instance that
 * shares the same views.
 */
package com.zoho.creator.customviews.filepreview.media

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

/**
 * The playback controls of a media preview: the play/pause control, an optional stop control, the
 * seek bar and the elapsed and remaining time labels.
 */
class UIControllerView private constructor(builder: Builder) {

    /**
     * The !! throws NullPointerException when the builder lacks this view; the same holds for the
     * seek bar and both labels below.
     */
    val playOrPauseView: View = builder.playOrPauseView!!
    /**
     * The only optional control, so callers must handle null.
     */
    val stopView: View? = builder.stopView
    val seekBar: SeekBar = builder.seekBar!!
    val increasingTextView: TextView = builder.increasingTextView!!
    val decreasingTextView: TextView = builder.decreasingTextView!!

    /**
     * build() fails unless the play/pause view, seek bar and both time labels were set.
     */
    class Builder {
        /**
         * Readable by the outer class's constructor but settable only through the chained setters.
         */
        internal var playOrPauseView: View? = null
            private set
        internal var stopView: View? = null
            private set
        internal var seekBar: SeekBar? = null
            private set
        internal var increasingTextView: TextView? = null
            private set
        internal var decreasingTextView: TextView? = null
            private set

        fun setPlayPauseView(view: View) = apply { playOrPauseView = view }

        fun setStopView(view: View) = apply { stopView = view }

        fun setSeekBar(seekBar: SeekBar) = apply { this.seekBar = seekBar }

        fun setIncreasingTextView(textView: TextView) = apply { increasingTextView = textView }

        fun setDecreasingTextView(textView: TextView) = apply { decreasingTextView = textView }

        /**
         * The builder can be built more than once; each result refers to the same view objects.
         */
        fun build(): UIControllerView {
            return UIControllerView(this)
        }
    }
}
