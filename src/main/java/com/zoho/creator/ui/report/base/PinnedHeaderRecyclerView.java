/*
 * Keeps the current section's header drawn over the top of a grouped list while it scrolls. On
 * each scroll, onScrolled finds the section of the first visible position and has the adapter
 * create or reuse, then bind, that section's header holder. It also computes headerOffset so the
 * next section's header pushes the pinned one upward, and dispatchDraw then paints that header
 * over the children. The typed adapter is captured when setAdapter receives a
 * PinnedHeaderRecyclerAdapter, and pinning applies only when that adapter reports a group-by flow.
 * The same scroll pass enables a linked SwipeRefreshLayout only when the list is at its top.
 */
package com.zoho.creator.ui.report.base;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

@Deprecated
public class PinnedHeaderRecyclerView extends CustomRecyclerView implements CustomHorizontalScrollView.TwoWayChildScrollController {

	// the adapter
    private PinnedHeaderRecyclerAdapter adapter;
    // the pinned header

	private RecyclerView.ViewHolder currentHeaderViewHolder;
	private int translateXValue = 0;
    private LinearLayoutManager layoutManager;
    // Flag for pinning headers
    private boolean shouldPin = true;
    // View type of the current pinned header
    private int mCurrentHeaderViewType = 1;
    /**
     * Section whose header was last measured; getSectionHeaderView compares against it to avoid
     * re-measuring the same header.
     */
    private int currentSection = 0;
	// Height of current pinned header
    private int currentPinnedHeaderHeight = 0;
	// Used to draw pinned header if any
    private float headerOffset;
    /**
     * Width measure mode saved in onMeasure and reused to measure the pinned header across the
     * list's width.
     */
    private int mWidthMode;
    private SwipeRefreshLayout swipeToRefreshView;
    
    public PinnedHeaderRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);

    }
    
    @Override
    public void setLayoutManager(LayoutManager layout) {
    	super.setLayoutManager(layout);
    	if (layout instanceof LinearLayoutManager) {
    		layoutManager = (LinearLayoutManager) layout;
    	}
    }


	public void setTranslateXValue(int translateXValue){
		this.translateXValue = translateXValue;
	}

	public float getTranslateXValue(){
		return translateXValue;
	}

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Nothing can be positioned until both a layout manager and an adapter are attached.
        if(getLayoutManager() == null || getAdapter() == null) {
            return;
        }
        // Requires a LinearLayoutManager, since the first and last visible positions are read from
        // it.
        layoutManager = (LinearLayoutManager)getLayoutManager();
		// Refresh is allowed only when no load-more is handled, item 0 is the first visible item
		// and its top has reached the top padding. Pulling down mid-list therefore scrolls instead
		// of refreshing.
		if(swipeToRefreshView != null){
			//Enabling swipe to refresh only when top is visible
			swipeToRefreshView.setEnabled(!isLoadMoreHandled() && layoutManager.findFirstVisibleItemPosition() == 0 && getChildAt(0).getTop() <= getPaddingTop());
		}
        if (adapter == null || !adapter.isGroupByFlow()) {
            return;
        }
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        // Because getHeaderViewsCount returns 0, the last test holds only when there is no first
        // visible position (NO_POSITION is -1). In these cases the pinned header is dropped and
        // dispatchDraw draws nothing.
        if (adapter == null || adapter.getTotalCount() == 0 || !shouldPin || firstVisiblePosition < getHeaderViewsCount()) {
            currentHeaderViewHolder = null;
            headerOffset = 0;
            for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
                View child = getChildAt(i);
				if (child != null) {
					child.setVisibility(View.VISIBLE);
				}
			}
            return;
        }
        firstVisiblePosition -= getHeaderViewsCount();
		// get the section of the first visible
		int section = adapter.getSectionIndexForPosition(firstVisiblePosition);
		int headerType = adapter.getSectionHeaderViewType(section);
		// The existing holder is reused only when the new section's header view type matches the
		// previous one. Passing null makes getSectionHeaderView create a fresh holder.
		currentHeaderViewHolder = getSectionHeaderView(section, (mCurrentHeaderViewType == headerType)?currentHeaderViewHolder:null);
		mCurrentHeaderViewType = headerType;
		headerOffset = 0;
		// Searches the visible range for the first header row; only that header can collide with
		// the pinned one, so the loop stops there.
		for (int i = firstVisiblePosition; i < lastVisiblePosition; i++) {
			if (adapter.isHeader(i)) {
				// get where this header should be drawn according to the position of the next header.
				View nextHeader = layoutManager.findViewByPosition(i);
				// When the incoming header's top lies within the pinned header's height, the
				// pinned header is shifted up. For example, a top of 60 and a height of 100 give
				// an offset of -40, so the pinned header is drawn from -40 to 60 and meets the
				// incoming header.
				if(currentHeaderViewHolder.itemView.getHeight() >= nextHeader.getTop() && nextHeader.getTop() > 0){
					headerOffset = nextHeader.getTop() - nextHeader.getHeight();
				}
				// With clipToPadding off and the list's first header still below the top edge, the
				// pinned header is moved fully above the view by its own height. This keeps it
				// from covering the real header shown in the padding area.
				if(getClipToPadding() == false && i == getHeaderViewsCount() && nextHeader.getTop() > 0){
					headerOffset = -currentHeaderViewHolder.itemView.getHeight();
				}
				break;
			}
		}
		// Forces dispatchDraw to repaint with the new header and offset.
		invalidate();
    }

	public void setSwipeRefreshView(SwipeRefreshLayout swipeToRefreshView){
		this.swipeToRefreshView = swipeToRefreshView;
	}

	private void initialize(Context context) {
		translateXValue = 0;
	}

	public void addOnScrollListener(OnScrollListener scrollListener){
		super.addOnScrollListener(scrollListener);
	}
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	// While layout is frozen the list never intercepts touches, leaving them to its children.
    	if (isLayoutFrozen()) {
    		return false;
    	}    	
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isScrollingDetected = false;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		// Only when a two-way scrolling parent is set does lifting or cancelling the gesture reset
		// the flag that setScrollingDetected raised.
		if(parentScrollView != null) {
			int action = ev.getActionMasked();
			switch (action) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isScrollingDetected = false;
					break;
				default:
					break;
			}
		}
    	return super.onTouchEvent(ev);
	}

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    }

    /**
     * Properly measures and layouts the pinned header view.
     */
    private void ensurePinnedHeaderLayout(View v) {
    	// Measures only when the header asks for layout. The height is exact when its layout
    	// params give a positive height; otherwise it is unconstrained, so the header takes its
    	// natural height. That height is saved for getPinnedHeaderHeight.
    	if (v.isLayoutRequested()) {
            // Try to create width that spans the listView
            int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), mWidthMode);
            int heightSpec;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            // The pinned item may not fill the width therefor no one gave him layoutParams
            if (lp != null && lp.height > 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            v.measure(widthSpec, heightSpec);
            currentPinnedHeaderHeight  = v.getMeasuredHeight();
            v.layout(0, 0, getMeasuredWidth(), (currentPinnedHeaderHeight ));
        }
    }

	// Get the view for the section with given item position
	private RecyclerView.ViewHolder getSectionHeaderView(int section, RecyclerView.ViewHolder headerViewHolder) {
        // Re-layout is needed when the section has changed or no holder was passed in. Binding
        // still happens on every call, so the header always shows the current section's data.
        boolean shouldInvalidate = !(section == currentSection && headerViewHolder != null);
        if(headerViewHolder == null){
			headerViewHolder = adapter.getSectionHeaderViewHolder(section, this);
		}
        // bind the data to the view
		adapter.onBindHeaderViewHolder(headerViewHolder, section);
        // layout pinned header just like ListView
        if (shouldInvalidate) {
            ensurePinnedHeaderLayout(headerViewHolder.itemView);
            currentSection = section;
        }
        return headerViewHolder;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // the list will draw it`s stuff
        super.dispatchDraw(canvas);
        // and then we add the pinned header on top of everything
        if (adapter != null && shouldPin && currentHeaderViewHolder != null) {
            // triangulate the position of the pinned header
            int saveCount = canvas.save();
            // headerOffset is 0 or negative, so translating moves the header up. Clipping to the
            // list width and the header's measured height keeps it within those bounds. Restoring
            // the save count leaves the canvas as super left it.
            canvas.translate(0, headerOffset);
            // set the width of the pinned header to that of our list and cut the too long ones
            canvas.clipRect(0, 0, getMeasuredWidth(), currentHeaderViewHolder.itemView.getMeasuredHeight());
            // draw it
            currentHeaderViewHolder.itemView.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }
    @Override
    public void onDraw(Canvas c) {
    	super.onDraw(c);
    	
    }
    @Override
    public void setAdapter(Adapter adapter) {
    	// Captures the typed adapter and drops the old pinned header before handing the adapter to
    	// RecyclerView.
    	if (adapter instanceof PinnedHeaderRecyclerAdapter) {
    		setAdapter((PinnedHeaderRecyclerAdapter) adapter);
		}
        super.setAdapter(adapter);
    }

    private void setAdapter(PinnedHeaderRecyclerAdapter adapter) {
        this.adapter = adapter;
        currentHeaderViewHolder = null;
    }

    public void setPinHeaders(boolean shouldPinHeaders) {
        shouldPin = shouldPinHeaders;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    /**
     * Reports the last measured pinned header height for grouped lists, and 0 otherwise.
     */
    public int getPinnedHeaderHeight() {
    	if (adapter.isGroupByFlow()) {
    		return currentPinnedHeaderHeight;
    	}
    	return 0;
    }

    /**
     * Lets the view ask the adapter whether rows are grouped into sections; headers are pinned
     * only when they are.
     */
    public interface PinnedHeaderAdapter {

        public boolean isGroupByFlow();
    }

    public void setScrollingDetected(boolean scrollingDetected){
        isScrollingDetected = scrollingDetected;
    }
    public boolean isScrollingDetected(){
        return isScrollingDetected;
    }

    @Override
    public boolean canDispatchTouchEvent(float dX, boolean fromStart, float dY, boolean fromFirstRow) {
        // Refuses a gesture that starts from the first row while swipe-to-refresh could take it,
        // so the pull goes to the refresh layout; every other gesture is accepted.
        return !fromFirstRow || !canEnableSwipeRefreshView();
    }

    private boolean canEnableSwipeRefreshView() {
        // Uses the same test that onScrolled applies to enable the refresh layout, plus a check
        // that a layout manager is known.
        return swipeToRefreshView != null && layoutManager != null && !isLoadMoreHandled() && layoutManager.findFirstVisibleItemPosition() == 0 && getChildAt(0).getTop() <= getPaddingTop();
    }

    private ViewGroup parentScrollView;
    /**
     * Setting a parent turns on the flag reset in onTouchEvent.
     */
    public void setTwoWayScrollingParent(ViewGroup parentViewGroupInstance) {
        this.parentScrollView = parentViewGroupInstance;
    }

    @Override
    public ViewGroup getView() {
        return this;
    }

    /**
     * Always 0, so onScrolled applies no offset to adapter positions.
     */
    private int getHeaderViewsCount() {
        return 0;
    }
}
