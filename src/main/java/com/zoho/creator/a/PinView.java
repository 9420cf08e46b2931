/*
 * TextView for one PIN position that shows either a digit or a bullet character and reports
 * whether the bullet is showing.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PinView extends TextView {

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    String passcodeBullet = "\u2022";


    public void setDigit(int digit) {
        // isBullet is not reset here, so after setDigitAsBullet the flag stays true even once a
        // digit is shown.
        setText(Integer.toString(digit));
    }

    boolean isBullet;

    public void setDigitAsBullet() {
        setText(passcodeBullet);
        isBullet = true;
    }

    public boolean isBullet() {
        return isBullet;
    }
}
