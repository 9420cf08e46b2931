/*
 * Handles touches itself while dragState is DRAG_STARTED. startViewDrag draws the card into a
 * bitmap, wraps it in a CardView placed over the card, and marks the drag started. Each move then
 * shifts that copy by the finger's change, reports entering or leaving the cancel area and the
 * column titles, and starts or stops the AutoScroller in bands at the side edges. Release sets
 * DRAG_DROPPED and calls onDragEnd; hiding the copy, clearing the drag and resetting the state are
 * done through the public methods by their caller. While dragRecordUpdating is true every touch is
 * swallowed.
 */
package com.zoho.creator.ui.report.kanban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

/**
 * The root of the kanban board. While a record card is dragged it draws a copy of the card under
 * the finger and tells the DragModeListener where it is: over the column titles, over the cancel
 * area, or near a side of the board (which pages to the next column); letting go ends the drag.
 * While a dropped record is being saved the board takes no touches.
 */
public class KanbanView extends FrameLayout implements AutoScroller.AutoScrollListner {

    public enum DragState {
        DRAG_STARTED,
        DRAG_DROPPED,
        DRAG_ENDED
    }

    /**
     * Starts at DRAG_ENDED, so touches reach the columns normally until startViewDrag runs.
     */
    private DragState dragState = DragState.DRAG_ENDED;
    private boolean dragRecordUpdating;
    private View columnHeaderView;
    private View cancelDragLayout;
    private CardView dragBitmapView;
    private DragModeListener dragModeListener;
    private View selectedViewForDrag;
    private KanbanColumnFragment fromKanbanColumnFragment;
    private final AutoScroller autoScroller;
    /**
     * NaN means no move has been seen yet, so the first move only records where the finger is.
     */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;
    /**
     * Remembered so the listener hears only changes, not every move.
     */
    private boolean isOverCancelLayout;
    private boolean isOverHeader;
    private final int edgeWidth;

    public KanbanView(Context context) {
        this(context, null);
    }

    public KanbanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        autoScroller = new AutoScroller(context, this);
        // 40 dp in pixels; at density 2.75 the edge band is 110 px wide.
        edgeWidth = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public void setColumnHeaderView(View columnHeaderView) {
        this.columnHeaderView = columnHeaderView;
        // The header is also what the AutoScroller scrolls horizontally.
        autoScroller.setHorizontalScrollTarget(columnHeaderView);
    }

    public void setCancelDragLayout(View cancelDragLayout) {
        this.cancelDragLayout = cancelDragLayout;
    }

    public DragState getDragState() {
        return dragState;
    }

    public void setDragState(DragState dragState) {
        this.dragState = dragState;
    }

    public boolean getDragRecordUpdating() {
        return dragRecordUpdating;
    }

    public void setDragRecordUpdating(boolean dragRecordUpdating) {
        this.dragRecordUpdating = dragRecordUpdating;
    }

    public boolean isInDragMode() {
        return dragState == DragState.DRAG_STARTED;
    }

    public CardView getDragBitmapView() {
        return dragBitmapView;
    }

    /**
     * Lifts a copy of the card over the board, where the card stands, drawn at the listener's
     * drag scale; the copy follows the finger from here on.
     */
    public void startViewDrag(DragModeListener listener, View selectedView, KanbanColumnFragment fromFragment, boolean isPadding) {
        // Reset for each drag, so the last position and flags of an earlier drag do not carry
        // over.
        dragModeListener = listener;
        selectedViewForDrag = selectedView;
        fromKanbanColumnFragment = fromFragment;
        lastX = Float.NaN;
        lastY = Float.NaN;
        isOverCancelLayout = false;
        isOverHeader = false;
        // At least one pixel each way: Bitmap.createBitmap rejects a zero width or height, which a
        // view not yet laid out would give.
        int width = Math.max(1, selectedView.getWidth());
        int height = Math.max(1, selectedView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Captures the card's current look; the copy does not change afterwards.
        selectedView.draw(new Canvas(bitmap));

        // Removes a copy left from an earlier drag, so only one sits on the board.
        hideDragBitmap();
        CardView card = new CardView(getContext());
        card.setCardElevation(8 * getResources().getDisplayMetrics().density);
        // Rounded corners only when isPadding is set; otherwise square.
        card.setRadius(isPadding ? 4 * getResources().getDisplayMetrics().density : 0);
        FrameLayout content = new FrameLayout(getContext());
        ImageView image = new ImageView(getContext());
        image.setImageBitmap(bitmap);
        content.addView(image, new LayoutParams(width, height));
        // Tinted while the card is over the cancel area or the column titles.
        Drawable[] layers = {new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.argb(64, 229, 57, 53))};
        // A TransitionDrawable starts on its first, transparent layer, so the copy is untinted
        // until a transition is started.
        content.setForeground(new TransitionDrawable(layers));
        card.addView(content, new LayoutParams(width, height));
        // Added as the last child, so it draws over the rest of the board.
        addView(card, new LayoutParams(width, height));

        Rect position = new Rect();
        selectedView.getDrawingRect(position);
        // The card's bounds in this view's coordinates, so the copy starts exactly over the card
        // it stands for.
        offsetDescendantRectToMyCoords(selectedView, position);
        card.setTranslationX(position.left);
        card.setTranslationY(position.top);
        // Scaled about its pivot, which defaults to its centre, so it shrinks in place over the
        // card.
        card.setScaleX(listener.getDragViewScaleX());
        card.setScaleY(listener.getDragViewScaleY());
        dragBitmapView = card;
        // Set last; from here dispatchTouchEvent takes every touch.
        dragState = DragState.DRAG_STARTED;
    }

    /**
     * Only removes the copy. The field keeps it, so getDragBitmapView still returns it afterwards.
     */
    public void hideDragBitmap() {
        if (dragBitmapView != null) {
            dragBitmapView.setVisibility(View.GONE);
            removeView(dragBitmapView);
        }
    }

    /** Forgets the drag that ended. */
    public void clearObjects() {
        // Does not touch dragState or the copy; those are reset through setDragState and
        // hideDragBitmap.
        autoScroller.stopAutoScroll();
        dragModeListener = null;
        selectedViewForDrag = null;
        fromKanbanColumnFragment = null;
        isOverCancelLayout = false;
        isOverHeader = false;
    }

    private boolean contains(View child, float x, float y) {
        // A missing or not visible area never counts as under the finger, so a hidden cancel area
        // can never cancel a drop.
        if (child == null || child.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        child.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(child, rect);
        // The finger's position is cut to whole pixels before the test.
        return rect.contains((int) x, (int) y);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (dragRecordUpdating) {
            // Returns true so no child gets the touch while the dropped record is saved.
            return true;
        }
        if (dragState != DragState.DRAG_STARTED || dragModeListener == null || dragBitmapView == null) {
            // Normal dispatch unless the state, the listener and the copy are all set up.
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            // Every event is consumed during a drag, including the default branch, so the columns
            // underneath get none of it.
            case MotionEvent.ACTION_MOVE:
                onDragMove(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                autoScroller.stopAutoScroll();
                // Set before onDragEnd, so inside that callback isInDragMode is already false and
                // later touches go to the children.
                dragState = DragState.DRAG_DROPPED;
                // A system cancel always counts as cancelled; a normal release counts only when
                // over the cancel area.
                boolean isCanceled = isOverCancelLayout || event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                dragModeListener.onDragEnd(selectedViewForDrag, this, fromKanbanColumnFragment, isCanceled);
                return true;
            default:
                return true;
        }
    }

    private void onDragMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (!Float.isNaN(lastX)) {
            // Adds the change since the last move. A finger going from x 100 to x 130 moves the
            // copy 30 px right, whatever its scale.
            dragBitmapView.setTranslationX(dragBitmapView.getTranslationX() + x - lastX);
            dragBitmapView.setTranslationY(dragBitmapView.getTranslationY() + y - lastY);
        }
        lastX = x;
        lastY = y;

        boolean overCancel = contains(cancelDragLayout, x, y);
        if (overCancel != isOverCancelLayout) {
            isOverCancelLayout = overCancel;
            dragModeListener.onUserTryToCancelEvent(overCancel, dragBitmapView);
        }
        // The cancel area wins: where it overlaps the titles, the finger counts as over the cancel
        // area only.
        boolean overHeader = !overCancel && contains(columnHeaderView, x, y);
        if (overHeader != isOverHeader) {
            isOverHeader = overHeader;
            dragModeListener.onTransitionBtwHeaderAndPager(overHeader, dragBitmapView);
        }
        // With a width of 1080 and edgeWidth 110, the left band is x below 110 and the right band
        // x above 970.
        boolean atLeftEdge = x < edgeWidth;
        boolean atRightEdge = x > getWidth() - edgeWidth;
        if (overHeader) {
            Rect header = new Rect();
            columnHeaderView.getDrawingRect(header);
            offsetDescendantRectToMyCoords(columnHeaderView, header);
            // x is given relative to the left edge of the titles.
            dragModeListener.onDragHoverOnHeader(x - header.left, atLeftEdge || atRightEdge, event);
        }
        // No auto-scroll while over the cancel area, even at a side edge.
        if (!overCancel && (atLeftEdge || atRightEdge)) {
            // Over the titles the titles scroll by pixels; over the columns the board pages by columns.
            autoScroller.startAutoScroll(atLeftEdge ? AutoScroller.AutoScrollDirection.LEFT : AutoScroller.AutoScrollDirection.RIGHT,
                    overHeader ? 502 : 501);
        } else {
            // Leaving the edge bands stops any scroll in progress.
            autoScroller.stopAutoScroll();
        }
    }

    @Override
    public void autoScroll(int scrollAmount) {
        // Called by the AutoScroller on each tick. The scroller is stopped when no drag listener
        // is set or the titles cannot scroll any further that way.
        if (dragModeListener == null || !dragModeListener.autoScroll(scrollAmount)) {
            autoScroller.stopAutoScroll();
        }
    }

    @Override
    public void autoScrollByColumn(int columnCount) {
        // Same rule for paging by columns: stops when there is no listener or no column at that
        // offset.
        if (dragModeListener == null || !dragModeListener.autoScrollByColumn(columnCount)) {
            autoScroller.stopAutoScroll();
        }
    }
}
