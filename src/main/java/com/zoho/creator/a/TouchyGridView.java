/*
 * DynamicGridView that detects a press landing outside every grid item. On such a press it
 * notifies the registered listener and, when hosted by ZohoCreatorDashBoardActivity, that
 * activity, then hands the event to normal dispatch.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

import org.askerov.dynamicgrid.DynamicGridView;

public class TouchyGridView extends DynamicGridView {

    private OnNoItemClickListener listener;
    private Context context;

    public TouchyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener){
        this.listener=listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // position will be AdapterView.INVALID_POSITION if not clicking on an item
        int position = this.pointToPosition((int)ev.getX(), (int)ev.getY());
        // Action 0 is ACTION_DOWN, so one tap on empty space fires once rather than again for the
        // move and up events.
        if (position == GridView.INVALID_POSITION && ev.getAction() == 0){
            if(listener!=null) {
                listener.onNoItemClick();
            }
            if(context instanceof ZohoCreatorDashBoardActivity) {
                ((ZohoCreatorDashBoardActivity) context).touchEventEmptyOnSpaceGridView();
            }
        }

        // Forwarded in every case, so dragging and item clicks keep working after the empty-space
        // callbacks.
        return super.dispatchTouchEvent(ev);
    }



    public interface OnNoItemClickListener {
        void onNoItemClick();
    }
}
