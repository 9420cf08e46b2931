/*
 * Stand-in for the modified SlidingUpPanelLayout (com.sothree.slidinguppanel) the map report was
 * built on: the served library lacks BELOW_ANCHORED, the previous state and the layout calls the
 * report makes. The first child is the main content, the second the panel, which rests at the
 * bottom showing getPanelHeight() pixels when collapsed and can be moved to the anchor point, to
 * the top (expanded) or out of sight (hidden), by code or by dragging it.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        BELOW_ANCHORED,
        HIDDEN,
        DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private final int panelHeight;
    private final int touchSlop;
    private PanelState state = PanelState.COLLAPSED;
    private PanelState previousSlideState = PanelState.COLLAPSED;
    /** 0 collapsed, 1 expanded, below 0 hidden. */
    private float slideOffset;
    private float anchorPoint = 1f;
    private int parallaxOffset;
    private boolean touchEnabled = true;
    private View scrollableView;
    private float downY;
    private float downOffset;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes are ignored and the height is fixed at 68dp; the library reads panel
        // height, anchor point, parallax and initial state from attributes and lets setPanelHeight
        // change the height.
        panelHeight = (int) (68 * context.getResources().getDisplayMetrics().density + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View panel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int slideRange() {
        return Math.max(1, getMeasuredHeight() - panelHeight);
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        listeners.add(listener);
    }

    public void setScrollableView(View scrollableView) {
        this.scrollableView = scrollableView;
    }

    public float getAnchorPoint() {
        return anchorPoint;
    }

    public void setAnchorPoint(float anchorPoint) {
        if (anchorPoint > 0 && anchorPoint <= 1) {
            this.anchorPoint = anchorPoint;
            if (state == PanelState.ANCHORED) {
                moveTo(anchorPoint);
            }
        }
    }

    /** How far the main content moves up while the panel opens. */
    public void setParallaxOffset(int parallaxOffset) {
        this.parallaxOffset = parallaxOffset;
        requestLayout();
    }

    public PanelState getPanelState() {
        return state;
    }

    public PanelState getPreviousSlideState() {
        return previousSlideState;
    }

    public void setPreviousSlideState(PanelState previousSlideState) {
        this.previousSlideState = previousSlideState;
    }

    public void setPanelState(PanelState newState) {
        // Null or DRAGGING is ignored here, where the library throws IllegalArgumentException; the
        // other states take effect at once, where the library slides the panel there with an
        // animation.
        if (newState == null || newState == PanelState.DRAGGING) {
            return;
        }
        switch (newState) {
            case EXPANDED:
                moveTo(1f);
                break;
            case ANCHORED:
                moveTo(anchorPoint);
                break;
            case HIDDEN:
                moveTo(-(float) panelHeight / slideRange());
                break;
            case COLLAPSED:
                moveTo(0f);
                break;
            default:
                break;
        }
        changeState(newState);
    }

    /**
     * A tap on the panel's handle: a closed panel opens to the anchor point (or all the way when it
     * has none), an open one closes.
     */
    public void dragViewListener() {
        if (!touchEnabled) {
            return;
        }
        if (state == PanelState.EXPANDED || state == PanelState.ANCHORED || state == PanelState.BELOW_ANCHORED) {
            setPanelState(PanelState.COLLAPSED);
        } else {
            setPanelState(anchorPoint < 1f ? PanelState.ANCHORED : PanelState.EXPANDED);
        }
    }

    /**
     * Shows visibleHeight pixels of the panel above bottom while the panel stands open below its
     * anchor point.
     */
    public void moveSlideUpLayout(int bottom, int visibleHeight) {
        if (state == PanelState.BELOW_ANCHORED) {
            moveTo((float) (visibleHeight - panelHeight) / Math.max(1, bottom - panelHeight));
        }
    }

    private void changeState(PanelState newState) {
        if (state == newState) {
            return;
        }
        PanelState old = state;
        state = newState;
        View panel = panel();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelStateChanged(panel, old, newState);
        }
    }

    private void moveTo(float offset) {
        slideOffset = offset;
        requestLayout();
        View panel = panel();
        if (panel != null) {
            for (PanelSlideListener listener : new ArrayList<>(listeners)) {
                listener.onPanelSlide(panel, offset);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childHeight = i == 0 ? height - panelHeight : height;
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, childHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        View main = getChildAt(0);
        if (main != null) {
            int shift = slideOffset > 0 ? (int) (parallaxOffset * Math.min(slideOffset, 1f)) : 0;
            main.layout(0, -shift, main.getMeasuredWidth(), -shift + main.getMeasuredHeight());
        }
        View panel = panel();
        if (panel != null) {
            int top = (int) (height - panelHeight - slideOffset * (height - panelHeight));
            panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
    }

    private boolean isOnPanel(MotionEvent event) {
        View panel = panel();
        return panel != null && state != PanelState.HIDDEN && event.getY() >= panel.getTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downOffset = slideOffset;
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // An open panel whose list can still scroll up keeps the gesture for the list.
                boolean listScrolls = scrollableView != null && state == PanelState.EXPANDED
                        && (dy < 0 || scrollableView.canScrollVertically(-1));
                if (Math.abs(dy) > touchSlop && isOnPanel(event) && !listScrolls) {
                    dragging = true;
                    changeState(PanelState.DRAGGING);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !dragging) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float offset = downOffset + (downY - event.getY()) / slideRange();
                moveTo(Math.max(0f, Math.min(1f, offset)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                settle();
                return true;
            default:
                return true;
        }
    }

    /** A released panel goes to the nearest resting place; between closed and anchor it stays. */
    private void settle() {
        // Release speed plays no part here; the library's drag helper also sends the panel toward
        // the direction of a fast swipe.
        if (slideOffset < anchorPoint / 4) {
            setPanelState(PanelState.COLLAPSED);
        } else if (slideOffset < anchorPoint * 3 / 4) {
            changeState(PanelState.BELOW_ANCHORED);
        } else if (slideOffset < (anchorPoint + 1f) / 2 || anchorPoint >= 1f) {
            setPanelState(anchorPoint >= 1f ? PanelState.EXPANDED : PanelState.ANCHORED);
        } else {
            setPanelState(PanelState.EXPANDED);
        }
    }
}
