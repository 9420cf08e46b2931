/*
 * Gives the ZML layouts one measuring and layout-param contract, so a layout can size and place
 * real views and virtual layouts alike.
 */
package com.zoho.creator.zml.android.ui;

import com.zoho.creator.zml.android.util.IView;

/**
 * A part of a ZML layout that takes VirtualLayout params, padding and a measure pass: either a
 * real view or a VirtualLayout. Declared in Java so that implementers override the getters while
 * Kotlin callers read them as properties (defaultLayoutParams).
 */
public interface IZMLView extends IView {

    VirtualLayout.VirtualLayoutParams getDefaultLayoutParams();

    void setLayoutParams(VirtualLayout.VirtualLayoutParams params);

    void setPadding(int left, int top, int right, int bottom);

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    int getMeasuredWidth();

    int getMeasuredHeight();
}
