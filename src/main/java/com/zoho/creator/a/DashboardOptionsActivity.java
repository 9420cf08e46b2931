/*
 * Hosts one dashboard fragment in parentContainer, chosen from the launch intent, with a themed
 * toolbar. onCreate picks the theme and offline-mode permission from the FROM_COMPONENTS extra. It
 * picks the fragment from LOAD_APPLICATION_FILTER_SCREEN or the integer LOAD_SCREEN, and passes it
 * all intent extras as arguments. Back presses, whether from the system or the toolbar back
 * layout, go first to a ZCFragment in the container, which may consume them. Each attached
 * ZCFragment gets the one container helper built in the constructor.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zoho.bookings.a.R;
import com.zoho.creator.a.dashboard.CreatorAppSettingsFragment;
import com.zoho.creator.a.dashboard.GalleryAppListFragment;
import com.zoho.creator.a.dashboard.NotificationListFragment;
import com.zoho.creator.a.dashboard.OfflineEntriesFragment;
import com.zoho.creator.a.dashboard.RecentlyVisitedComponentsFragment;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseActivity;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.ZCFragment;
import com.zoho.creator.ui.base.theme.AndroidUIModeOverridableHelper;
import com.zoho.creator.ui.base.theme.ContextExtensionsKt;

public class DashboardOptionsActivity extends ZCBaseActivity implements AndroidUIModeOverridableHelper {

    private Toolbar mToolbar = null;
    /**
     * True when launched with FROM_COMPONENTS. The app theme then applies, offline switching is
     * allowed, and the dashboard theme is skipped in onCreate and onResume.
     */
    private Boolean setThemeForOffline = false;
    private DashboardOptionsFragmentContainerImpl fragmentContainerImpl;

    /**
     * Built once per activity, so every ZCFragment attached later shares the same container
     * helper.
     */
    public DashboardOptionsActivity() {
        fragmentContainerImpl = new DashboardOptionsFragmentContainerImpl(this);
    }

    /**
     * Builds an intent for SettingsActivity, not this activity. It passes LOAD_SCREEN as a string
     * here, and sets IS_DASHBOARD_THEME only when the app is neither a customer portal app nor an
     * individual mobile creator app.
     */
    public static Intent getIntentForOffline(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("LOAD_SCREEN", "settings_offline_setup");
        if (!ZCBaseUtil.isCustomerPortalApp(context) && !ZCBaseUtil.isIndividualMobileCreatorApp(context)) {
            intent.putExtra("IS_DASHBOARD_THEME", true);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setIsActivityCanChangeToOfflineMode(false);
        // When this helper reports true, none of the setup below runs.
        if (!ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            // Creates the records database helper on first use only, so an existing one is kept.
            if (ZOHOCreator.INSTANCE.getRecordDBHelper() == null) {
                ZOHOCreator.INSTANCE.setRecordsDBHelper(new RecordsDBHelper(this));
            }
            setThemeForOffline = getIntent().getBooleanExtra("FROM_COMPONENTS", false);
            // The app theme is set before setContentView so the inflated layout picks it up.
            if (setThemeForOffline) {
                ZCBaseUtil.setTheme(MobileUtil.getThemeColorType(), this);
            }
            setContentView(R.layout.activity_recently_visited_layout);

            // Offline switching was turned off right after super.onCreate, and is re-enabled here
            // only for launches from components.
            if (!setThemeForOffline) {
                super.setIsActivityCanChangeToOfflineMode(false);
            } else {
                super.setIsActivityCanChangeToOfflineMode(true);
            }

            mToolbar = (Toolbar) findViewById(R.id.activityToolBar);

            if (!setThemeForOffline) {
                ContextExtensionsKt.setDashboardTheme(DashboardOptionsActivity.this);
            }

            Bundle extras;
            Fragment loadFragment = null;
            // A missing LOAD_SCREEN gives 5, the recently visited screen.
            int fragmentType = getIntent().getIntExtra("LOAD_SCREEN", 5);
            // The filter-screen flag overrides LOAD_SCREEN and uses title bar type 4 instead of 1.
            if (getIntent().getBooleanExtra("LOAD_APPLICATION_FILTER_SCREEN", false)) {
                loadFragment = new ApplicationFilterFragment();
                ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 4, "");
            } else {
                switch (fragmentType) {
                    case 1:
                        loadFragment = new NotificationListFragment();
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                    case 2:
                        loadFragment = new CreatorAppSettingsFragment();
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                    case 3:
                        loadFragment = new GalleryAppListFragment();
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                    case 4:
                        loadFragment = new OfflineEntriesFragment();
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                    case 5:
                        loadFragment = new RecentlyVisitedComponentsFragment();
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                    // Any other number sets only the title bar; no fragment is added and the
                    // container stays empty.
                    default:
                        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, "");
                        break;
                }
            }
            setListenerForToolBarButtons();
            setSupportActionBar(mToolbar);

            extras = new Bundle();
            // Copies every launch extra, so each chosen fragment sees the same keys the activity
            // received.
            extras.putAll(getIntent().getExtras());

            if (loadFragment != null) {
                loadFragment.setArguments(extras);

                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.parentContainer, loadFragment);
                fragmentManager.commit();
            }
        }
    }

    @Override
    protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isNetworkAvailable) {
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.parentContainer);
        // super.onBackPressed runs unless the current fragment is a ZCFragment whose
        // interceptBackPressed returns true.
        if (!(fragment instanceof ZCFragment) || !((ZCFragment) fragment).interceptBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Reapplies the dashboard theme before super.onResume on every return to the screen,
        // except for launches from components.
        if (!setThemeForOffline) {
            ContextExtensionsKt.setDashboardTheme(DashboardOptionsActivity.this);
        }
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Wires the toolbar back layout to onBackPressed, so it also respects fragment interception,
     * and hides the done layout, which this screen does not use.
     */
    private void setListenerForToolBarButtons() {
        if (mToolbar != null) {
            RelativeLayout backActionLayout = mToolbar.findViewById(R.id.backCancelActionLayout);
            if (backActionLayout != null) {
                backActionLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

            RelativeLayout installActionLayout = mToolbar.findViewById(R.id.doneActionLayout);
            if (installActionLayout != null) {
                installActionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ZCApplication getZCApplicationInstance() {
        ZCApplication applicationInstance = null;
        // Gives the default application instance only for launches from components; otherwise this
        // returns null.
        if (getIntent() != null && getIntent().getBooleanExtra("FROM_COMPONENTS", false)) {
            applicationInstance = AndroidUIModeOverridableHelper.DefaultImpls.getZCApplicationInstance(this);
        }
        return applicationInstance;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only ZCFragment instances receive the shared container helper; other fragments are
        // attached unchanged.
        if (fragment instanceof ZCFragment) {
            ((ZCFragment) fragment).setFragmentContainer(fragmentContainerImpl);
        }
    }
}
