/*
 * Base holder for the custom recycler adapters, carrying an optional SwipeMenuLayout and the flags
 * that swipe handling reads. The swipe directions follow from which menus the layout has. Drag
 * stays off and the threshold stays unset unless a subclass overrides those methods.
 * isSwipeLayoutChange is plain mutable state that whoever rebinds the holder sets and reads.
 */
package com.zoho.creator.customviews.customrecyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder of the custom adapters. A holder built with a SwipeMenuLayout can be swiped open:
 * a left swipe shows the layout's right menu and a right swipe its left menu.
 */
public class CustomBaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * Fixed for the holder's lifetime, and may be null.
     */
    private final SwipeMenuLayout mSwipeMenuLayout;
    private boolean isSwipeLayoutChange;

    public CustomBaseViewHolder(@NonNull View itemView) {
        // Without a layout, both swipe checks return false.
        this(itemView, null);
    }

    public CustomBaseViewHolder(@NonNull View itemView, SwipeMenuLayout swipeMenuLayout) {
        super(itemView);
        mSwipeMenuLayout = swipeMenuLayout;
    }

    /** Null for a holder without swipe menus. */
    public SwipeMenuLayout getMSwipeMenuLayout() {
        return mSwipeMenuLayout;
    }

    /** Set while a rebind comes from a swipe state change, so no change animation runs. */
    public boolean isSwipeLayoutChange() {
        return isSwipeLayoutChange;
    }

    public void setSwipeLayoutChange(boolean swipeLayoutChange) {
        isSwipeLayoutChange = swipeLayoutChange;
    }

    /**
     * Subclasses return true to allow dragging the row.
     */
    public boolean isDragEnabled() {
        return false;
    }

    /** Whether a left swipe opens a menu (the layout's right menu). */
    public boolean isLeftSwipeMenuExists() {
        return mSwipeMenuLayout != null && mSwipeMenuLayout.getMRightMenuLayout() != null;
    }

    /** Whether a right swipe opens a menu (the layout's left menu). */
    public boolean isRightSwipeMenuExists() {
        return mSwipeMenuLayout != null && mSwipeMenuLayout.getMLeftMenuLayout() != null;
    }

    /** Fraction of the list width a swipe must travel; null keeps the touch helper's default. */
    public Float getSwipeThreshold() {
        return null;
    }
}
