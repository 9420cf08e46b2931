/*
 * Callbacks KanbanView makes during a card drag. It reads the two scales when it lifts the card
 * and reports cancel-area, header and hover changes as the finger moves. It passes auto-scroll
 * ticks to the two scroll methods, stopping its scroller as soon as either returns false, and
 * calls onDragEnd on release.
 */
package com.zoho.creator.ui.report.kanban

import android.view.MotionEvent
import android.view.View

import androidx.cardview.widget.CardView

/**
 * What KanbanView asks of the kanban report while a record card is dragged.
 */
interface DragModeListener {

    fun canStartDrag(): Boolean

    fun onStartDrag(selectedViewForDrag: View, fromKanbanColumnFragment: KanbanColumnFragment)

    /** The scale the dragged card is drawn at over the shrunken columns. */
    fun getDragViewScaleX(): Float

    /**
     * Read together with getDragViewScaleX in startViewDrag; the two may differ.
     */
    fun getDragViewScaleY(): Float

    /** Moves the shown column by columnOffset; false when there is no column there. */
    fun autoScrollByColumn(columnOffset: Int): Boolean

    /** Scrolls the column titles by the given pixels; false when they cannot scroll that way. */
    fun autoScroll(vertical: Int): Boolean

    /** The card entered (true) or left (false) the cancel area. */
    fun onUserTryToCancelEvent(shouldCancel: Boolean, dragedView: CardView)

    /** The card moved onto the column titles (true) or back onto the columns (false). */
    fun onTransitionBtwHeaderAndPager(isForHeader: Boolean, dragedView: CardView)

    /** The card is over the column titles at x; isLeftEdge while it sits at their edges. */
    fun onDragHoverOnHeader(x: Float, isLeftEdge: Boolean, motionEvent: MotionEvent)

    /** The card was let go: dropped, or cancelled when let go over the cancel area. */
    fun onDragEnd(selectedViewForDrag: View, dragBitmapParent: KanbanView, fromKanbanColumnFragment: KanbanColumnFragment, isCanceled: Boolean)
}
