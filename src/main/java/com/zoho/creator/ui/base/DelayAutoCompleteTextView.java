/*
 * Waits for a pause in typing before running autocomplete filtering, and shows an optional
 * progress bar while a filter runs. Each call to performFiltering shows the indicator and
 * reschedules one pending message. The handler runs the inherited filter when that message fires,
 * and onFilterComplete hides the indicator again.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Customised AutoCompleteTextView to hold a loadingindicator and auto complete delay
 */

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Delay in milliseconds between the last filter request and the real filtering; it stays 750
     * unless setAutoCompleteDelay changes it.
     */
    private int mAutoCompleteDelay = 750;

    private ProgressBar mLoadingIndicator;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the superclass filter directly, so the delaying override is not entered again.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Dropping the pending message means keystrokes 200 ms apart with a 750 ms delay filter
        // only once, 750 ms after the last one.
        mHandler.removeMessages(100);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(100, text), mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back closes any open dropdown and drops focus. Returning true keeps the key from going
        // on to the input method.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if(isPopupShowing())
            {
            	dismissDropDown();
            }
            this.clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
