/*
 * RelativeLayout first places the children as usual. Then, only when the title-parent flag is set
 * and the parent is a View, each child is moved sideways so that its centre lines up with the
 * centre of the parent's width, while it stays inside this layout's bounds.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The title layouts of the custom toolbar. The title parent layout of a centred title places its
 * children in the middle of the whole toolbar, not of the room the back and done buttons leave.
 */
public class CustomRelativeLayout extends RelativeLayout {

    /**
     * Off by default, so the layout behaves as a plain RelativeLayout until the setter turns it
     * on.
     */
    private boolean isToolbarTitleParentLayout = false;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIsThisLayoutIsToolbarTitleParentLayout(boolean isToolbarTitleParentLayout) {
        this.isToolbarTitleParentLayout = isToolbarTitleParentLayout;
        // Lays out again so the shift is applied, or undone, at once rather than on the next
        // change.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!isToolbarTitleParentLayout || !(getParent() instanceof View)) {
            return;
        }
        int toolbarWidth = ((View) getParent()).getWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            // The child's left edge in this layout that centres it in the toolbar, kept inside this layout.
            int left = Math.max(0, Math.min(getWidth() - width, (toolbarWidth - width) / 2 - getLeft()));
            // Only left and right change, and the top and bottom RelativeLayout chose stay. For
            // example, with parent width 400, this layout at left 60 with width 280, and a child
            // of width 100: (400 - 100) / 2 - 60 = 90, which is within 0..180, so the child sits
            // at 150..250 in the parent.
            child.layout(left, child.getTop(), left + width, child.getBottom());
        }
    }
}
