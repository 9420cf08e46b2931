/*
 * Draws an indeterminate spinner: a single arc whose sweep grows and then shrinks while the whole
 * arc rotates, repeating while the view is shown. The measure and size callbacks keep the view
 * square and fit the arc's bounds inside it. resetAnimation chains one animator set per step, and
 * each set writes the shared sweep, start angle and rotation fields that onDraw reads. Animation
 * starts on attach or when the view becomes visible, and stops on detach or when it is hidden.
 */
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
    /**
     * Extra rotation added to mStartAngle in onDraw; across all steps it runs from 0 to 720
     * degrees.
     */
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

    protected void init(AttributeSet attributeSet, int defStyle) {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleRect = new RectF();
        // The stroke is 3 dp wide, converted to pixels with the screen density.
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

    /**
     * The arc is drawn at mStartAngle plus the rotation offset, so both the retract animation and
     * the rotate animators move it.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mCircleRect, mStartAngle + mIndeterminateRotateOffset, mIndeterminateSweep, false, mCirclePaint);
    }

    /**
     * Forces a square: the smaller content side sets the size, and padding is added back; for
     * example, 200x120 with 10 px padding on each side gives content 180x100, so the view is
     * 120x120 with mSize 100.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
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
        // The arc rectangle is inset by the stroke thickness from the padded edges, so the stroke
        // is not clipped at the view bounds.
        mCircleRect.set(((float) paddingLeft) + mThickness, ((float) paddingTop) + mThickness, ((float) mSize) - ((float) paddingLeft) - mThickness, ((float) mSize) - ((float) paddingTop) - mThickness);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mSize = w >= h ? h : w;
        updateRectAngleBounds();
    }

    /**
     * Builds one step of the cycle in two halves of (mAnimDuration / mSteps) / 2 ms each; with
     * 2500 ms and 3 steps, integer division gives 416 ms. With 3 steps, maxSweep is 2*360/3 + 15 =
     * 255, and start for step i is -90 + 240*i, which gives -90, 150 and 390.
     */
    private AnimatorSet createIndeterminateAnimator(float step) {
        float animSteps = (float) mSteps;
        final float maxSweep = (((animSteps - 1.0f) * 360.0f) / animSteps) + 15.0f;
        final float start = -90.0f + ((maxSweep - 15.0f) * step);
        // First half: the sweep grows from 15 to maxSweep while the arc's start stays fixed.
        final ValueAnimator frontEndExtend = ValueAnimator.ofFloat(new float[]{15.0f, maxSweep});
        frontEndExtend.setDuration((long) ((mAnimDuration / mSteps) / 2));
        frontEndExtend.setInterpolator(new DecelerateInterpolator(1.0f));
        frontEndExtend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateSweep = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                invalidate();
            }
        });
        frontEndExtend.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                frontEndExtend.removeAllListeners();
                frontEndExtend.cancel();
            }
        });
        // Rotation for the first half, from 240*i to 240*i + 120 when there are 3 steps.
        final ValueAnimator rotateAnimator1 = ValueAnimator.ofFloat(new float[]{(step * 720.0f) / ((float) mSteps), (720.0f * (0.5f + step)) / ((float) mSteps)});
        rotateAnimator1.setDuration((long) ((mAnimDuration / mSteps) / 2));
        rotateAnimator1.setInterpolator(new LinearInterpolator());
        rotateAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateRotateOffset = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });
        rotateAnimator1.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                rotateAnimator1.removeAllListeners();
                rotateAnimator1.cancel();
            }
        });
        // Second half: the start angle moves forward by maxSweep - 15 while the sweep shrinks back
        // to 15, so the tail catches up with the head.
        final ValueAnimator backEndRetract = ValueAnimator.ofFloat(new float[]{start, (start + maxSweep) - 15.0f});
        backEndRetract.setDuration((long) ((mAnimDuration / mSteps) / 2));
        backEndRetract.setInterpolator(new DecelerateInterpolator(1.0f));
        backEndRetract.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mStartAngle = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                // Sweep equals maxSweep minus the distance the start has moved: 255 at the
                // beginning and 15 at the end.
                mIndeterminateSweep = (maxSweep - mStartAngle) + start;
                invalidate();
                // In the last step the start angle runs from 390 to 630, so passing 620 rebuilds
                // and restarts the whole chain; this is what makes the spinner loop.
                if (mStartAngle > 620.0f) {
                    resetAnimation();
                }
            }
        });
        backEndRetract.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                backEndRetract.cancel();
                backEndRetract.removeAllListeners();
            }
        });
        // Rotation for the second half, continuing from 240*i + 120 to 240*(i + 1).
        final ValueAnimator rotateAnimator2 = ValueAnimator.ofFloat(new float[]{(720.0f * (0.5f + step)) / ((float) mSteps), ((step + 1.0f) * 720.0f) / ((float) mSteps)});
        rotateAnimator2.setDuration((long) ((mAnimDuration / mSteps) / 2));
        rotateAnimator2.setInterpolator(new LinearInterpolator());
        rotateAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                mIndeterminateRotateOffset = ((Float) valueAnimator.getAnimatedValue()).floatValue();
            }
        });
        rotateAnimator2.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                rotateAnimator2.removeAllListeners();
                rotateAnimator2.cancel();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        // The extend and the first rotation run together; the retract and the second rotation
        // start only after the first rotation ends.
        animatorSet.play(frontEndExtend).with(rotateAnimator1);
        animatorSet.play(backEndRetract).with(rotateAnimator2).after(rotateAnimator1);
        return animatorSet;
    }

    /**
     * Resets the angle and sweep, cancels any running chain, and starts a new sequence of mSteps
     * step sets, each played after the one before it.
     */
    public void resetAnimation() {
        mStartAngle = -90.0f;
        if (mIndeterminateAnimator != null && mIndeterminateAnimator.isRunning()) {
            mIndeterminateAnimator.cancel();
        }
        mIndeterminateSweep = 15.0f;
        mIndeterminateAnimator = new AnimatorSet();
        AnimatorSet prevSet = null;
        int i = 0;
        while (i < mSteps) {
            AnimatorSet nextSet = createIndeterminateAnimator((float) i);
            AnimatorSet.Builder builder = mIndeterminateAnimator.play(nextSet);
            if (prevSet != null) {
                builder.after(prevSet);
            }
            i++;
            prevSet = nextSet;
        }
        mIndeterminateAnimator.start();
    }

    public void startAnimation() {
        resetAnimation();
    }

    /**
     * Removes the listeners and drops the set, so no further frame updates arrive until
     * resetAnimation runs again.
     */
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

    /**
     * Reacts only when the visibility actually changes, so setting the same value again does not
     * restart the spinner.
     */
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        if (visibility != oldVisibility) {
            if (visibility == View.VISIBLE) {
                resetAnimation();
            } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
                stopAnimation();
            }
        }
    }
}
