/*
 * A LinearLayout that works out soft keyboard visibility on each measure pass by comparing the
 * display height with the visible window frame, and reports each show or hide change to one
 * listener. A back key release seen before the IME also reports a hide and notifies a separate
 * back listener. The shared isKeyboardShown flag makes each change fire only once.
 */
package com.zoho.creator.ui.base;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class SoftKeyboardHandledLinearLayout extends LinearLayout {
	/**
	 * Set on show and cleared on hide, so repeated measures or back presses don't repeat a
	 * callback.
	 */
	private boolean isKeyboardShown;
	private Context context = null;
	private Rect r = new Rect();
	private int deviceHeight = 0;
	private int heightDiff = 0;
	private SoftKeyboardVisibilityChangeListener listener;
	private OnBackPressedListener backKeyListener = null;

	public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Only the release is handled, so one press and release reports once.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (backKeyListener != null) {
				backKeyListener.onBackKeyPressed();
			}
			// A focused edit text means the keyboard is up and back will close it
			if(context instanceof ZCBaseActivity && ((ZCBaseActivity)context).getCurrentFocus() instanceof ZCCustomEditText) {
				isKeyboardShown = true;
			}
			if (isKeyboardShown) {
				isKeyboardShown = false;
				if(listener != null) {
					listener.onSoftKeyboardHide();
				}
			}
		}
		// The event is always passed on, so the IME still gets the back key and closes the
		// keyboard.
		return super.dispatchKeyEventPreIme(event);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		final int actualHeight = getHeight();
		getWindowVisibleDisplayFrame(r);
		deviceHeight = getResources().getDisplayMetrics().heightPixels;
		// Space hidden from the visible frame; above 200dp it is taken as the soft keyboard
		heightDiff = deviceHeight - (r.bottom - r.top);
		// With a 1920px display and a 1100px visible frame, the difference is 820px. At density 3,
		// 200dp is 600px, so this counts as shown.
		if (heightDiff > ZCBaseUtil.dp2px(200, context)) {
			if (!isKeyboardShown) {
				isKeyboardShown = true;
				if(listener != null){
					this.listener.onSoftKeyboardShow();
				}
			}
		} else if (isKeyboardShown) {
			isKeyboardShown = false;
			if (listener != null) {
				this.listener.onSoftKeyboardHide();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
		this.listener = listener;
	}

	public void setOnBackPressedListener(OnBackPressedListener listener) {
		this.backKeyListener = listener;
	}

	public interface SoftKeyboardVisibilityChangeListener {
		public void onSoftKeyboardShow();

		public void onSoftKeyboardHide();
	}

	public interface OnBackPressedListener {
		public void onBackKeyPressed();
	}
	
	/**
	 * Changes the flag without calling any listener.
	 */
	public void setKeyboardShown(boolean shown) {
		isKeyboardShown = shown;
	}
	
	public boolean getKeyboardState() {
		return isKeyboardShown;
	}
}
