/*
 * Lets an adapter tell the sticky header code whether to pin headers and which builder makes them.
 */
package com.zoho.creator.customviews.customrecyclerview.stickyheader;

/**
 * An adapter that can pin the header of the section at the top of its list.
 */
public interface StickyHeaderAdapterHelper {
    boolean getShouldPinView();

    StickyHeaderLayoutBuilder<StickyHeaderData> getStickyHeaderLayoutBuilder();
}
