/*
 * Extends the support toolbar with a custom drawable state plus flags that toolbar-styling code
 * stores and reads back. setState saves the line state and calls refreshDrawableState, which makes
 * the view rebuild its state through onCreateDrawableState. Only state 1 adds bottom_line, so a
 * background selector keyed on that attribute shows or drops the line. The mode, line and shadow
 * flags and the search helper are plain holders: nothing here acts on them.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.zoho.creator.ui.base.interfaces.SearchUIClientHelper;

/**
 * The toolbar CustomToolBarUtil lays out: it keeps the toolbar state (back, done, close buttons),
 * whether a line is drawn at its bottom (the bottom_line drawable state its background reads) and
 * the search layout shown in it.
 */
public class CustomSupportToolbar extends Toolbar {

    /**
     * Single-attribute set that is merged into the view's drawable state while the line is on.
     */
    private static final int[] STATE_BOTTOM_LINE = {R.attr.bottom_line};

    private int toolbarMode = 0;
    // 1: the bottom line is drawn; 2: no line.
    private int state = 2;
    /**
     * Kept apart from state: setting this flag changes nothing that is drawn here, only state
     * does.
     */
    private boolean isBottomLineShouldDrawn = false;
    private boolean isHideShadowIfAvailable = false;
    private SearchUIClientHelper searchUIClientHelper;

    public CustomSupportToolbar(Context context) {
        super(context);
    }

    public CustomSupportToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSupportToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setState(int state) {
        this.state = state;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes into the array it is given
        // and needs room for bottom_line. Any state but 1 returns the parent's state unchanged.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (state == 1) {
            mergeDrawableStates(drawableState, STATE_BOTTOM_LINE);
        }
        return drawableState;
    }

    public int getToolbarMode() {
        return toolbarMode;
    }

    public void setToolbarMode(int toolbarMode) {
        this.toolbarMode = toolbarMode;
    }

    public boolean getIsLineDrawnAtBottom() {
        return isBottomLineShouldDrawn;
    }

    public void setIsBottomLineShouldDrawn(boolean isBottomLineShouldDrawn) {
        this.isBottomLineShouldDrawn = isBottomLineShouldDrawn;
    }

    public boolean getIsHideShadowIfAvailable() {
        return isHideShadowIfAvailable;
    }

    public void setIsHideShadowIfAvailable(boolean isHideShadowIfAvailable) {
        this.isHideShadowIfAvailable = isHideShadowIfAvailable;
    }

    public SearchUIClientHelper getSearchUIClientHelper() {
        return searchUIClientHelper;
    }

    public void setSearchUIClientHelper(SearchUIClientHelper searchUIClientHelper) {
        this.searchUIClientHelper = searchUIClientHelper;
    }
}
