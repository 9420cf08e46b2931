/*
 * Adds ordered children to IZMLView. Children are read back by index, from 0 to below
 * getInternalChildCount, and a flag sets right-to-left arrangement.
 */
package com.zoho.creator.zml.android.ui;

import com.zoho.creator.zml.android.util.IView;

/**
 * A ZML layout that holds other parts in order and can swap one for a refreshed one.
 */
public interface IZMLViewGroup extends IZMLView {

    void addView(IView child);

    void updateChild(IView newChild, IView oldChild);

    int getInternalChildCount();

    IView getInternalChildAt(int index);

    void setRTLSupported(boolean isRTLSupported);

    /**
     * Places the children inside the given edges. Real views are placed by View.layout; only a
     * VirtualLayout, which is no view, does its work here.
     */
    default void layout(boolean changed, int left, int top, int right, int bottom) {
    }
}
