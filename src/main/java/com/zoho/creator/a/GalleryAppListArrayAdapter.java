/*
 * Adapts a list of gallery applications into list rows with an icon-font glyph, name, short
 * description and an install or open label. Row views are recycled: the first inflation finds the
 * subviews, styles them and keeps them in a ViewHolder tag, and each later bind only resets state
 * and fills in data. An app whose ID is "-1" gets the install label. Tapping that label asks for
 * confirmation, and on confirming, the adapter returns the app to the calling activity as the
 * TO_INSTALL_APP result extra and finishes it. The progress bar and stop layout are hidden on
 * every bind, and a tap on the stop view resets them along with the label.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCGalleryApplication;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.CustomProgressBar;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCCustomTextView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAppListArrayAdapter extends ArrayAdapter<ZCGalleryApplication> {
    private Activity activity;
    /**
     * Replaced by the constructor with the caller's list, the same list given to the superclass;
     * getCount and the click handlers read from it.
     */
    private List<ZCGalleryApplication> galleryApps = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Icon font loaded once per adapter from the zc-app-brand-icons.ttf asset and set on each
     * newly inflated icon view.
     */
    private Typeface appIconTypeFace;


    public GalleryAppListArrayAdapter(Activity activity, String key, List<ZCGalleryApplication> objects) {
        super(activity, 0, objects);
        this.activity = activity;
        this.galleryApps = objects;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        appIconTypeFace = Typeface.createFromAsset(activity.getAssets(), "zc-app-brand-icons.ttf");
    }

    @Override
    public int getCount() {
        return galleryApps.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Inflation, lookups and styling run only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_for_gallery_apps_list_view_item, null, false);
            viewHolder.appIconTextView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Icon_TextView);
            viewHolder.appNameTextView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Name_TextView);
            viewHolder.appDescriptionTextView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Description_TextView);
            viewHolder.appInstallationInfoTextView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Installation_Info_TextView);
            viewHolder.appInstallationInfoTextView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Installation_Info_TextView);
            viewHolder.appInstallCustomProgressbar = (CustomProgressBar) convertView.findViewById(R.id.gallery_Apps_App_Installation_Custom_ProgressBar);
            viewHolder.appInstallStopImageView = (ZCCustomTextView) convertView.findViewById(R.id.gallery_Apps_App_Installation_Stop_ImageView);
            viewHolder.appInstallStopLayout = (RelativeLayout) convertView.findViewById(R.id.gallery_Apps_App_Installation_Stop_Layout);

            viewHolder.appInstallStopImageView.setTextColor(Color.parseColor("#868686"));
            Drawable drawable = viewHolder.appInstallCustomProgressbar.getProgressDrawable();
            // Tints the progress and secondary-progress layers separately, and only when the bar's
            // drawable is a LayerDrawable and each layer exists.
            if (drawable != null && drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                Drawable progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress);
                Drawable secondaryProgressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.secondaryProgress);
                if (progressDrawable != null) {
                    progressDrawable.setColorFilter(Color.parseColor("#0F9083"), PorterDuff.Mode.SRC_ATOP);
                }
                if (secondaryProgressDrawable != null) {
                    secondaryProgressDrawable.setColorFilter(Color.parseColor("#BDE4E1"), PorterDuff.Mode.SRC_ATOP);
                }
            }
            viewHolder.appIconTextView.setTypeface(appIconTypeFace);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Hides progress and stop views on every bind, so a recycled row shows none of the state
        // it had for an earlier position.
        viewHolder.appInstallCustomProgressbar.setVisibility(View.GONE);
        viewHolder.appInstallStopLayout.setVisibility(View.GONE);
        ZCGalleryApplication galleryApp = galleryApps.get(position);

        viewHolder.appNameTextView.setText(galleryApp.getAppName());
        viewHolder.appDescriptionTextView.setText(galleryApp.getShortDescription());
        // An application ID of "-1" selects the install label; any other ID shows the open label.
        if (galleryApp.getApplicationID().equals("-1")) {
            viewHolder.appInstallationInfoTextView.setText(activity.getResources().getString(R.string.creatordashboard_galleryinstall_label_install));
        } else {
            viewHolder.appInstallationInfoTextView.setText(activity.getResources().getString(R.string.creatordashboard_galleryinstall_label_open));
        }

        viewHolder.appIconTextView.setTextColor(Color.parseColor(galleryApp.requireAppIconForegroundColor()));

        // Falls back to the raw icon text when no icon-font string resource matches it
        boolean isStringMethodInvoked = false;
        String iconCode = galleryApp.getAppIconText();
        // Turns the icon text into a resource name by swapping hyphens for underscores; for
        // example "a-b" becomes "a_b".
        iconCode = iconCode.replace("-", "_");

        // getIdentifier gives 0 when no string resource has that name, and the icon then falls
        // through to the raw text.
        int stringIdValue = activity.getResources().getIdentifier(iconCode, "string", activity.getPackageName());
        if (stringIdValue != 0) {
            try {
                iconCode = activity.getResources().getString(stringIdValue);
                isStringMethodInvoked = true;
                viewHolder.appIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
                viewHolder.appIconTextView.setText(iconCode);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The fallback shows the underscored icon text at 18 dip, smaller than the 50 dip used for
        // a matched glyph.
        if (!isStringMethodInvoked) {
            viewHolder.appIconTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            viewHolder.appIconTextView.setText(iconCode);
        }

        // Loads the rounded icon drawable and colors its shape layer with the theme color of the
        // app.
        LayerDrawable layerDrawable = (LayerDrawable) activity.getResources().getDrawable(R.drawable.round_corner_app_icon);
        GradientDrawable findDrawableByLayerId = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_app_icon);
        int appTheme = galleryApp.getThemeColor();
        int themeColor = ZCBaseUtil.getThemeColor(appTheme, activity, true);
        // Theme 1 skips the value computed from ZCBaseUtil and uses the fixed flat-layout color.
        if (appTheme == 1) {
            themeColor = activity.getResources().getColor(R.color.theme_color_one_flat_layout);
        }

        findDrawableByLayerId.setColor(themeColor);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            viewHolder.appIconTextView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_corner_app_icon));
        else
            viewHolder.appIconTextView.setBackground(activity.getResources().getDrawable(R.drawable.round_corner_app_icon));

        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.appInstallCustomProgressbar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        viewHolder.appInstallationInfoTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the app by position when tapped, not when bound, so it reflects the list
                // at click time.
                final ZCApplication galleryApp = galleryApps.get(position);
                if (galleryApp != null && finalViewHolder != null) {
                    // Only apps with ID "-1" get the install dialog; for other apps this tap does
                    // nothing here.
                    if (galleryApp.getApplicationID().equals("-1")) {
                        final AlertDialog installAlertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(activity, "", activity.getResources().getString(R.string.creatordashboard_galleryinstall_message_doyouwanttoinstallthisapp), activity.getResources().getString(R.string.creatordashboard_galleryinstall_label_install));
                        ZCBaseUtil.getAlertDialogButton(installAlertDialog, AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // On confirming, it logs analytics event 6007 and hands the chosen
                                // app back as the TO_INSTALL_APP extra with RESULT_OK. It then
                                // dismisses the dialog and finishes the activity.
                                ZOHOCreator.INSTANCE.addJAnalyticsEvent(6007);
                                Intent intent = new Intent();
                                intent.putExtra("TO_INSTALL_APP", galleryApp);
                                activity.setResult(Activity.RESULT_OK, intent);
                                installAlertDialog.dismiss();
                                activity.finish();
                                // Passing 0 for both animations closes the activity without a
                                // transition.
                                activity.overridePendingTransition(0, 0);
                            }
                        });
                        ZCBaseUtil.getAlertDialogButton(installAlertDialog, AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                installAlertDialog.dismiss();
                            }
                        });
                    }
                }

            }
        });

        viewHolder.appInstallStopImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Puts the row back to its not-installed look: install label shown, progress bar
                // and stop layout hidden.
                finalViewHolder.appInstallationInfoTextView.setText(activity.getResources().getString(R.string.creatordashboard_galleryinstall_label_install));
                finalViewHolder.appInstallCustomProgressbar.setVisibility(View.GONE);
                finalViewHolder.appInstallStopLayout.setVisibility(View.GONE);
            }
        });
        return convertView;
    }

    /**
     * Holds a row's subviews so recycled rows skip the findViewById lookups; one is stored as each
     * row's tag.
     */
    class ViewHolder {
        ZCCustomTextView appIconTextView;
        ZCCustomTextView appNameTextView;
        ZCCustomTextView appDescriptionTextView;
        ZCCustomTextView appInstallationInfoTextView;
        CustomProgressBar appInstallCustomProgressbar;
        RelativeLayout appInstallStopLayout;
        ZCCustomTextView appInstallStopImageView;
    }
}
