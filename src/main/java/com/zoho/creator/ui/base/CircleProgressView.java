package com.zoho.creator.ui.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class CircleProgressView extends View {
    private Paint mCirclePaint;
    private RectF mCircleRect;
    private AnimatorSet mIndeterminateAnimator;
    private float mIndeterminateRotateOffset;
    private float mIndeterminateSweep;
    private int mAnimDuration;
    private int mCircleColor;
    private int mSize;
    private int mSteps;
    private float mStartAngle;
    private float mThickness;

    public CircleProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet, 0);
    }

    protected void init(AttributeSet attributeSet, int i) {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleRect = new RectF();
        mThickness = getResources().getDisplayMetrics().density * 3;
        mCircleColor = ZCBaseUtil.getThemeColor(getContext());
        mAnimDuration = 2500;
        mSteps = 3;
        mStartAngle = -90.0f;
        setPaint();
    }

    private void setPaint() {
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(mThickness);
        mCirclePaint.setStrokeCap(Paint.Cap.BUTT);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mCircleRect, mStartAngle + mIndeterminateRotateOffset, mIndeterminateSweep, false, mCirclePaint);
    }

    protected void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int measuredWidth = getMeasuredWidth() - horizontalPadding;
        int measuredHeight = getMeasuredHeight() - verticalPadding;
        if (measuredWidth < measuredHeight) {
            measuredHeight = measuredWidth;
        }
        mSize = measuredHeight;
        setMeasuredDimension(horizontalPadding + measuredHeight, measuredHeight + verticalPadding);
        updateRectAngleBounds();
    }

    private void updateRectAngleBounds() {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        mCircleRect.set(((float) paddingLeft) + mThickness, ((float) paddingTop) + mThickness, ((float) mSize) - ((float) paddingLeft) - mThickness, ((float) mSize) - ((float) paddingTop) - mThickness);
    }

    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        mSize = i >= i2 ? i2 : i;
        updateRectAngleBounds();
    }

    private AnimatorSet createIndeterminateAnimator(float f) {
        float f3 = (float) mSteps;
        final float f4 = (((f3 - 1.0f) * 360.0f) / f3) + 15.0f;
        final float f5 = -90.0f + ((f4 - 15.0f) * f);
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(new float[]{15.0f, f4});
        valueAnimator.setDuration((long) ((mAnimDuration / mSteps) / 2));
        valueAnimator.setInterpolator(new DecelerateInterpolator(1.0f));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateSweep = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                valueAnimator.removeAllListeners();
                valueAnimator.cancel();
            }
        });
        final ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(new float[]{(f * 720.0f) / ((float) mSteps), (720.0f * (0.5f + f)) / ((float) mSteps)});
        valueAnimator2.setDuration((long) ((mAnimDuration / mSteps) / 2));
        valueAnimator2.setInterpolator(new LinearInterpolator());
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateRotateOffset = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });
        valueAnimator2.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                valueAnimator2.removeAllListeners();
                valueAnimator2.cancel();
            }
        });
        final ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(new float[]{f5, (f5 + f4) - 15.0f});
        valueAnimator3.setDuration((long) ((mAnimDuration / mSteps) / 2));
        valueAnimator3.setInterpolator(new DecelerateInterpolator(1.0f));
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mStartAngle = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                mIndeterminateSweep = (f4 - mStartAngle) + f5;
                invalidate();
                if (mStartAngle > 620.0f) {
                    resetAnimation();
                }
            }
        });
        valueAnimator3.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                valueAnimator3.cancel();
                valueAnimator3.removeAllListeners();
            }
        });
        final ValueAnimator valueAnimator4 = ValueAnimator.ofFloat(new float[]{(720.0f * (0.5f + f)) / ((float) mSteps), ((f + 1.0f) * 720.0f) / ((float) mSteps)});
        valueAnimator4.setDuration((long) ((mAnimDuration / mSteps) / 2));
        valueAnimator4.setInterpolator(new LinearInterpolator());
        valueAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateRotateOffset = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });
        valueAnimator4.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                valueAnimator4.removeAllListeners();
                valueAnimator4.cancel();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator).with(valueAnimator2);
        animatorSet.play(valueAnimator3).with(valueAnimator4).after(valueAnimator2);
        return animatorSet;
    }

    public void resetAnimation() {
        mStartAngle = -90.0f;
        if (mIndeterminateAnimator != null && mIndeterminateAnimator.isRunning()) {
            mIndeterminateAnimator.cancel();
        }
        mIndeterminateSweep = 15.0f;
        mIndeterminateAnimator = new AnimatorSet();
        AnimatorSet animatorSet = null;
        int i = 0;
        while (i < mSteps) {
            AnimatorSet createIndeterminateAnimator = createIndeterminateAnimator((float) i);
            AnimatorSet.Builder play = mIndeterminateAnimator.play(createIndeterminateAnimator);
            if (animatorSet != null) {
                play.after(animatorSet);
            }
            i++;
            animatorSet = createIndeterminateAnimator;
        }
        mIndeterminateAnimator.start();
    }

    public void startAnimation() {
        resetAnimation();
    }

    public void stopAnimation() {
        if (mIndeterminateAnimator != null) {
            mIndeterminateAnimator.cancel();
            mIndeterminateAnimator.removeAllListeners();
            mIndeterminateAnimator = null;
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public void setVisibility(int i) {
        int visibility = getVisibility();
        super.setVisibility(i);
        if (i != visibility) {
            if (i == View.VISIBLE) {
                resetAnimation();
            } else if (i == View.GONE || i == View.INVISIBLE) {
                stopAnimation();
            }
        }
    }
}
