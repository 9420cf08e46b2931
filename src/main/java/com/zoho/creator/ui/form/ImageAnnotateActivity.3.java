package com.zoho.creator.ui.form;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;

/**
 * Every view added to rel carries a Boolean tag: false marks a DrawView shape and true marks a
 * TextRelativeLay text box. Each cast below depends on that tag.
 */
public class ImageAnnotateActivity extends ZCBaseActivity {

    public static float scale;
    RelativeLayout rel = null;
    int textCount = 0;
    View previousView = null, currentView = null;
    LinearLayout compLayoutParent;
    boolean isRectCircleWindowOpened;
    boolean isLineArrowWindowOpened;
    RelativeLayout rectCirclePopUp;
    RelativeLayout linArrowPopUp;
    LinearLayout colorPopup;
    RelativeLayout sizePopup;
    RelativeLayout colorInPropertiesBar, sizeInPropertiesBar;
    ZCCustomTextView deleteInPropertiesBar;
    boolean isColorWindowOpened;
    boolean isSizeWindowOpened;
    int currentlySelectedColor;
    ZCCustomTextView shapesizeicon;
    RelativeLayout textsizelayout;
    TextView textinprop;
    private boolean isRectAnimRunning;
    private boolean islineAnimRunning;
    private boolean isColorAnimRunning;
    private boolean isSizeAnimRunning;
    ImageView img1;
    Toolbar toolbar;
    private boolean isModified = false;
    Drawable colorPopUpSelectedColorBackgroundDrawable;
    int deviceWidthSmall;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unsaved annotations ask for confirmation first. Only the positive button leaves the
        // screen, and the negative button just closes the dialog.
        if (isModified) {
            final AlertDialog alert = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(this, "",
                    getResources().getString(R.string.form_photoannotation_warning_allannotationsdiscard),
                    getResources().getString(R.string.ui_label_ok));
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelEdit();
                    alert.dismiss();
                }
            });
            ZCBaseUtil.getAlertDialogButton(alert, DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
        } else {
            cancelEdit();
        }
    }

    /**
     * Builds the result for the caller. DONE reports whether an annotated image object is
     * currently stored in ZCBaseUtil.
     */
    private void cancelEdit() {
        Intent intent = new Intent();
        if (ZCBaseUtil.getUserObject("ANNOTATED_IMAGE") != null) {
            intent.putExtra("DONE", true);
        } else {
            intent.putExtra("DONE", false);
        }
        // IS_IMAGE_SET_PROCESS echoes the caller's IS_CANCEL_REQUIRED flag and defaults to false
        // when it is absent.
        intent.putExtra("IS_IMAGE_SET_PROCESS", getIntent().getBooleanExtra("IS_CANCEL_REQUIRED", false));
        // The onload case takes precedence over the cancel flag. It returns RESULT_FIRST_USER with
        // its own intent, so DONE and IS_IMAGE_SET_PROCESS are not sent in that case.
        if (getIntent().hasExtra("IS_ONLOAD_CALL") && getIntent().getExtras().getBoolean("IS_ONLOAD_CALL")) {
            // Onload call: report an empty captured image path for the field
            Intent onLoadIntent = new Intent();
            onLoadIntent.putExtra("CAPTURED_IMAGE_FILE_PATH", "");
            if (getIntent().hasExtra("FIELD_ID")) {
                onLoadIntent.putExtra("FIELD_ID", getIntent().getExtras().getString("FIELD_ID"));
            }
            setResult(RESULT_FIRST_USER, onLoadIntent);
        } else if (getIntent().hasExtra("IS_CANCEL_REQUIRED")
                && getIntent().getBooleanExtra("IS_CANCEL_REQUIRED", false)) {
            setResult(RESULT_CANCELED, intent);
        } else {
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * A null bitmap is ignored, so the image already shown stays in place.
     */
    public void setBitmap(Bitmap bmp) {
        if (bmp != null) {
            img1.setImageBitmap(bmp);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The system dimension is looked up by name. If it is not found, the identifier is 0 and
        // the height falls back to 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * The focused view is demoted to the unfocused state. After the first line previousView and
     * currentView refer to the same view, so the checks below that read currentView see the same
     * text box.
     */
    void setpreviousViewToNormalState() {
        previousView = currentView;

        if (previousView != null) {
            if (!(Boolean) previousView.getTag()) {

                ((DrawView) previousView).setHasGainedFocus(false);
                previousView.invalidate();
            } else {

                ((TextRelativeLay) previousView).setHasGainedFocus(false);
                ((TextRelativeLay) previousView).setBackgroundResource(0);
                ((TextRelativeLay) previousView).getChildAt(0).clearFocus();
                ((TextRelativeLay) previousView).isKeyBoardShown = false;
                ((EditText) ((TextRelativeLay) previousView).getChildAt(0)).setCursorVisible(false);
                // The keyboard is hidden only if some view still has window focus.
                hideKeyboard();

                // An empty text box is dropped when it loses focus
                if ((EditText) ((TextRelativeLay) previousView).getChildAt(0) == null
                        || (((EditText) ((TextRelativeLay) currentView).getChildAt(0)).getText() != null && ((EditText) ((TextRelativeLay) currentView).getChildAt(0)).length() == 0)) {

                    // textCount tracks the live text boxes, so it must drop together with the view
                    // removal.
                    textCount--;
                    rel.removeView(currentView);
                }

            }

        }

    }

    /**
     * The running flag drops repeat calls until the current slide finishes. With deviceWidthSmall
     * 700 and scale 2: 700/7 = 100 by integer division, minus 20 gives 80, times 2 gives 160. Only
     * that term is negated, and (int)(0.5*2) = 1 is added, so the target is -159.
     */
    void hideRectPopupWindow() {

        if (!isRectAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(rectCirclePopUp, "translationY",
                    0, -(int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 2 + (int) (0.5 * scale));
            oa.setDuration(200); // animation duration in miliseconds
            // The flag is set before start and cleared in onAnimationEnd, which runs later on the
            // UI thread. The opened flag is cleared at once, so callers treat the popup as closed
            // while it is still sliding away.
            isRectAnimRunning = true;
            oa.start();
            isRectCircleWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The popup becomes GONE only after it has slid out of view. Until then it
                    // still takes space and touches.
                    rectCirclePopUp.setVisibility(View.GONE);
                    isRectAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Here the whole expression is negated, including the 0.5*scale term. With the same 700 and 2
     * the target is -(160 + 1) = -161.
     */
    void hideLinePopupWindow() {
        if (!islineAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(linArrowPopUp, "translationY",
                    0, -((int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 2 + (int) (0.5 * scale)));
            oa.setDuration(200); // animation duration in miliseconds
            islineAnimRunning = true;
            oa.start();
            isLineArrowWindowOpened = false;
            // The toolbar is raised again after compLayoutParent so it stays above it.
            toolbar.bringToFront();
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    linArrowPopUp.setVisibility(View.GONE);
                    islineAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * The distance is a fixed 166 scaled units. With scale 2 that is -332.
     */
    void hideColorPopupWindow() {
        if (!isColorAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(colorPopup, "translationY",
                    0, -(int) (scale * 166));
            oa.setDuration(200); // animation duration in miliseconds
            isColorAnimRunning = true;
            oa.start();
            isColorWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    colorPopup.setVisibility(View.GONE);
                    isColorAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    /**
     * This popup uses four times the item step. With 700 and 2: 80*4 = 320 negated, plus 1, gives
     * -319.
     */
    void hideSizePopupWindow() {
        if (!isSizeAnimRunning) {
            compLayoutParent.bringToFront();
            ObjectAnimator oa = ObjectAnimator.ofFloat(sizePopup, "translationY",
                    0, -(int) (((float) (deviceWidthSmall / 7)) - (10f * scale)) * 4 + (int) (0.5 * scale));
            oa.setDuration(200); // animation duration in miliseconds
            isSizeAnimRunning = true;
            oa.start();
            isSizeWindowOpened = false;
            // animation listener, called when animation is finished
            oa.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sizePopup.setVisibility(View.GONE);
                    isSizeAnimRunning = false;
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }

    /**
     * Which size control is shown depends on the selected view's tag. Shapes show the shape size
     * icon, and text boxes show the text size row with their current textSize.
     */
    void showPropertiesBar() {
        colorInPropertiesBar.setVisibility(View.VISIBLE);
        sizeInPropertiesBar.setVisibility(View.VISIBLE);
        deleteInPropertiesBar.setVisibility(View.VISIBLE);
        if (currentView != null) {
            if (!(Boolean) currentView.getTag()) {
                shapesizeicon.setVisibility(View.VISIBLE);
               // Syncs the colour popup and the bar indicator to the stored colour of the selected
               // view.
               setAndResetPopupColors(((DrawView) currentView).colorType);
               textsizelayout.setVisibility(View.GONE);
            } else {
                shapesizeicon.setVisibility(View.GONE);
               textsizelayout.setVisibility(View.VISIBLE);
               setAndResetPopupColors(((TextRelativeLay) currentView).colorType);
               textinprop.setText("" + ((TextRelativeLay) currentView).textSize);
            }
        }
    }

    void hidePropertiesBar() {
        colorInPropertiesBar.setVisibility(View.INVISIBLE);
         sizeInPropertiesBar.setVisibility(View.INVISIBLE);
        deleteInPropertiesBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Colour types run from 1 to 5 and map to colorPopup children 0 to 4. Exactly one child gets
     * the selected background, and the padding is reapplied on every child either way.
     */
    void setAndResetPopupColors(int type) {
        for (int i = 1; i < 6; i++) {
            if (i == type) {

                currentlySelectedColor = type;
                (colorPopup.getChildAt(i - 1)).setBackgroundDrawable(colorPopUpSelectedColorBackgroundDrawable);
                (colorPopup.getChildAt(i - 1)).setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));

                // Item 5 swaps its inner circle drawable: one variant when selected and a stroked
                // variant when not.
                if (i == 5) {
                    ((RelativeLayout) colorPopup.getChildAt(i - 1)).getChildAt(0).setBackgroundResource(R.drawable.circle_for_black_color);
                }
            } else {
                ((RelativeLayout) colorPopup.getChildAt(i - 1)).setBackgroundResource(0);
                (colorPopup.getChildAt(i - 1)).setPadding((int) (5 * scale), (int) (5 * scale), (int) (5 * scale), (int) (5 * scale));
                if (i == 5) {
                    ((RelativeLayout) colorPopup.getChildAt(i - 1)).getChildAt(0).setBackgroundResource(R.drawable.circle_for_black_color_with_stroke);
                }
            }
        }
        // The bar indicator is updated even when type is outside 1 to 5; it then shows the
        // fallback colour.
        setColorPopUpWindowBg(type);
    }

    void setSelectedColor(int type) {

        if (currentView != null) {
            setAndResetPopupColors(type);

            // Shapes only need a redraw. Text boxes also restyle their background and their
            // EditText.
            if (!(Boolean) currentView.getTag()) {

                ((DrawView) currentView).setColorCode(type);
                currentView.invalidate();
            } else {
                ((TextRelativeLay) currentView).setColorCode(type);

                // Restyling happens only when the background is a GradientDrawable. A box whose
                // background was cleared to 0 on losing focus keeps its new colour code but shows
                // nothing until it is restyled.
                if (currentView.getBackground() instanceof GradientDrawable) {
                    GradientDrawable g = (GradientDrawable) currentView.getBackground();
                    ((GradientDrawable) g).setColor(Color.parseColor(((TextRelativeLay) currentView).transparentCode));
                    ((GradientDrawable) g).setStroke((int) (1 * scale), Color.parseColor(((TextRelativeLay) currentView).colorCode));
                    ((EditText) (((TextRelativeLay) currentView).getChildAt(0))).setTextColor(Color.parseColor(((TextRelativeLay) currentView).colorCode));


                }
            }
        }
    }


    /**
     * Indexes 1 to 4 pick fixed colours. Any other value, including 5, uses the last colour.
     */
    void setColorPopUpWindowBg(int colorIndex) {
        int color;
        if (colorIndex == 1) {
            color = Color.parseColor("#FB1B2E");
        } else if (colorIndex == 2) {
            color = Color.parseColor("#29FC2E");
        } else if (colorIndex == 3) {
            color = Color.parseColor("#364EFA");
        } else if (colorIndex == 4) {
            color = Color.parseColor("#F7FD37");
        } else {
            color = Color.parseColor("#D9000000");
        }


        // Expects the first child of colorInPropertiesBar to have a LayerDrawable background
        // containing the circle layer id. The layer's colour is changed in place.
        LayerDrawable arrowdrawable = (LayerDrawable) (colorInPropertiesBar.getChildAt(0)).getBackground();

        ((GradientDrawable) (arrowdrawable.findDrawableByLayerId(R.id.circle_for_color_in_property_bar_item))).setColor(color);
    }

    /**
     * Closes only the popups marked open. Each hide method also ignores calls while its own slide
     * is still running.
     */
    private void hidePropertyBarPopups() {
        if (isLineArrowWindowOpened) {
            hideLinePopupWindow();
        }

        if (isRectCircleWindowOpened) {
            hideRectPopupWindow();
        }

        if (isColorWindowOpened) {
            hideColorPopupWindow();
        }
        if (isSizeWindowOpened) {
            hideSizePopupWindow();
        }

    }

}
