/*
 * Shows a URL passed in the launching intent inside an in-app WebView, with a toolbar title that
 * follows the page, an optional progress overlay, cookie-carrying downloads and geolocation
 * prompts. onCreate reads intent extras first, and they decide three things. They decide whether
 * the URL goes to a Chrome tab instead, whether a password-reset layout replaces the toolbar, and
 * whether reaching a portal login page hands off to the login screen. The URL is sanitized and
 * given an https scheme before loading. Geolocation requests wait in static fields until
 * callback() grants them, after the permission check has passed and location updates have started.
 */
package com.zoho.creator.ui.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCTheme;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;
import com.zoho.creator.ui.base.theme.ContextExtensionsKt;

public class LoadWebViewActivity extends ZCBaseActivity {

    /**
     * URL actually loaded, also opened by the open-in-browser menu item; stays empty until
     * onCreate reads the extra.
     */
    private String targetUrl = "";
    private WebView webview;
    /**
     * Read from the intent, then forced true on the forgot-password screen; onPageStarted and
     * onPageFinished show or hide the overlay only when it is set.
     */
    private boolean showProgressBar = false;
    /**
     * Stays null on the forgot-password path, so the WebView callbacks never write page titles
     * there.
     */
    private TextView toolBarTitleTextView = null;
    private boolean isFromNotification = false;
    private boolean isFromExternalNotification = false;
    private boolean isPortalForgotPasswordScreen = false;
    private boolean isPortalConfirmPasswordURL = false;
    /**
     * Starts as the intent extra; onPageStarted may replace it with a host and path taken from the
     * visited URL before the login screen is started with it.
     */
    private String mobilePortalUrl = null;
    /**
     * When non-null, page titles never overwrite the toolbar title.
     */
    private String customTitleForWebView = null;
    /**
     * Only an explicit false in the intent extra hides the menu item; a missing extra keeps it.
     */
    private boolean showOpenInBrowserMenuItem = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra("EXTERNAL_NOTIFICATION", false)) {
            isFromExternalNotification = true;
        }

        if (!getIntent().getBooleanExtra("INTENT_SHOW_OPEN_IN_MENU", true))
            showOpenInBrowserMenuItem = false;

        // An external launch marks app memory as not cleared.
        if (isFromExternalNotification) {
            ZOHOCreator.INSTANCE.setIsAppMemoryNotCleared(true);
        }

        // For an external notification with Chrome installed, the URL opens in a Chrome tab and
        // the activity finishes before any layout is set; the return stops the rest of onCreate.
        // With no extras it finishes without opening anything.
        if (isFromExternalNotification && ZCBaseDelegate.checkDeviceIfPackageNameExists(LoadWebViewActivity.this, "com.android.chrome")) {
            if (getIntent().getExtras() != null) {
                ZCBaseUtil.loadURLInChromeTab(LoadWebViewActivity.this, null, getIntent().getExtras().getString("URL_STRING", ""), null, true, -1);
            }
            finish();
            return;
        }

        isPortalForgotPasswordScreen = getIntent().getBooleanExtra("INTENT_IS_PORTAL_FORGOT_SCREEN", false);
        showProgressBar = getIntent().getBooleanExtra("INTENT_SHOW_PROGRESS_BAR", false);
        if (getIntent().getBooleanExtra("notification", false)) {
            isFromNotification = true;
        }

        // A notification launch uses the dashboard theme; otherwise layout type is set to 1 if it
        // is not already.
        if (isFromNotification) {
            ContextExtensionsKt.setDashboardTheme(this);
        } else {
            if (ZCTheme.INSTANCE.getLayoutType() != 1) {
                ZCTheme.INSTANCE.setLayoutType(1);
            }
        }

        // Theme color comes from the current application, with 1 used when there is none.
        ZCApplication zcApplication = ZOHOCreator.INSTANCE.getCurrentApplication();
        if (zcApplication != null) {
            ZCBaseUtil.setTheme(zcApplication.getThemeColor(), this);
        }else{
            ZCBaseUtil.setTheme(1, this);
        }
        setContentView(R.layout.activity_load_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.activityToolBar);
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        final RelativeLayout relativeLayoutProgressbar = (RelativeLayout) findViewById(R.id.relativelayout_progressbar);

        // The forgot-password screen hides the toolbar, shows its own title and pads the root by
        // 16 dp on each side, converted by density; at density 2.0 that is 32 px.
        if (isPortalForgotPasswordScreen) {
            showProgressBar = true;
            toolbar.setVisibility(View.GONE);
            DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
            float mDensity = mDisplayMetrics.density;
            LinearLayout linearLayoutRootParent = (LinearLayout) findViewById(R.id.root_parent_layout);
            linearLayoutRootParent.setBackgroundColor(Color.WHITE);
            linearLayoutRootParent.setPadding((int) (16 * mDensity), (int) (16 * mDensity), (int) (16 * mDensity), (int) (16 * mDensity));
            TextView titleTextView = (TextView) findViewById(R.id.webview_Title_TextView);
            titleTextView.setText(R.string.customerportal_label_passwordreset);
            titleTextView.setTextSize(22);
            titleTextView.setTextColor(Color.parseColor("#27B4E7"));
            titleTextView.setVisibility(View.VISIBLE);
        } else {

            // Every other launch gets a themed toolbar, a wired back button and a title view that
            // page titles or the custom title fill.
            ZCBaseUtil.setTitleBarFromTheme(LoadWebViewActivity.this, toolbar, 1, "");
            ZCBaseUtil.changeToolbarDrawable(LoadWebViewActivity.this, toolbar, false, true);

            setListenerForToolbarButtons(toolbar);
            customTitleForWebView = getIntent().getStringExtra("INTENT_CUSTOM_TITLE");
            toolBarTitleTextView = (ZCCustomTextView) toolbar.findViewById(R.id.actionBarTitle);
            toolBarTitleTextView.setHorizontallyScrolling(true);
            toolBarTitleTextView.setEllipsize(TextUtils.TruncateAt.END);

            if (customTitleForWebView != null) {
                toolBarTitleTextView.setText(customTitleForWebView);
            }
        }
        // The action bar shows only the custom toolbar view, without home, title or logo.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setElevation(0);

        // Cookies are accepted so page sessions persist; the download listener later copies them
        // into download requests.
        CookieManager.getInstance().setAcceptCookie(true);

        webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // File and content access are off, while script, script-opened windows and DOM storage are
        // on.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);

        // getExtras() is used without a null check here, so the intent must carry extras.
        targetUrl = getIntent().getExtras().getString("URL_STRING", "");
        targetUrl = sanitizeUrl(targetUrl);

        if (!targetUrl.startsWith("https://") && !targetUrl.startsWith("http://")) {
            targetUrl = "https://" + targetUrl;
        } else if (!targetUrl.startsWith("https://") && targetUrl.startsWith("http://")) {
            targetUrl = targetUrl.replaceFirst("http://", "https://");
        }
        isPortalConfirmPasswordURL = getIntent().getBooleanExtra("IS_FROM_PORTAL_CONFIRM_PASSWORD", false);
        mobilePortalUrl = getIntent().getStringExtra("CUSTOMERPORTALMOBILEAPPID");
        if (isPortalConfirmPasswordURL) {
            if (targetUrl.contains("accounts/password/reset")) {
                boolean zohocreatorURL = false;
                if (targetUrl.contains(".zohocreator.")) {
                    zohocreatorURL = true;
                }
            }
        }


        // In the portal confirm-password flow, cookies are cleared before the first load so the
        // page starts without an earlier session.
        if (isPortalConfirmPasswordURL) {
            clearWebViewCookies();
        }
        webview.loadUrl(targetUrl);
        webview.setWebViewClient(new WebViewClient() {
            // Every navigation is loaded in this same WebView, and returning true keeps other apps
            // from taking it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once a page finishes, the overlay hides and the toolbar shows the page title
                // unless a custom title was given.
                if (showProgressBar) {
                    relativeLayoutProgressbar.setVisibility(View.GONE);
                }
                if (toolBarTitleTextView != null && customTitleForWebView == null) {
                    toolBarTitleTextView.setText(view.getTitle());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (showProgressBar) {
                    relativeLayoutProgressbar.setVisibility(View.VISIBLE);
                }
                // In the portal confirm-password flow, each page start is checked for a portal
                // login URL; a match stops the WebView and opens the login screen. The isFinishing
                // guard keeps this from running again while the activity closes.
                if(isPortalConfirmPasswordURL && !isFinishing()){
                    boolean isFromStandardLogin = false;
                    String mobileUrl = mobilePortalUrl;
                    // An exact match on the stored portal URL, with either scheme and with or
                    // without a trailing slash, keeps mobileUrl unchanged.
                    if (url.equals("https://"+mobilePortalUrl) || url.equals("http://"+mobilePortalUrl)
                            || url.equals("https://"+mobilePortalUrl+"/") || url.equals("http://"+mobilePortalUrl+"/")) {
                        isFromStandardLogin = true;
                    } else {
                        String[] splitedUrl = url.split("://");
                        if(splitedUrl.length > 1){
                            String[] splitedUrlWithUserOwnerName = splitedUrl[1].split("/");
                            if(splitedUrlWithUserOwnerName.length == 2){
                                if(splitedUrlWithUserOwnerName[1].equals("login")){
                                    isFromStandardLogin = true;
                                    mobileUrl = (splitedUrl[1].split("/login"))[0];
                                }
                            }else if(splitedUrlWithUserOwnerName.length == 3){
                                if(splitedUrlWithUserOwnerName[1].equals("portal")){
                                    if (splitedUrlWithUserOwnerName[0].contains(".zohocreator.")) {
                                        mobileUrl = splitedUrl[1];
                                    }
                                    isFromStandardLogin = true;
                                }
                            } else if(splitedUrlWithUserOwnerName.length == 4){
                                if(splitedUrlWithUserOwnerName[1].equals("portal") && splitedUrlWithUserOwnerName[3].equals("login")){
                                    if (splitedUrlWithUserOwnerName[0].contains(".zohocreator.")) {
                                        mobileUrl = (splitedUrl[1].split("/login"))[0];
                                    }
                                    isFromStandardLogin = true;
                                }
                            }
                        }
                    }
                    if(isFromStandardLogin){
                        // Stored so startLoginScreenForCustomerPortalAndFinishActivity passes the
                        // derived URL.
                        mobilePortalUrl = mobileUrl;
                        view.loadUrl(""); // To clear the WebView that has been initialized previously
                        view.stopLoading();
                        startLoginScreenForCustomerPortalAndFinishActivity();
                        // Returning skips the title update below, since the activity is being
                        // left.
                        return;
                    }
                }

                // The title is also set when loading starts, so it changes before the page
                // finishes.
                if (toolBarTitleTextView != null && customTitleForWebView == null) {
                    toolBarTitleTextView.setText(view.getTitle());
                }
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            // Origin and callback are kept in static fields; callback() answers them once location
            // is running.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                mGeolocationOrigin = origin;
                mGeolocationCallback = callback;

                showPermissionDialogIfGeolocationEnabled();

            }
        });

        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The guessed file name is used for both Request arguments. The page's cookies and
                // user agent go into the headers, so the download server sees the same session as
                // the page.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManagerDelegate.Request request = new DownloadManagerDelegate.Request(fileName, fileName);
                String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                request.getHeaders().put("cookie", cookies);
                request.getHeaders().put("User-Agent", userAgent);
                DownloadManagerDelegate downloadManager = DownloadManagerDelegate.Companion.getInstance(LoadWebViewActivity.this);
                downloadManager.downloadFile(url, request);
            }
        });
    }

    /**
     * Returns the URL unchanged only for an http or https scheme, or for none (https is put in
     * front of it then). Null, empty or any other scheme gives "about:blank".
     */
    private String sanitizeUrl(String url) {
        if (url != null && !url.isEmpty()) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null || "https".equals(scheme) || "http".equals(scheme)) {
                return url;
            }
        }
        return "about:blank";
    }

    /**
     * Passes mobilePortalUrl, which onPageStarted may have just replaced.
     */
    private void startLoginScreenForCustomerPortalAndFinishActivity(){
        ZCBaseDelegate.getHelper(UIProjectHelper.class).startLoginScreenForPortalAndFinishActivity(LoadWebViewActivity.this, mobilePortalUrl);
    }

    /**
     * Location starts only when checkAppPermission returns true. Otherwise a grant for request
     * code 208 comes back through onRequestPermissionsResult into this method. setForWebview(true)
     * is set before updates start for the WebView.
     */
    private void showPermissionDialogIfGeolocationEnabled() {

        if (AppPermissionsUtil.checkAppPermission(
                LoadWebViewActivity.this, null, 102,
                208, true)) {
            initializeMCLocation();
            setForWebview(true);
            if (getMCLocation() != null) {
                getMCLocation().startLocationUpdatesForWebView();
            }

        }
    }

    /**
     * Static so callback() can reach them without an instance; only one request is held, and a
     * newer prompt overwrites an unanswered one.
     */
    private static GeolocationPermissions.Callback mGeolocationCallback;
    private static String mGeolocationOrigin;

    /**
     * Grants the stored origin without retaining the choice, then clears both fields so a second
     * call does nothing.
     */
    public static void callback() {
        if (mGeolocationCallback != null) {
            mGeolocationCallback.invoke(mGeolocationOrigin, true, false);
            mGeolocationCallback = null;
            mGeolocationOrigin = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted; an empty grantResults counts as granted because the loop
        // never runs.
        boolean permissionsGranted = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = false;
                break;
            }
        }

        if (requestCode == 208 && permissionsGranted) {
            showPermissionDialogIfGeolocationEnabled();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is inflated only outside both portal password screens and only when
        // showOpenInBrowserMenuItem is set; true is returned either way.
        if (!isPortalConfirmPasswordURL && !isPortalForgotPasswordScreen) {
            if (!showOpenInBrowserMenuItem) {
                return true;
            }
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.navigation_menu, menu);
            // The first menu item gets a custom icon view; tapping it sends targetUrl to a chooser
            // of apps that can view it.
            final MenuItem menuItemToReplaceImageMenu = menu.getItem(0);
            MenuItemCompat.setActionView(menuItemToReplaceImageMenu, R.layout.layout_for_menu_icon);
            RelativeLayout menuItemActionView = (RelativeLayout) MenuItemCompat.getActionView(menuItemToReplaceImageMenu);
            ZCCustomTextView imageMenuIcon = (ZCCustomTextView) menuItemActionView.findViewById(R.id.actionbar_menu_image);
            imageMenuIcon.setText(getString(R.string.icon_open_in_browser));
            menuItemToReplaceImageMenu.setVisible(true);
            imageMenuIcon.setTextColor(Color.WHITE);
            menuItemActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW);
                    openBrowserIntent.setData(Uri.parse(targetUrl));
                    Intent chooserIntent = Intent.createChooser(openBrowserIntent, getResources().getString(R.string.generalinfo_choosermessage_choosetocompleteaction));
                    startActivity(chooserIntent);
                }
            });

        }
        return true;
    }

    /**
     * On a notification launch the back icon becomes a close icon; either way a tap goes through
     * onBackPressed.
     */
    public void setListenerForToolbarButtons(Toolbar toolBar) {
        if (toolBar != null) {
            RelativeLayout backActionLayout = (RelativeLayout) toolBar.findViewById(R.id.backCancelActionLayout);

            if (isFromNotification) {
                ZCCustomTextView textView = ((ZCCustomTextView) toolBar.findViewById(R.id.backCancelActionIcon));
                textView.setText(getResources().getString(R.string.icon_close));
            }

            backActionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An external launch puts layout type back to 1 when the activity is destroyed.
        if (isFromExternalNotification) {
            ZCTheme.INSTANCE.setLayoutType(1);
        }
    }

    /**
     * Empty, so offline and online mode changes do nothing here.
     */
    @Override
    protected void onToggleOfflineAndOnlineMode(boolean isOfflineMode, boolean isNetworkAvailable) {
    }

    public void clearWebViewCookies() {
        // The CookieSyncManager instance is created before CookieManager is used; then all cookies
        // are removed, followed by expired ones.
        CookieSyncManager.createInstance(this.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        cookieManager.removeExpiredCookie();
    }

}
