/*
 * A ProgressBar that can draw progress as a filled pie (mode 2), step its displayed progress
 * toward a target one unit per frame, and notify a listener once the maximum is reached.
 * setProgressByAnimation records the target and direction. Each draw then moves currentProgress
 * one unit toward it until it arrives. The indeterminate drawable is tinted from a custom color, a
 * default color, or the current application's theme.
 */
package com.zoho.creator.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;

import java.util.TimerTask;

public class CustomProgressBar extends ProgressBar{
	
		int backGroundColor = Color.BLACK;
		int progressBarColor = Color.parseColor("#B65A6F");
		/**
		 * A value of 2 switches draw to the pie rendering; any other value uses the normal
		 * ProgressBar drawing.
		 */
		int progressBarMode = 0;
		int newProgress = 0;
		/**
		 * The progress actually shown; while the animation runs it lags behind newProgress and is
		 * what getProgress returns.
		 */
		int currentProgress = 0;
		Paint mPaint;
		Paint mBackgroundPaint;
		RectF mInnerRectF;
		int mViewSize;
		boolean isDecreasingProgress = false;
		boolean isIncreaseProgressByAnimation = false;
		OnMaxReachedListener onMaxReachedListener = null;
		private boolean isZCAppSpecificProgressBar = true;
		private boolean isCustomColor = false;
		
		public CustomProgressBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		/**
		 * Rebuilds both paints from the color fields and reapplies the tint to the current
		 * indeterminate drawable, so setProgressColor also reaches here.
		 */
		public void init()
		{
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setColor(progressBarColor);
			mPaint.setStyle(Paint.Style.FILL);

			mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBackgroundPaint.setColor(backGroundColor);
			mBackgroundPaint.setStyle(Paint.Style.FILL);

			mInnerRectF = new RectF();
			setIndeterminateDrawable(getIndeterminateDrawable());
		}
		
		@Override
		public void setProgress(int proress) {
			setProgressByAnimation(proress, false);
		}
		
		/**
		 * When animated, only one unit is stepped now, and each later draw steps another unit;
		 * without animation the progress jumps straight to the target. The direction is fixed here
		 * from the progress shown before the call.
		 */
		public void setProgressByAnimation(int progress, boolean enableAnimation){
			this.newProgress = progress;
			if(currentProgress > progress){
				isDecreasingProgress = true;
			}else{
				isDecreasingProgress = false;
			}
			isIncreaseProgressByAnimation = enableAnimation;
			if(enableAnimation){
				increaseProgressToTargetProgress();
			}else{
				super.setProgress(progress);
				currentProgress = progress;
				if(progressBarMode == 2){
					invalidate();
				}
			}
		}
		
		public void setCustomProgressBarBackgroundColor(int color){
			this.backGroundColor = color;
			mBackgroundPaint.setColor(color);
			invalidate();
		}

		public boolean isCustomColor() {
			return isCustomColor;
		}

		public void setCustomColor(boolean isCustomColor) {
			this.isCustomColor = isCustomColor;
		}
		
		public int getProgressColor() {
			return progressBarColor;
		}

		public void setProgressColor(int color){
			if(progressBarColor != color){
				progressBarColor = color;
			    // Re-running init rebuilds the paints; the background paint takes backGroundColor
			    // again, so a custom background color is kept.
			    init();
			}
		}
		
		public void setProgressBarMode(int mode)
		{
			progressBarMode = mode;
			if(progressBarMode == 2)
			{
				// Clearing the progress drawable leaves only the arcs that draw paints itself.
				setProgressDrawable(null);
			}
		}
		
		@Override
		public void draw(Canvas canvas)
		{
			if(progressBarMode == 2)
			{
				mViewSize = Math.min(getWidth(), getHeight());
				mInnerRectF.set(0, 0, mViewSize, mViewSize);
				mInnerRectF.offset((getWidth() - mViewSize) / 2, (getHeight() - mViewSize) / 2);
				canvas.drawArc(mInnerRectF, 0, 360, true, mBackgroundPaint);
				int degreeStartAngle = -90;
				// The sweep is computed out of 100 with integer math; for example, 25 gives 90
				// degrees and 33 gives 118 degrees, drawn clockwise from the top.
				int degreeSweepAngle = currentProgress * 360/100;
				canvas.drawArc(mInnerRectF, degreeStartAngle, degreeSweepAngle, true, mPaint);
			}
			else
			{
				super.draw(canvas);
			}
			// The listener fires on every draw while progress is at or above the maximum, not just
			// once.
			if(currentProgress >= getMax()){
				if(onMaxReachedListener != null){
					onMaxReachedListener.onMaxReached(this);
				}
			}else if(isIncreaseProgressByAnimation){
				increaseProgressToTargetProgress();
			}
		}
		
		private void increaseProgressToTargetProgress(){
			// Each step moves one unit and stops when the next step would pass newProgress, so the
			// shown value never overshoots the target.
			if(isDecreasingProgress && (currentProgress-1 >= newProgress)){
				currentProgress = (currentProgress-1);
				super.setProgress(currentProgress);
				if(progressBarMode == 2){
					invalidate();
				}
			}else if(!isDecreasingProgress && ((currentProgress+1) <= newProgress)){
				currentProgress = (currentProgress+1);
				super.setProgress(currentProgress);
				if(progressBarMode == 2){
					invalidate();
				}
			}
		}
		
		public void setOnMaxReachedListener(OnMaxReachedListener onMaxReachedListener){
			this.onMaxReachedListener = onMaxReachedListener;  
		}
		
		public interface OnMaxReachedListener {
		    void onMaxReached(View view);
		}

		@Override
		public int getProgress() {
			return currentProgress;
		}
		class MoveProgressTimerTask extends TimerTask {
			CustomProgressBar progressBar;
			int currentProgress;
			int targetProgress;
			
			MoveProgressTimerTask(){
				
			}
			
			@Override
			public void run() {
				if(progressBar != null){
					if(currentProgress <= targetProgress){
						progressBar.post(new Runnable() {
							@Override
							public void run() {
								if(progressBar != null){
									progressBar.setProgressByAnimation(currentProgress, true);
								}
							}
						});
						currentProgress++;
					}
				}
			}
		}

		/**
		 * Walks down the ContextWrapper chain to find the Activity; returns null if the chain ends
		 * without one.
		 */
		private static Activity scanForActivity(Context context) {
			if (context == null)
				return null;

			if (context instanceof Activity)
				return (Activity) context;
			else if (context instanceof ContextWrapper)
				return scanForActivity(((ContextWrapper) context).getBaseContext());

			return null;
		}

	@Override
	public void setIndeterminateDrawable(Drawable drawable) {
		if (isInEditMode()) {
			return;
		}
		// Tints the given drawable in place and returns before super; mutate keeps the tint from
		// reaching other users of the same drawable state.
		if (isCustomColor) {
			drawable.mutate();
			drawable.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);
			return;
		}
		ZCApplication currentZCApplication = ZOHOCreator.INSTANCE.getCurrentApplication();
		Context appContext = getContext();

		// The default creator color takes priority; otherwise the application's theme sets the
		// color, or a fixed text color when the activity is offline. With no current application
		// the drawable is left untinted.
		if (appContext != null && isZCAppSpecificProgressBar){
			if (ZCBaseDelegate.getHelper(ApplicationUIHelper.class).isDefaultColorForProgressbar(appContext)) {
				drawable.mutate();
				drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.default_creator_theme_color), PorterDuff.Mode.SRC_ATOP);
			} else if (currentZCApplication != null) {
				drawable.mutate();
				int tintColor;
				if (appContext instanceof ZCBaseActivity && ((ZCBaseActivity) appContext).isOfflineMode()) {
					tintColor = ContextCompat.getColor(appContext, R.color.theme_text_color_two);
				} else {
					tintColor = ZCBaseUtilKt.INSTANCE.getThemeTextColor(currentZCApplication.getThemeColor(), scanForActivity(appContext));
				}
				drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
			}
		}

		super.setIndeterminateDrawable(drawable);
	}

	public void setZCAppSpecificProgressBar(boolean isZCAppSpecificProgressBar) {
		this.isZCAppSpecificProgressBar = isZCAppSpecificProgressBar;
	}



}
