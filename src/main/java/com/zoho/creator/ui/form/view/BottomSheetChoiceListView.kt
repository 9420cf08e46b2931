/*
 * A ListView for bottom sheets that keeps touch gestures for itself while its content can scroll.
 * Both onInterceptTouchEvent and onTouchEvent ask the parent to stop intercepting in that case, so
 * the containing sheet does not take the drag. When the list cannot scroll, events flow normally
 * and the parent may intercept.
 */
package com.zoho.creator.ui.form.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView

class BottomSheetChoiceListView constructor(context:Context,attributeSet:AttributeSet):ListView(context,attributeSet) {

     override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        if (canScrollVertically(this)) {
            // Must be set on every event, because the parent's disallow flag is reset when each
            // gesture ends.
            this.parent.requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(motionEvent)
    }

    /**
     * Reports false for a null or empty list; true whenever the first row is not flush at the top
     * or the list can still scroll down.
     */
    fun canScrollVertically(listView: AbsListView?): Boolean {
        if (listView != null) {
            val childCount = listView.childCount

            if (childCount > 0) {
                val firstElement =
                    !((listView.firstVisiblePosition == 0) && (listView.getChildAt(0).top == 0))
                val lastElement =
                    listView.canScrollVertically(1)

                return firstElement || lastElement
            }
        }
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {

      if (canScrollVertically(this)) {
          this.parent.requestDisallowInterceptTouchEvent(true)
      }

        return super.onInterceptTouchEvent(ev)
    }
}
