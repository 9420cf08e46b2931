/*
 * A holder that never has a swipe layout, so both swipe checks are false and drag stays off.
 */
package com.zoho.creator.customviews.customrecyclerview;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * View holder with no swipe menus and no drag.
 */
public class CustomBaseViewHolderWithoutSwipe extends CustomBaseViewHolder {
    public CustomBaseViewHolderWithoutSwipe(@NonNull View itemView) {
        super(itemView, null);
    }
}
