// Stand-in for the Lollipin app-lock library's passcode screen (served by no registry here): the
// extra "type" says what it does (AppLock.ENABLE_PINLOCK: enter and confirm a new passcode,
// DISABLE_PINLOCK / UNLOCK_PIN: enter the set one); a screen of the app extends it and may give
// its own layout (getContentView).
package com.github.orangegangsters.lollipin.lib.managers;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AppLockActivity extends AppCompatActivity {

    public static final String EXTRA_TYPE = "type";

    protected int mType = AppLock.UNLOCK_PIN;
    protected String mPinCode = "";
    private String firstEntry = null;
    private int attempts = 0;
    private TextView titleView;
    private EditText pinView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            mType = getIntent().getIntExtra(EXTRA_TYPE, AppLock.UNLOCK_PIN);
        }
        if (getContentView() != 0) {
            setContentView(getContentView());
            titleView = findViewById(android.R.id.title);
            pinView = findViewById(android.R.id.edit);
        } else {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            titleView = new TextView(this);
            pinView = new EditText(this);
            pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            layout.addView(titleView);
            layout.addView(pinView);
            setContentView(layout);
        }
        titleView.setText(mType == AppLock.ENABLE_PINLOCK ? "Enter a new passcode" : "Enter your passcode");
        pinView.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                if (s.length() == getPinLength()) {
                    onPinCodeEntered(s.toString());
                }
            }
        });
    }

    /**
     * The screen's layout, or 0 for the plain one built here; a layout names its title
     * {@code @android:id/title} and its passcode field {@code @android:id/edit}.
     */
    public int getContentView() {
        return 0;
    }

    public int getType() {
        return mType;
    }

    /** The request code the screen was started with (the extra "requestCode"), or -1. */
    public int getRequestCode() {
        return getIntent() == null ? -1 : getIntent().getIntExtra("requestCode", -1);
    }

    public int getPinLength() {
        return 4;
    }

    /** One passcode entered, e.g. by the number keys of the screen. */
    public void onPinCodeEntered(String pinCode) {
        mPinCode = pinCode;
        AppLock appLock = LockManager.getInstance().getAppLock();
        switch (mType) {
            case AppLock.ENABLE_PINLOCK:
                if (firstEntry == null) {
                    firstEntry = pinCode;
                    titleView.setText("Confirm the passcode");
                } else if (firstEntry.equals(pinCode)) {
                    appLock.setPasscode(pinCode);
                    setResult(RESULT_OK);
                    onPinSuccess(attempts);
                    finish();
                } else {
                    firstEntry = null;
                    onPinFailure(++attempts);
                }
                break;
            default:
                if (appLock != null && appLock.checkPasscode(pinCode)) {
                    if (mType == AppLock.DISABLE_PINLOCK) {
                        appLock.setPasscode(null);
                    }
                    setResult(RESULT_OK);
                    onPinSuccess(attempts);
                    finish();
                } else {
                    onPinFailure(++attempts);
                }
        }
        if (pinView != null) {
            pinView.setText("");
        }
    }

    /** Unlocking needs the passcode: Back leaves the app instead of showing the locked screen. */
    @Override
    public void onBackPressed() {
        if (mType == AppLock.UNLOCK_PIN) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    public abstract void showForgotDialog();

    public abstract void onPinFailure(int attempts);

    public abstract void onPinSuccess(int attempts);
}
