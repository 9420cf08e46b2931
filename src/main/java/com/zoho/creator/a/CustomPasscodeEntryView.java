/*
 * Builds a row of passcode pins, adding one PinView per digit and removing the last one per
 * delete. A new pin first shows its digit. When a further digit arrives, the previous pin
 * contracts, turns into a bullet and expands again. If no digit follows, a timer turns the pin
 * into a bullet 1500 ms after it has expanded. The field children counts digits separately from
 * the real child views, and clearPin(true) relies on that count. Animations and layout transitions
 * run only above API level 21; on older versions the previous pin simply becomes a bullet straight
 * away.
 */
package com.zoho.creator.a;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zoho.bookings.a.R;

public class CustomPasscodeEntryView extends LinearLayout {

    /**
     * Number of digits entered so far. addDigit and deleteDigit keep it, and it never drops below
     * zero; getChildren exposes it.
     */
    int children = 0;
    /**
     * Default pin text color, which the three-argument constructor can override from the layout
     * attribute.
     */
    private int mTextColorId = getResources().getColor(R.color.lp_white_text);
    private Context mContext;
    float scale = 0;

    public CustomPasscodeEntryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
        initializeView();
    }

    public CustomPasscodeEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomPasscodeEntryView);
        // Reads the first attribute of the CustomPasscodeEntryView styleable and keeps the
        // resource default when the layout does not set it.
        mTextColorId = typedArray.getColor(0, mTextColorId);
        typedArray.recycle();
        initializeView();
    }

    public void initializeView() {
        // Screen density, used in addDigit to turn the 25 dp pin size into pixels.
        scale = getResources().getDisplayMetrics().density;
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(LayoutTransition.DISAPPEARING, 75);
        layoutTransition.setDuration(LayoutTransition.CHANGING, 100);

        // The layout transition is installed only above API 21. APPEARING is turned off because
        // addDigit runs its own expand animation on new pins.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
            setLayoutTransition(layoutTransition);
        }
    }

    public void addDigit(int digit) {
        children++;
        // Each pin is a 25 dp square; at density 2.0 that is (int) 50.0 = 50 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (25 * scale), (int) (25 * scale));

        final PinView pin = (PinView) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.password_bullet_view, null);

        final Animator AnimatorExpandLetter = AnimatorInflater.loadAnimator(mContext, R.animator.lp_expand_letter);
        final Animator AnimatorExpandBullet = AnimatorInflater.loadAnimator(mContext, R.animator.lp_expand_bullet);
        final Animator AnimatorContractLetter = AnimatorInflater.loadAnimator(mContext, R.animator.lp_contract_letter);

        pin.setDigit(digit);
        pin.setTextColor(mTextColorId);

        // Last pin before the new one is added. On an empty row this is index -1, for which
        // getChildAt gives null.
        final PinView prev = (PinView) getChildAt(getChildCount() - 1);

        // The contract and bullet-expand animators target the previous pin only while it still
        // shows a digit.
        if (prev != null && !prev.isBullet) {
            AnimatorContractLetter.setTarget(prev);
            AnimatorExpandBullet.setTarget(prev);
        }

        addView(pin, params);
        pin.setVisibility(View.VISIBLE);

        AnimatorExpandLetter.setTarget(pin);

        // Once the new digit has expanded, waits 1500 ms. If the pin is still a digit, it shrinks,
        // becomes a bullet at the end of the shrink and expands again 200 ms into the set.
        AnimatorExpandLetter.addListener(new AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final Animator AnimatorShrink = AnimatorInflater.loadAnimator(mContext, R.animator.lp_contract_letter);
                final Animator AnimatorShow = AnimatorInflater.loadAnimator(mContext, R.animator.lp_expand_letter);
                final AnimatorSet animatorSet = new AnimatorSet();
                // Turn the shown digit into a bullet after a short delay
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (!pin.isBullet()) {
                            AnimatorShrink.setTarget(pin);
                            AnimatorShow.setTarget(pin);
                            AnimatorShrink.addListener(new AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    pin.setDigitAsBullet();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }
                            });
                            AnimatorShow.setStartDelay(200);
                            animatorSet.playTogether(AnimatorShrink, AnimatorShow);
                            animatorSet.start();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

        });

        // After the previous pin has contracted, it is switched to a bullet and then expanded, so
        // the change of content happens while it is collapsed.
        AnimatorContractLetter.addListener(new AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (prev != null) {
                    prev.setDigitAsBullet();
                    AnimatorExpandBullet.start();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        AnimatorSet animatorSet = new AnimatorSet();
        if (Build.VERSION.SDK_INT > 21) {
            if (prev != null) {
                AnimatorExpandLetter.setStartDelay(0);
                animatorSet.playTogether(AnimatorExpandLetter, AnimatorContractLetter);
                animatorSet.start();
            } else {
                animatorSet.playTogether(AnimatorExpandLetter);
                animatorSet.start();
            }
        } else {
            // No animators start on these versions. The previous pin becomes a bullet at once, and
            // nothing here turns the newest pin into a bullet until another digit is added.
            if (prev != null) {
                prev.setDigitAsBullet();
            }
        }
    }

    public void deleteDigit() {
        // Floors the digit count at zero so repeated deletes on an empty row keep it valid.
        if (children > 0) {
            children--;
        }
        final Animator AnimatorShrink = AnimatorInflater.loadAnimator(mContext, R.animator.lp_contract_letter);

        // Removes only the last pin. Above API 21 the installed DISAPPEARING transition animates
        // the removal over 75 ms.
        if (getChildCount() > 0) {
            removeView(getChildAt(getChildCount() - 1));
        }
    }

    public void clearPin(boolean animate) {
        if (animate) {
            // Each deleteDigit call lowers the count by one, so the loop ends after as many calls
            // as there are digits.
            while (getChildren() > 0) {
                deleteDigit();
            }
        } else {
            removeAllViews();
            children = 0;
        }
    }

    /**
     * Returns the digit count, not getChildCount().
     */
    public int getChildren() {
        return children;
    }
}
