/*
 * Resizes itself while one of its drag handles is dragged. A touch records the raw position. Each
 * move turns the change into a size step, clamps it between the default and largest size from
 * setBottomSheetConfigs, and writes it to the layout height in portrait or width in landscape. The
 * listener hears the start, each step and the end. setBottomSheetConfigs must be called before a
 * drag, or the size stays at 0. The open or closed state is only stored here.
 */
package com.zoho.creator.ui.report.listreport

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * The sheet a table report shows a record's summary in: at the bottom of the screen in portrait and
 * at the end edge in landscape. Dragging its handle resizes it between its default and its largest
 * size. State 1 means open, 0 closed.
 */
class BottomSheetLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface BottomSheetInterface {
        fun onDragStart()
        fun onDragEnd()
        fun onDrag()
    }

    private var listener: BottomSheetInterface? = null
    private var state = 0
    private var rtlMode = false
    private var landscapeMode = false
    // The height in portrait, the width in landscape.
    private var sheetSize = 0
    private var defaultSheetSize = 0
    private var maxSheetSize = 0
    private var lastTouchPosition = 0f

    @SuppressLint("ClickableViewAccessibility")
    private val dragTouchListener = View.OnTouchListener { _, event ->
        val position = if (landscapeMode) event.rawX else event.rawY
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchPosition = position
                listener?.onDragStart()
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving the handle towards the middle of the screen grows the sheet.
                var delta = lastTouchPosition - position
                // In right-to-left landscape the sheet sits at the left edge, so moving right must
                // grow it. In portrait, a finger going from y 1200 to 1150 gives 50 and the sheet
                // grows by 50.
                if (landscapeMode && rtlMode) {
                    delta = -delta
                }
                lastTouchPosition = position
                // maxOf keeps the range valid when the largest size is below the default. With
                // default 400 and max 300 the range is 400 to 400, and coerceIn never sees a
                // maximum below its minimum.
                sheetSize = (sheetSize + delta.toInt()).coerceIn(defaultSheetSize, maxOf(defaultSheetSize, maxSheetSize))
                if (landscapeMode) layoutParams.width = sheetSize else layoutParams.height = sheetSize
                requestLayout()
                listener?.onDrag()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onDragEnd()
        }
        // Consumes every event, so the handle keeps the whole gesture.
        true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Either handle may be absent from the inflated layout; a missing one is skipped.
        findViewById<View>(R.id.dragicon_summary_bottom_sheet)?.setOnTouchListener(dragTouchListener)
        findViewById<View>(R.id.bottom_sheet_right_drag_icon_layout)?.setOnTouchListener(dragTouchListener)
    }

    fun setBottomSheetListener(listener: BottomSheetInterface?) {
        this.listener = listener
    }

    fun getBottomSheetState() = state

    fun setBottomSheetState(state: Int) {
        this.state = state
    }

    fun setRTLMode(isRTL: Boolean) {
        rtlMode = isRTL
    }

    fun isRTLMode() = rtlMode

    fun setIsLandscapeMode(isLandscape: Boolean) {
        landscapeMode = isLandscape
    }

    /** The default size of the sheet and the largest it can be dragged to. */
    fun setBottomSheetConfigs(size: Int, maxSize: Int) {
        sheetSize = size
        defaultSheetSize = size
        maxSheetSize = maxSize
    }

    fun getBottomSheetHeight() = sheetSize

    fun getBottomSheetWidth() = sheetSize
}
