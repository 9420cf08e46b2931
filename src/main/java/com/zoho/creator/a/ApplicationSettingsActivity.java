/*
 * Shows the settings screen of the current application. When onCreate finds that
 * startAppFromSplashIfAppKilled returned false and a current application exists, it applies that
 * application's theme, sets up the toolbar, and places AppSettingsFragment in the
 * appSettingFragment container. The toolbar's back layout behaves like the system back button.
 * executeTranslationChanges closes the screen with RESULT_OK and IS_TRANSLATION_CHANGED set to
 * true, so the activity that opened it can react.
 */
package com.zoho.creator.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;

import java.util.ArrayList;

public class ApplicationSettingsActivity extends ZCBaseActivity {

    private ZCApplication currentApplication;
    private ArrayList<String> componentNamesArrayList = new ArrayList<>();
    Toolbar toolbar = null;

    /**
     * This screen does nothing when the offline or online mode changes.
     */
    @Override
    protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isNetworkAvailable) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentApplication = ZOHOCreator.INSTANCE.getCurrentApplication();
        // When this call returns true, or when no current application exists, no layout is set, so
        // the screen stays empty.
        if (!ZCBaseUtil.startAppFromSplashIfAppKilled(ApplicationSettingsActivity.this)) {
            if (currentApplication != null) {
                int themeColor = currentApplication.getThemeColor();
                ZCBaseUtil.setTheme(currentApplication.getThemeColor(), this);
                setContentView(R.layout.app_settings_layout);
                toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                // The 1 and the title string are passed through unchanged to the shared title-bar
                // setup.
                ZCBaseUtil.setTitleBarFromTheme(this, toolbar, 1, this.getString(R.string.appsettings_label_title));
                RelativeLayout backCancelActionLayout = toolbar.findViewById(R.id.backCancelActionLayout);
                backCancelActionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                AppSettingsFragment appSettingsFragment = new AppSettingsFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.appSettingFragment, appSettingsFragment);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Sets the result before calling finish() so that the result reaches the calling activity.
     */
    public void executeTranslationChanges() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("IS_TRANSLATION_CHANGED",true);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
