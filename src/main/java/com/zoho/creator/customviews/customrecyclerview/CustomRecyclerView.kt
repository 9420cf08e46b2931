/*
 * RecyclerView that accepts only AbstractBaseAdapter and adds touch interceptors, an optional
 * height cap and a layout manager callback. When the layout manager implements
 * CustomLayoutManagerCallback, this view passes it itself and the current adapter, then forwards
 * each scroll and each draw after the children. CustomLinearLayoutManager uses this to paint its
 * pinned header. init attaches an ItemTouchHelper and a custom item animator.
 */
package com.zoho.creator.customviews.customrecyclerview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemAnimator.ItemAnimatorFinishedListener

class CustomRecyclerView : RecyclerView {
    private val mFinishedAnimationListenerList = mutableListOf<ItemAnimatorFinishedListener>()
    private val internalAnimationFinishedListener: ItemAnimatorFinishedListener =
        ItemAnimatorFinishedListener {
            // Posted, so the check runs after the current animator callback returns.
            post { checkAndDispatchAnimationFinishCallback() }
        }

    /**
     * Returning true from it drops the event before any child or this view sees it.
     */
    internal var onDispatchTouchEventInterceptor: OnTouchListener? = null
    var mTouchEventInterceptor: OnTouchListener? = null
    /**
     * -1 means no cap.
     */
    var maxHeight = -1
    var layoutManagerCallback: CustomLayoutManagerCallback? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        ItemTouchHelper(CustomItemTouchHelperCallback(this)).attachToRecyclerView(this)
        itemAnimator = CustomItemAnimator()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // Null is let through so the adapter can be cleared, and the callback is then given null.
        if (adapter == null || adapter is AbstractBaseAdapter<*>) {
            super.setAdapter(adapter)
            layoutManagerCallback?.setAdapter(adapter as AbstractBaseAdapter<*>?)
        } else {
            throw IllegalArgumentException("Not a expected adapter")
            //no i18n
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (onDispatchTouchEventInterceptor != null && onDispatchTouchEventInterceptor!!.onTouch(
                this,
                event
            )
        ) {
            // Returning false on a down means this view is not sent the rest of that gesture.
            return false
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Same rule as dispatchTouchEvent, applied after the children have declined the event.
        if (mTouchEventInterceptor != null && mTouchEventInterceptor!!.onTouch(this, e)) {
            return false
        }
        return super.onTouchEvent(e)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Capped only when the parent spec is not EXACTLY and maxHeight is smaller. For example,
        // maxHeight 400 with AT_MOST 1000 measures with AT_MOST 400, and EXACTLY 1000 is left as
        // is. UNSPECIFIED with size 0 is never capped.
        if (maxHeight != -1 && MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY && maxHeight < MeasureSpec.getSize(
                heightSpec
            )
        ) {
            val maxHeightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            super.onMeasure(widthSpec, maxHeightSpec)
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // super first, so the callback's header is drawn over the items.
        super.dispatchDraw(canvas)
        if (layoutManagerCallback != null) {
            layoutManagerCallback?.dispatchOnDraw(canvas)
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        if (layoutManagerCallback != null) {
            layoutManagerCallback?.onScrolled(dx, dy)
        }
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        // A layout manager that does not implement the callback clears the previous one.
        super.setLayoutManager(layout)
        if (layout is CustomLayoutManagerCallback) {
            layoutManagerCallback = layout
        } else {
            layoutManagerCallback = null
        }
        layoutManagerCallback?.setRecyclerView(this)
        // An adapter set before the layout manager still reaches the callback here.
        if (layoutManagerCallback != null && adapter is AbstractBaseAdapter<*>) {
            layoutManagerCallback?.setAdapter(adapter as AbstractBaseAdapter<*>?)
        }
    }

    private fun checkAndDispatchAnimationFinishCallback() {
        // Dispatch only once the item animator has stopped running.
        val itemAnimator = itemAnimator
        // isRunning with a listener also registers it to run when animations end, so this
        // re-checks until the animator is idle.
        if (itemAnimator != null && itemAnimator.isRunning(internalAnimationFinishedListener)) {
            return
        }
        dispatchRegisteredAnimationFinishedListener()
    }

    private fun dispatchRegisteredAnimationFinishedListener() {
        // Each listener is removed after it is called, so a registration fires once.
        val itr = mFinishedAnimationListenerList.iterator() as MutableIterator<ItemAnimatorFinishedListener>
        while (itr.hasNext()) {
            val listener: ItemAnimatorFinishedListener = itr.next() as ItemAnimatorFinishedListener
            listener.onAnimationsFinished()
            itr.remove()
        }
    }

    /**
     * Implemented by layout managers that need the view, its adapter and its scroll and draw
     * events.
     */
    interface CustomLayoutManagerCallback {
        fun onScrolled(dx: Int, dy: Int)
        fun setAdapter(adapter: AbstractBaseAdapter<*>?)
        fun setRecyclerView(recyclerView: CustomRecyclerView?)
        fun dispatchOnDraw(canvas: Canvas)
    }
}
