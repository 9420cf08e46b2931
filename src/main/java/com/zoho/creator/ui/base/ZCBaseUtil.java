/*
 * A static toolbox shared by every screen module. It holds state that outlives any one screen: the
 * foreground activity and application context, the loader dialog and its settings, the error bar,
 * the search-operator map, a bitmap memory cache and a key-value store for handing objects between
 * screens. Loader and error display work as a pair: a task calls showProgressBar, then
 * dismissProgressBar, and on failure showReloadPage or its coroutine form, which first offers the
 * error for reporting and then shows the message with a retry. Open-URL routing, module lookups
 * and custom theme colours are delegated to OpenUrlUtil, the registered ModuleHelpers and
 * ZCAndroidTheme.
 */
package com.zoho.creator.ui.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.interfaces.TaskStatusCallback;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCSection;
import com.zoho.creator.framework.model.components.ZCComponent;
import com.zoho.creator.framework.model.components.ZCComponentType;
import com.zoho.creator.framework.model.components.ZCOpenUrl;
import com.zoho.creator.framework.model.components.form.ZCField;
import com.zoho.creator.framework.model.components.page.ZCHtmlTag;
import com.zoho.creator.framework.model.components.report.ZCRecordValue;
import com.zoho.creator.framework.network.NetworkUtil;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.URLPair;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;
import com.zoho.creator.ui.base.interfaces.ComponentUIHelper;
import com.zoho.creator.ui.base.interfaces.ModuleHelper;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;
import com.zoho.creator.ui.base.theme.ContextExtensionsKt;
import com.zoho.creator.ui.base.theme.ZCAndroidTheme;
import com.zoho.creator.ui.base.theme.ZCThemeSupportActivity;
import com.zoho.creator.ui.base.util.CustomToolBarUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The base UI helpers every screen module uses: units, theme colours and drawables, alert dialogs,
 * the shared loader and reload page, the user-object store that hands objects between screens,
 * open-URL entry points, network state and local file locations.
 */
public class ZCBaseUtil {

    // The activity in the foreground, set by ZCBaseActivity.
    public static ZCBaseActivity activity;
    /**
     * Text for the next loader. It stays until set again, so later loaders reuse it, and
     * showProgressBar falls back to the loading string when it is empty.
     */
    public static String loaderText = "";
    /**
     * When false, showProgressBar shows nothing, neither in a layout nor as a dialog;
     * dismissProgressBar does not read it.
     */
    public static boolean showLoading = true;
    public static float deviceScale = 1f;
    // Search operator labels (as shown to the user) to operator codes; filled by createSearchOperatorMap.
    public static HashMap<String, Integer> searchOperatorMap = new HashMap<>();
    // A quarter of the memory the process may use, in kilobytes, for bitmap caches.
    public static final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 4);
    public static final boolean IS_ABOVE_LOLLIPOP = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP;
    /**
     * Lower-case extensions only, so a lookup must lower-case the extension first: JPG does not
     * match.
     */
    public static final List<String> supportedImageFormats = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    // Tag of the placeholder row a list shows while its next page loads.
    public static final String listLoadingPlaceHolderTagName = "LIST_LOADING_PLACEHOLDER";

    /**
     * Objects handed from one screen to the next for the life of the process. An entry stays until
     * removeUserObject takes it, and setting a key again replaces its value.
     */
    private static final HashMap<String, Object> userObjects = new HashMap<>();
    private static Context applicationContext;
    /**
     * False in a fresh process until setAppStarted(true); startAppFromSplashIfAppKilled uses this
     * to recognise a screen restored after the process died.
     */
    private static boolean isAppStarted = false;
    private static boolean inOfflineRecordEdit = false;
    /**
     * Starts at 998. Only dismissProgressBar reads it here, and nothing here resets it after a
     * task.
     */
    private static int loaderType = 998;
    /**
     * One loader dialog for the whole app, tied to the activity it was made for; showProgressBar
     * replaces it when another activity asks.
     */
    private static Dialog asyncTaskProgressBar;
    /**
     * The bar of the last coroutine error, kept so hideCrouton can take it away.
     */
    private static Snackbar crouton;

    /**
     * Sized in kilobytes, like cacheSize. With a 256 MB heap the cap is 65536 KB, and a 1000 by
     * 750 ARGB_8888 bitmap (3,000,000 bytes) counts as 2929 KB. Past the cap, the least recently
     * used bitmaps are evicted.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    /**
     * Ties a report's image download to the related data block it was shown in.
     */
    public static class MCImageDownloaderTaskHolder {
        public String viewIDOfRelatedDataBlock = "-1";
        public String imageFieldNameInRelatedDatablock = "";
        public String baseRecordId = "";
    }

    /**
     * Told the outcome of downloadCreatorImage.
     */
    public interface DownloadImageCallback {
        void onImageDownloaded(Bitmap bitmap);

        void onImageDownloadFailed(String errorMessage);
    }

    // ---- units and device ----

    public static int dp2px(int dp, Context context) {
        return dp2px((float) dp, context);
    }

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.625 is 42 px, and 1 dp at density 1.5 is
     * 1.5, which rounds to 2.
     */
    public static int dp2px(float dp, Context context) {
        return Math.round(dp2pxFloat(dp, context));
    }

    public static float dp2pxFloat(int dp, Context context) {
        return dp2pxFloat((float) dp, context);
    }

    public static float dp2pxFloat(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp, Context context) {
        return dp2px(dp, context);
    }

    public static int px2dp(int px, Context context) {
        // Divides by density and rounds: 42 px at density 2.625 is 16 dp. Results are whole dp, so
        // a round trip through dp2px need not give back the same pixels.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int sp2px(int sp, Context context) {
        // Scaled pixels include the font scale as well as density: 14 sp at density 2 and font
        // scale 1.3 is 36.4, rounded to 36.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Display metrics follow the current orientation, so width and height swap on rotation. The
     * large and smallest forms take the max and the min to stay the same either way.
     */
    public static Point getDeviceSize(Context context) {
        Point size = new Point();
        size.x = context.getResources().getDisplayMetrics().widthPixels;
        size.y = context.getResources().getDisplayMetrics().heightPixels;
        return size;
    }

    public static int getDeviceLargeSize(Context context) {
        Point size = getDeviceSize(context);
        return Math.max(size.x, size.y);
    }

    public static int getDeviceSmallestSize(Context context) {
        Point size = getDeviceSize(context);
        return Math.min(size.x, size.y);
    }

    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // Looked up by name in the android package. getIdentifier gives 0 when the platform has no
        // such resource, and 0 is then returned. The value is the resource's size, whether or not
        // a bar is showing.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isRTL(Context context) {
        // The context form reads the configuration. The view form reads the view's resolved
        // direction, which differs when a layout forces a direction.
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isRTL(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    public static String getLayoutDirectionForWebView(Context context) {
        // Gives one of the two values the HTML dir attribute takes.
        return isRTL(context) ? "rtl" : "ltr";
    }

    /**
     * Sets the layout direction of the context's configuration from the language in use.
     */
    public static void setLayoutDirectionInContext(Context context) {
        // Reads the JVM's default Locale, not the context's configuration.
        boolean isRTL = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
        setLayoutDirectionInContext(context, isRTL);
    }

    public static void setLayoutDirectionInContext(Context context, boolean isRTL) {
        Configuration configuration = context.getResources().getConfiguration();
        // setLayoutDirection uses only the direction of the Locale it gets, so Arabic stands for
        // any right-to-left language and English for left-to-right. The configuration's locale is
        // not changed.
        configuration.setLayoutDirection(isRTL ? new Locale("ar") : Locale.ENGLISH);
        // Written back into the context's resources, so views inflated after this call follow the
        // new direction.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * True when the application runs with another font scale or locale than the system.
     */
    public static boolean isAppConfigurationDifferentFromSystem(Context context) {
        Configuration appConfiguration = context.getResources().getConfiguration();
        Configuration systemConfiguration = Resources.getSystem().getConfiguration();
        // Only the first locale of each list is compared. Either a different font scale or a
        // different primary locale is enough to return true.
        return appConfiguration.fontScale != systemConfiguration.fontScale
                || !appConfiguration.getLocales().get(0).equals(systemConfiguration.getLocales().get(0));
    }

    /**
     * Rescales the text of every text view under the view to the new font scale, except fixed-size
     * custom text views, and tells each view tagged with a FontScaleChangeHelper.
     */
    public static void updateFontSize(View view, float newFontScale, float oldFontScale) {
        // An old scale of zero would divide by zero below, so the call is ignored, as it is for a
        // null view.
        if (view == null || oldFontScale == 0f) {
            return;
        }
        // The helper runs for any view that carries it, before that view's own text and its
        // children are resized.
        Object helper = view.getTag(R.id.fontScaleHelper);
        if (helper instanceof FontScaleChangeHelper) {
            ((FontScaleChangeHelper) helper).onFontScaleChanged(view, oldFontScale, newFontScale);
        }
        // Fixed-size custom text views are skipped. Sizes scale by the ratio: 42 px with old 1.0
        // and new 1.3 becomes 54.6 px, and going back from 1.3 to 1.0 returns it to 42.
        if (view instanceof TextView && !(view instanceof ZCCustomTextView && ((ZCCustomTextView) view).isFixedFontSize())) {
            TextView textView = (TextView) view;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * newFontScale / oldFontScale);
        }
        // Recurses through the whole subtree, so text views at any depth are reached.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                updateFontSize(group.getChildAt(i), newFontScale, oldFontScale);
            }
        }
    }

    // ---- application state ----

    public static ZCBaseActivity getActivity() {
        return activity;
    }

    /**
     * Writes the same public field the getter reads, so both routes see whichever screen called
     * last.
     */
    public static void setActivity(ZCBaseActivity currentActivity) {
        activity = currentActivity;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * getLatLongFromGeocoder needs this set; without it, that method returns an empty string.
     */
    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static boolean isAppStarted() {
        return isAppStarted;
    }

    public static void setAppStarted(boolean appStarted) {
        isAppStarted = appStarted;
    }

    public static boolean inOfflineRecordEdit() {
        return inOfflineRecordEdit;
    }

    public static void setinOfflineRecordEdit(boolean isInOfflineRecordEdit) {
        inOfflineRecordEdit = isInOfflineRecordEdit;
    }

    /**
     * A screen opened after the process was killed has lost the state the launcher set up; it then
     * restarts the application from its launcher screen and finishes. Returns true in that case.
     */
    public static boolean startAppFromSplashIfAppKilled(Activity activity) {
        // An app that has already started, or a null activity, leaves the screen alone and returns
        // false.
        if (isAppStarted || activity == null) {
            return false;
        }
        // The package's launch intent, with NEW_TASK and CLEAR_TASK, replaces the whole task,
        // including this screen's back stack. With no launch intent nothing starts, but the screen
        // is still finished and true is returned.
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(launchIntent);
        }
        activity.finish();
        return true;
    }

    public static boolean isCustomerPortalApp(Context context) {
        // Read from private preferences; false when the key has never been written. The same holds
        // for isIndividualMobileCreatorApp.
        return context.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE).getBoolean("ISCUSTOMERPORTAL", false);
    }

    public static boolean isIndividualMobileCreatorApp(Context context) {
        return context.getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE).getBoolean("IS_INDIVIDUAL_APP_CREATOR_APP", false);
    }

    public static boolean isZiaSearchEnabled() {
        UIProjectHelper helper = ZCBaseDelegate.getHelper(UIProjectHelper.class);
        // True only when a UIProjectHelper is registered and its search-helper getter returns
        // non-null.
        return helper != null && helper.getZiaSearchHelper() != null;
    }

    public static boolean isToolbarButtonTextCaps() {
        // Constant false, so toolbar button labels keep the case they are given.
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // From Android M, the active network's capabilities must include internet access, which
        // the network claims but does not prove. Older versions ask whether the active network is
        // connected. A null context or manager gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity, String errorMessage) {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Any other status, including one the user could fix by updating, shows the caller's
        // message in an untitled alert and returns false.
        if (status == ConnectionResult.SUCCESS) {
            return true;
        }
        showAlertDialog(activity, errorMessage, "");
        return false;
    }

    public static boolean isRequiredPermissionsForMapAvailable(Context context) {
        // Either fine or coarse location is enough.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    // ---- objects handed between screens ----

    public static void setUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    public static Object getUserObject(String key) {
        return userObjects.get(key);
    }

    /**
     * Returns the removed value, so a receiving screen can take and drop an object in one call;
     * null for a key never set.
     */
    public static Object removeUserObject(String key) {
        return userObjects.remove(key);
    }

    /**
     * Keeps the current application, component and report in the activity when it was opened from
     * a notification, so they are put back when it closes.
     */
    public static void storeZCObjectsForNotificationFlow(ZCBaseActivity activity) {
        // Only screens opened from a notification store these objects; other screens are left
        // alone.
        if (activity.isNotificationFlow()) {
            activity.setActivityZCObjects();
        }
    }

    // ---- theme ----

    /**
     * The theme colour number of the current application (1 when none is open).
     */
    public static int getThemeColorType() {
        ZCApplication application = ZOHOCreator.INSTANCE.getCurrentApplication();
        // The fallback of 1 leads to theme_color_one in getThemeColorId.
        return application != null ? application.getThemeColor() : 1;
    }

    public static int getThemeColorId(int themeColor) {
        // 1, 11 and any unlisted number land on theme_color_one; getThemeColor handles 11 before
        // it reaches this switch.
        switch (themeColor) {
            case 2: return R.color.theme_color_two;
            case 3: return R.color.theme_color_three;
            case 4: return R.color.theme_color_four;
            case 5: return R.color.theme_color_five;
            case 6: return R.color.theme_color_six;
            case 7: return R.color.theme_color_seven;
            case 8: return R.color.theme_color_eight;
            case 9: return R.color.theme_color_nine;
            case 10: return R.color.theme_color_ten;
            case 1000: return R.color.theme_color_custom;
            default: return R.color.theme_color_one;
        }
    }

    /**
     * The theme colour of the context's screen (its custom theme, else the current application's
     * theme colour).
     */
    public static int getThemeColor(Context context) {
        ZCAndroidTheme theme = ContextExtensionsKt.getZCAndroidTheme(context);
        // A screen with its own theme takes that theme's primary colour first; otherwise the
        // current application's number decides.
        if (theme != null) {
            return theme.getColorPrimary();
        }
        return getThemeColor(getThemeColorType(), context);
    }

    public static int getThemeColor(int themeColor, Context context) {
        return getThemeColor(themeColor, context, false);
    }

    /**
     * Theme colour 11 is an application's own light and dark colours, which only its themed screens
     * know; for another application (isOtherApplication) it falls back to the default colour.
     */
    public static int getThemeColor(int themeColor, Context context, boolean isOtherApplication) {
        if (themeColor == 11) {
            ZCAndroidTheme theme = isOtherApplication ? null : ContextExtensionsKt.getZCAndroidTheme(context);
            return theme != null ? theme.getColorPrimary() : ContextCompat.getColor(context, R.color.theme_color_one);
        }
        return ContextCompat.getColor(context, getThemeColorId(themeColor));
    }

    public static int getColorWithAlpha(int color, float ratio) {
        // Scales the colour's own alpha: an opaque colour at ratio 0.2 gets alpha 51 (0x33), and a
        // fully transparent colour stays transparent.
        int alpha = Math.round(Color.alpha(color) * ratio);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getStyleForThemeColor(int themeColor) {
        // 1, 11, 1000 and any unlisted number get the base ZCAppTheme style.
        switch (themeColor) {
            case 2: return R.style.ZCAppTheme_Two;
            case 3: return R.style.ZCAppTheme_Three;
            case 4: return R.style.ZCAppTheme_Four;
            case 5: return R.style.ZCAppTheme_Five;
            case 6: return R.style.ZCAppTheme_Six;
            case 7: return R.style.ZCAppTheme_Seven;
            case 8: return R.style.ZCAppTheme_Eight;
            case 9: return R.style.ZCAppTheme_Nine;
            case 10: return R.style.ZCAppTheme_Ten;
            default: return R.style.ZCAppTheme;
        }
    }

    public static void setTheme(int themeColor, Activity activity) {
        setTheme(themeColor, activity, false);
    }

    /**
     * Applies the style of the theme colour to the activity and, for a themed activity, the current
     * application's colours; colourStatusBar also paints the status bar in the theme colour.
     */
    public static void setTheme(int themeColor, Activity activity, boolean colourStatusBar) {
        // Activity.setTheme affects only views inflated afterwards, so this call belongs before
        // setContentView.
        activity.setTheme(getStyleForThemeColor(themeColor));
        ZCApplication application = ZOHOCreator.INSTANCE.getCurrentApplication();
        // Only theme-supporting activities get the application's colours; other activities get the
        // style alone.
        if (activity instanceof ZCThemeSupportActivity && application != null) {
            ((ZCThemeSupportActivity) activity).setZCAndroidTheme(application);
        }
        if (colourStatusBar) {
            // Uses the theme number's colour; for 11 that is the activity's own theme colour when
            // it has one.
            activity.getWindow().setStatusBarColor(getThemeColor(themeColor, activity));
        }
    }

    /**
     * These wrappers forward to CustomToolBarUtil for static callers; the shorter forms pass -1
     * for the status bar colour.
     */
    public static void setTitleBarFromTheme(Activity activity, Toolbar toolbar, int toolbarState, String title) {
        CustomToolBarUtil.INSTANCE.setTitleBarFromTheme(activity, toolbar, toolbarState, title, -1);
    }

    public static void setTitleBarFromTheme(Activity activity, Toolbar toolbar, int toolbarState, String title, int statusBarColor) {
        CustomToolBarUtil.INSTANCE.setTitleBarFromTheme(activity, toolbar, toolbarState, title, statusBarColor);
    }

    public static void setStatusBarFromTheme(Activity activity, View toolbar, boolean isOfflineMode) {
        CustomToolBarUtil.INSTANCE.setStatusBarFromTheme(activity, toolbar, isOfflineMode, -1);
    }

    public static void setTitleTextViewPropertiesFromTheme(ZCCustomTextView title, boolean isChangeTitleTextSize, RelativeLayout titleLayout, boolean isChangeTitleTextPosition, boolean isOfflineMode) {
        CustomToolBarUtil.INSTANCE.setTitleTextViewPropertiesFromTheme(title.getContext(), title, isChangeTitleTextSize, titleLayout, isChangeTitleTextPosition, isOfflineMode);
    }

    public static void changeToolbarDrawable(Activity activity, Toolbar toolbar, boolean isBottomNeedDraw, boolean hideDefaultShadow) {
        CustomToolBarUtil.INSTANCE.changeToolbarDrawable(activity, toolbar, isBottomNeedDraw, hideDefaultShadow);
    }

    // ---- drawables and views ----

    /**
     * A grey ripple over the given background (or over nothing).
     */
    public static Drawable getRippleDrawable(Drawable background) {
        // The ripple is black at alpha 0x33. With no background, a white colour drawable serves as
        // the mask, so the ripple fills the bounds. With a background, no mask is given and the
        // ripple is clipped to the background's content.
        return new RippleDrawable(ColorStateList.valueOf(Color.parseColor("#33000000")), background, background == null ? new ColorDrawable(Color.WHITE) : null);
    }

    public static Drawable getRippleDrawableWithThemeColor(Context context, Drawable background) {
        // Defaults: a rectangle mask and 0.2 of the theme colour's alpha, as in the three-argument
        // form.
        return getRippleDrawableWithThemeColor(context, background, new RectShape(), 0.2f);
    }

    public static Drawable getRippleDrawableWithThemeColor(Context context, Drawable background, float alphaRatio) {
        return getRippleDrawableWithThemeColor(context, background, new RectShape(), alphaRatio);
    }

    /**
     * A ripple in the theme colour at the given opacity, clipped to the shape.
     */
    public static Drawable getRippleDrawableWithThemeColor(Context context, Drawable background, Shape maskShape, float alphaRatio) {
        // Only the mask's opaque area counts, so white just marks the shape the ripple may fill.
        int rippleColor = getColorWithAlpha(getThemeColor(context), alphaRatio);
        ShapeDrawable mask = new ShapeDrawable(maskShape);
        mask.getPaint().setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(rippleColor), background, mask);
    }

    /**
     * shape is a GradientDrawable constant such as RECTANGLE or OVAL; the corner radius shows on
     * rectangles.
     */
    public static GradientDrawable getGradientDrawable(int color, int shape, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * A bottom sheet's background with its top corners rounded; a gradient background keeps its
     * colour.
     */
    public static Drawable modifyBottomSheetBgDrawable(Context context, Drawable background) {
        GradientDrawable drawable = new GradientDrawable();
        // Only a colour or gradient background gives its colour; any other drawable, or null,
        // becomes white. A gradient gives just its default colour, not its gradient or its state
        // colours.
        int color = Color.WHITE;
        if (background instanceof ColorDrawable) {
            color = ((ColorDrawable) background).getColor();
        } else if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            color = ((GradientDrawable) background).getColor().getDefaultColor();
        }
        drawable.setColor(color);
        float radius = dp2pxFloat(12, context);
        // Radii come in x-y pairs, starting at the top-left corner and going clockwise. The first
        // two pairs round the top corners by 12 dp, and the bottom corners stay square.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // An ImageView gets the drawable as its image, and its background is left as it was.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static void setColorToSwitch(Context context, SwitchCompat switchCompat, int color) {
        // A ColorStateList takes the first matching state set, so disabled comes first and the
        // empty set comes last as the default. A switch that is both disabled and checked is
        // therefore light grey.
        int[][] states = new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{android.R.attr.state_checked}, new int[]{}};
        int[] thumbColors = new int[]{Color.LTGRAY, color, Color.WHITE};
        // The checked track is the colour at half its alpha: an opaque colour gets alpha 128.
        int[] trackColors = new int[]{Color.LTGRAY, getColorWithAlpha(color, 0.5f), Color.GRAY};
        DrawableCompat.setTintList(DrawableCompat.wrap(switchCompat.getThumbDrawable()), new ColorStateList(states, thumbColors));
        DrawableCompat.setTintList(DrawableCompat.wrap(switchCompat.getTrackDrawable()), new ColorStateList(states, trackColors));
    }

    public static void setTextAllCaps(TextView textView, String text, boolean isAllCaps) {
        // Upper-cases with the default locale; null text is set as it is.
        textView.setText(isAllCaps && text != null ? text.toUpperCase(Locale.getDefault()) : text);
    }

    public static boolean isTranslatedStringEquals(String first, String second, boolean isIgnoreCase) {
        if (first == null || second == null) {
            // Two nulls are equal; one null is not.
            return first == second;
        }
        return isIgnoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
    }

    public static boolean isHTMLString(String value) {
        // Needs a tag that opens with a letter and has a closing bracket somewhere after it,
        // across lines. "x<br>" and "a < b >" match; "1 < 2" does not.
        return value != null && value.matches("(?s).*<\\s*[a-zA-Z][^>]*>.*");
    }

    // ---- dialogs ----

    /**
     * An alert with the message and one OK button (the neutral button, which only closes it).
     */
    public static AlertDialog showAlertDialog(Context activity, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message)
                .setNeutralButton(R.string.ui_label_ok, null);
        // A null or empty title leaves the dialog without a title.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // Buttons exist only once the dialog is shown, so the colouring must come after show.
        customizeTextInAlertDialog(dialog, activity);
        return dialog;
    }

    public static AlertDialog showAlertDialogWithOneButton(Context activity, String message, String title) {
        return showAlertDialog(activity, message, title);
    }

    public static AlertDialog showAlertDialogWithPositiveAndNegativeButtons(Context context, String title, String message, String positiveButtonText) {
        // The negative button takes the localised Cancel text.
        return showAlertDialogWithPositiveAndNegativeButtons(context, title, message, positiveButtonText, context.getString(R.string.ui_label_cancel));
    }

    /**
     * An alert with both buttons; the negative one closes it, the caller sets what the positive one
     * does through getAlertDialogButton.
     */
    public static AlertDialog showAlertDialogWithPositiveAndNegativeButtons(Context context, String title, String message, String positiveButtonText, String negativeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(positiveButtonText, null)
                .setNegativeButton(negativeButtonText, null);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // Any non-activity context leaves the buttons in their default colour.
        if (context instanceof Activity) {
            customizeTextInAlertDialog(dialog, (Activity) context);
        }
        return dialog;
    }

    public static AlertDialog getCustomViewDialogWithTwoButton(Activity activity, View view, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view)
                .setPositiveButton(R.string.ui_label_ok, null)
                .setNegativeButton(R.string.ui_label_cancel, null);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        // Returned unshown. Its buttons are null until the caller shows it, so
        // getAlertDialogButton and customizeTextInAlertDialog must come after show.
        return builder.create();
    }

    public static Button getAlertDialogButton(AlertDialog dialog, int whichButton) {
        // A click listener set on the returned button replaces the dialog's own handler. That
        // click then no longer closes the dialog unless the listener dismisses it.
        return dialog.getButton(whichButton);
    }

    /**
     * Paints the buttons of a shown dialog in the theme colour.
     */
    public static void customizeTextInAlertDialog(AlertDialog dialog, Context activity) {
        int color = getThemeColor(activity);
        int[] buttons = new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        for (int which : buttons) {
            // A button the dialog lacks comes back null and is skipped.
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }

    /**
     * Shows a script's info message; the listener hears when it is closed.
     */
    public static AlertDialog handleInfoValues(Activity activity, String infoMessage, DialogInterface.OnDismissListener onDismissListener) {
        String message = infoMessage == null ? "" : infoMessage;
        // A null message becomes empty; HTML is parsed so that its tags show as formatting.
        CharSequence text = isHTMLString(message) ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : message;
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text)
                .setNeutralButton(R.string.ui_label_ok, null).create();
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
        customizeTextInAlertDialog(dialog, activity);
        return dialog;
    }

    /**
     * Shows a script's info messages in one alert, one a line.
     */
    public static AlertDialog handleInfoValues(Activity activity, List<String> infoValues, DialogInterface.OnDismissListener onDismissListener) {
        // If any message holds HTML, all are joined with <br> so the line breaks survive parsing;
        // otherwise they are joined with newlines. ["Saved", "<b>Done</b>"] gives
        // "Saved<br><b>Done</b>".
        return handleInfoValues(activity, TextUtils.join(isHTMLString(TextUtils.join("", infoValues)) ? "<br>" : "\n", infoValues), onDismissListener);
    }

    // ---- loader and reload page ----

    public static int getLoaderType() {
        return loaderType;
    }

    /**
     * 998 is the default loader; 997 keeps its loader over a series of tasks (it is not reset when a
     * task ends); 999 is the loader of an open-URL fetch.
     */
    public static void setLoaderType(int type) {
        loaderType = type;
    }

    public static String getLoaderText() {
        return loaderText;
    }

    public static void setLoaderText(String text) {
        loaderText = text;
    }

    public static void setShowLoading(boolean isShowLoading) {
        showLoading = isShowLoading;
    }

    public static Dialog getAsyncTaskProgressBar() {
        return asyncTaskProgressBar;
    }

    /**
     * Shows the loader: inside the given layout (made visible, with the loader text in its text
     * view), or, with no layout, as a modal dialog over the screen.
     */
    public static void showProgressBar(Context context, @Nullable View progressBarLayout) {
        if (!showLoading) {
            return;
        }
        if (progressBarLayout != null) {
            TextView textView = progressBarLayout.findViewById(R.id.textViewLoadingProgressBar);
            // In a layout, the loader text replaces the layout's own text only when it is set;
            // otherwise the layout keeps what it shows.
            if (textView != null && loaderText != null && !loaderText.isEmpty()) {
                textView.setText(loaderText);
            }
            progressBarLayout.setVisibility(View.VISIBLE);
            // Raises the loader above any siblings in the same parent that would otherwise cover
            // it.
            progressBarLayout.bringToFront();
            return;
        }
        // The dialog needs an activity window, and a finishing activity would not show one.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        // Built once and reused while the same activity asks. For another activity, the old dialog
        // is dismissed first, and the new one cannot be closed by back or by an outside touch.
        if (asyncTaskProgressBar == null || asyncTaskProgressBar.getContext() != context) {
            dismissDialogQuietly(asyncTaskProgressBar);
            asyncTaskProgressBar = new Dialog(context);
            asyncTaskProgressBar.setContentView(R.layout.layout_custom_progress_dialog);
            asyncTaskProgressBar.setCancelable(false);
        }
        TextView textView = asyncTaskProgressBar.findViewById(R.id.textViewLoadingProgressBar);
        // Null or empty loader text shows the localised loading string followed by "...".
        textView.setText(loaderText == null || loaderText.isEmpty() ? context.getString(R.string.ui_label_loading) + "..." : loaderText);
        // Spinner and tick are reset on every call, so a reused dialog always starts with the
        // spinner showing and the tick hidden.
        asyncTaskProgressBar.findViewById(R.id.customdialog_progressbarview).setVisibility(View.VISIBLE);
        asyncTaskProgressBar.findViewById(R.id.tickIconImageView).setVisibility(View.GONE);
        // A dialog that is already showing is only updated.
        if (!asyncTaskProgressBar.isShowing()) {
            asyncTaskProgressBar.show();
        }
    }

    /**
     * Hides the loader layout; with no layout, closes the loader dialog, unless a 997 loader is to
     * stay over the next task.
     */
    public static void dismissProgressBar(@Nullable View progressBarLayout) {
        if (progressBarLayout != null) {
            // Layouts are hidden whatever the loader type.
            progressBarLayout.setVisibility(View.GONE);
            return;
        }
        // A 997 loader stays open, and the next showProgressBar from the same activity reuses it.
        if (loaderType != 997) {
            dismissDialogQuietly(asyncTaskProgressBar);
        }
    }

    private static void dismissDialogQuietly(Dialog dialog) {
        // Only a showing dialog is dismissed; null passes through.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window of a finished activity is already gone.
            }
        }
    }

    /**
     * The message a failed task shows: the exception's own, or the no-network text.
     */
    public static String getErrorMessage(Context context, ZCException exception) {
        // A network-unavailable exception, or one of type 1 while the device reports no network,
        // gets the no-network text. Otherwise the exception's message is used, or the generic
        // error text when it has none.
        if (exception.isNetworkUnAvailableException() || (exception.getType() == 1 && !isNetworkAvailable(context))) {
            return context.getString(R.string.commonerror_nonetwork);
        }
        String message = exception.getMessage();
        return message == null || message.isEmpty() ? context.getString(R.string.commonerror_erroroccured) : message;
    }

    /**
     * Shows a task's failure in its network-error layout with a retry button that runs the task
     * again.
     */
    public static void showReloadPage(RelativeLayout reloadPageLayout, ZCException exception, final ZCAsyncTask asyncTask, final ZCTaskInvoker taskInvoker) {
        // Without a layout or an exception, nothing happens.
        if (reloadPageLayout == null || exception == null) {
            return;
        }
        // The error is offered for reporting before the page shows; on this path, cancelling the
        // report never finishes the screen.
        offerErrorReport(reloadPageLayout.getContext(), taskInvoker, exception, false);
        showReloadPage(reloadPageLayout, exception, false, new Runnable() {
            @Override
            public void run() {
                if (taskInvoker != null) {
                    // Retry starts a fresh ZCAsyncTask for the same invoker on the custom serial
                    // executor, with the failed task's thread state, or 0 when there is no task.
                    // With no invoker, the click only hides the page.
                    new ZCAsyncTask(taskInvoker, asyncTask != null ? asyncTask.getThreadState() : 0).executeOnCustomSerialExecutor();
                }
            }
        });
    }

    /**
     * The coroutine form of showReloadPage: retry calls the properties' retry function; with
     * isShowCrouton the message shows as a bar at the bottom of the screen instead.
     */
    public static void showReloadPageForKotlinCoroutine(Context context, RelativeLayout reloadPageLayout, ZCException exception, final AsyncProperties properties) {
        if (exception == null) {
            return;
        }
        // Reporting always comes first; with finishActivityWhileCancelingErrorReporting set,
        // cancelling the report finishes the screen.
        offerErrorReport(context, null, exception, properties.isFinishActivityWhileCancelingErrorReporting());
        // A bar needs a view to attach to, so it is used only when there is a layout. Any earlier
        // bar is dismissed first, and the new one is kept in crouton.
        if (properties.isShowCrouton() && reloadPageLayout != null) {
            hideCrouton();
            crouton = Snackbar.make(reloadPageLayout, getErrorMessage(context, exception), Snackbar.LENGTH_LONG);
            crouton.show();
            return;
        }
        // With no layout, the only fallback is an alert, and only for an activity context whose
        // properties ask for one; otherwise the error shows nowhere.
        if (reloadPageLayout == null) {
            if (context instanceof Activity && properties.isShowAlertDialogForErrorOccurredCase()) {
                showAlertDialog((Activity) context, getErrorMessage(context, exception), "");
            }
            return;
        }
        // Without a retry function the retry button is hidden; the runnable checks again when
        // clicked.
        showReloadPage(reloadPageLayout, exception, properties.getRetryFun() == null, new Runnable() {
            @Override
            public void run() {
                if (properties.getRetryFun() != null) {
                    properties.getRetryFun().invoke();
                }
            }
        });
    }

    /**
     * Offers an error that the server reported (not a lost network) for reporting, unless the
     * project skips it: over the task's screen, or over the context's, where cancelling the report
     * finishes the screen with finishOnCancel. A link name error (7, 8) is left to the screen, which
     * looks for its component again, as ZCAsyncTask leaves it.
     */
    private static void offerErrorReport(final Context context, ZCTaskInvoker taskInvoker, ZCException exception, final boolean finishOnCancel) {
        UIProjectHelper helper = ZCBaseDelegate.getHelper(UIProjectHelper.class);
        if (exception.getApiStatusCode() == -1 || exception.getType() == 7 || exception.getType() == 8 || helper.isSkipErrorReporting()) {
            return;
        }
        // A task invoker reports over its own screen. Otherwise the coroutine form reports over
        // the context: onSuccess does nothing, and onFailure finishes an activity context only
        // when finishOnCancel is set.
        if (taskInvoker != null) {
            helper.reportError(taskInvoker, exception);
            return;
        }
        helper.reportErrorForKotlinCoroutine(context, exception, new TaskStatusCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                if (finishOnCancel && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    private static void showReloadPage(RelativeLayout reloadPageLayout, ZCException exception, boolean hideRetry, final Runnable retry) {
        Context context = reloadPageLayout.getContext();
        // The message block is inflated into the layout the first time, centred, and found again
        // by its id on later calls.
        View content = reloadPageLayout.findViewById(R.id.reloadPageContent);
        if (content == null) {
            content = LayoutInflater.from(context).inflate(R.layout.reload_page_content, reloadPageLayout, false);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            reloadPageLayout.addView(content, params);
        }
        ((TextView) content.findViewById(R.id.reloadPageMessage)).setText(getErrorMessage(context, exception));
        final View reloadPage = reloadPageLayout;
        View retryButton = content.findViewById(R.id.reloadPageRetryButton);
        retryButton.setVisibility(hideRetry ? View.GONE : View.VISIBLE);
        // The listener is replaced on every call, so the button runs only the latest retry. It
        // hides the whole layout before running that retry.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadPage.setVisibility(View.GONE);
                retry.run();
            }
        });
        reloadPageLayout.setVisibility(View.VISIBLE);
        reloadPageLayout.bringToFront();
    }

    public static void dismissReloadPage(RelativeLayout reloadPageLayout, boolean isShowCrouton) {
        // The bar is hidden only when the caller used one.
        if (isShowCrouton) {
            hideCrouton();
        }
        if (reloadPageLayout != null) {
            reloadPageLayout.setVisibility(View.GONE);
        }
    }

    public static void hideCrouton() {
        if (crouton != null && crouton.isShown()) {
            crouton.dismiss();
        }
        // The reference is dropped even when the bar has already gone away by itself.
        crouton = null;
    }

    /**
     * A task stopped by a link-name error lets the module that ran it deal with it; returns true when
     * the task may run again.
     */
    public static boolean setLinkNameErrorState(ZCTaskInvoker taskInvoker, String linkNameError) {
        // Modules are asked in the order getAllModules gives, and the first that accepts ends the
        // search. Within one module, the ComponentUIHelper role is tried before the
        // UIProjectHelper role. Returns false when none accepts.
        for (ModuleHelper helper : ZCBaseDelegate.getAllModules()) {
            if (helper instanceof ComponentUIHelper && ((ComponentUIHelper) helper).setAndExecuteLinkNameError(taskInvoker, linkNameError)) {
                return true;
            }
            if (helper instanceof UIProjectHelper && ((UIProjectHelper) helper).setAndExecuteLinkNameError(taskInvoker, linkNameError)) {
                return true;
            }
        }
        return false;
    }

    // ---- open URL ----

    public static OpenUrlActionResult openUrl(String url, AppCompatActivity activity, Fragment fragment, ZOHOUser user, ZCOpenUrl.WindowType windowType, String windowName) {
        // Passes -1 as the request code, no remaining URLs and no HTML tag.
        return openUrl(url, activity, fragment, user, windowType, windowName, -1, null);
    }

    /**
     * Opens the URL from the activity (or the fragment) in the given window, then the remaining
     * URLs of a script; the screen it opens answers with the request code.
     */
    public static OpenUrlActionResult openUrl(String url, AppCompatActivity activity, Fragment fragment, ZOHOUser user, ZCOpenUrl.WindowType windowType, String windowName, int requestCode, List<ZCOpenUrl> remainingOpenUrls) {
        return OpenUrlUtil.INSTANCE.openUrl(activity, fragment, url, windowType, windowName, remainingOpenUrls, requestCode, null, null);
    }

    /**
     * The form a page uses: the HTML tag is that of the embedded component the URL came from. The
     * three flags are not needed by the open-URL routing, which reads the window type and name.
     */
    public static OpenUrlActionResult openUrl(String url, AppCompatActivity activity, ZOHOUser user, ZCOpenUrl.WindowType windowType, String windowName, int requestCode, boolean isFromSearch, ZCHtmlTag htmlTag, boolean isFromHtmlView, Fragment fragment, List<ZCOpenUrl> remainingOpenUrls, boolean isFromPopup) {
        return OpenUrlUtil.INSTANCE.openUrl(activity, fragment, url, windowType, windowName, remainingOpenUrls, requestCode, htmlTag, null);
    }

    /**
     * A screen shown as a popup that opens another screen in its own window tells its opener so,
     * which then closes too.
     */
    public static void setResultForOpenUrlInPopupSameWindow(ZCOpenUrl.WindowType windowType, Activity activity, Intent intent) {
        // Only same-window and parent-window opens report back; a new window leaves the popup's
        // result alone.
        if (windowType == ZCOpenUrl.WindowType.SAME_WINDOW || windowType == ZCOpenUrl.WindowType.PARENT_WINDOW) {
            setResultForOpenUrlInPopupSameWindow(activity);
        }
    }

    public static void setResultForOpenUrlInPopupSameWindow(Activity activity) {
        // Only a screen started with the openAsPopup extra sets a result, and that result carries
        // isOpenedAsSameWindowFromPopup as true.
        if (activity.getIntent() != null && activity.getIntent().getBooleanExtra("openAsPopup", false)) {
            Intent result = new Intent();
            result.putExtra("isOpenedAsSameWindowFromPopup", true);
            activity.setResult(Activity.RESULT_OK, result);
        }
    }

    /**
     * A URL outside the platform: web pages open in the in-app web view (a new window in the
     * browser), other schemes (mail, phone, maps) in the app that handles them.
     */
    public static void handleExternalURL(Activity activity, String url, int requestCode, Fragment fragment, ZCOpenUrl.WindowType windowType) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url);
        // The scheme is lower-cased, so HTTPS and https are treated alike; a URL with no scheme
        // counts as a web page.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ENGLISH);
        Intent intent;
        if (scheme.isEmpty() || scheme.equals("http") || scheme.equals("https")) {
            // Only a new window with a real http or https scheme goes to an outside app. A
            // schemeless URL always stays in the in-app web view, which gets the URL as given plus
            // flags for its open-in menu and its progress bar.
            if (windowType == ZCOpenUrl.WindowType.NEW_WINDOW && !scheme.isEmpty()) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            } else {
                intent = new Intent(activity, LoadWebViewActivity.class);
                intent.putExtra("URL_STRING", url);
                intent.putExtra("INTENT_SHOW_OPEN_IN_MENU", true);
                intent.putExtra("INTENT_SHOW_PROGRESS_BAR", true);
            }
        } else {
            // tel:, geo: and other schemes go to whichever app handles them.
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            // Started from the fragment only while it is added, so the fragment's onActivityResult
            // gets the request code; otherwise started from the activity.
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            // With no app to take the intent, the generic error alert shows.
            showAlertDialog(activity, activity.getString(R.string.commonerror_erroroccured), "");
        }
    }

    /**
     * Opens the URL in a custom tab; where no browser takes it and useWebViewAsFallback is set, in
     * the in-app web view.
     */
    public static void loadURLInChromeTab(Activity activity, Fragment fragment, String url, @Nullable java.util.Map<String, String> headers, boolean useWebViewAsFallback, int requestCode) {
        // The custom tab's toolbar takes the theme colour of the calling screen.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().setDefaultColorSchemeParams(
                new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder().setToolbarColor(getThemeColor(activity)).build()).build();
        if (headers != null && !headers.isEmpty()) {
            android.os.Bundle bundle = new android.os.Bundle();
            for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            // Extra headers travel in the Browser.EXTRA_HEADERS bundle, keyed by header name.
            customTabsIntent.intent.putExtra(android.provider.Browser.EXTRA_HEADERS, bundle);
        }
        customTabsIntent.intent.setData(Uri.parse(url));
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivityForResult(customTabsIntent.intent, requestCode);
            } else {
                activity.startActivityForResult(customTabsIntent.intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            // The fallback web view gets only the URL, with no headers and no request code, so no
            // result comes back. Without useWebViewAsFallback, the failure passes silently.
            if (useWebViewAsFallback) {
                Intent intent = new Intent(activity, LoadWebViewActivity.class);
                intent.putExtra("URL_STRING", url);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * The screen that opens a component of the type, asked of each registered module.
     */
    public static Class chooseActivity(ZCComponentType componentType) {
        // Component modules are asked first, and the first non-null class wins; the
        // ApplicationUIHelper is asked only when none answers. Null when nobody knows the type.
        for (ModuleHelper helper : ZCBaseDelegate.getAllModules()) {
            if (helper instanceof ComponentUIHelper) {
                Class cls = ((ComponentUIHelper) helper).getIntentClass(componentType);
                if (cls != null) {
                    return cls;
                }
            }
        }
        ApplicationUIHelper applicationUIHelper = ZCBaseDelegate.getHelper(ApplicationUIHelper.class);
        return applicationUIHelper != null ? applicationUIHelper.getIntentClass(componentType) : null;
    }

    /**
     * A URL given as "#Form:name" (a hash URL) becomes the full URL of that component in the
     * component's application.
     */
    public static void updateHashURLToFullURL(ZCComponent component, ZCOpenUrl openUrl) {
        if (component == null || openUrl == null) {
            return;
        }
        String value = openUrl.getOpenUrlValue();
        if (value != null && value.startsWith("#")) {
            String environment = OpenUrlUtil.INSTANCE.getEnvironmentAdditionString(component.getZCApp().getCurrentEnvironment());
            openUrl.setOpenUrlValue(getCreatorServerDomainWithPrefix() + "/" + component.getAppOwner() + environment + "/" + component.getAppLinkName() + "/" + value);
        }
    }

    public static boolean isQueryHasPopupWindowParam(String queryString) {
        if (queryString == null) {
            return false;
        }
        for (String param : queryString.split("&")) {
            // Only parameter names are checked, case-insensitively. Values are ignored, so
            // zc_popup=false also counts. A null query string gives false.
            String name = param.contains("=") ? param.substring(0, param.indexOf('=')) : param;
            if (name.equalsIgnoreCase("zc_OpenUrlWindowType") || name.equalsIgnoreCase("zc_popup")) {
                return true;
            }
        }
        return false;
    }

    /**
     * "sales_orders" reads "Sales Orders".
     */
    public static String getDisplayNameFromLinkName(String linkName) {
        if (linkName == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Underscores split words, empty parts are skipped and only the first letter of each word
        // is raised: "__sales_ORDERS" gives "Sales ORDERS", and null gives "".
        for (String word : linkName.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    public static String getCreatorServerDomainWithPrefix() {
        // The framework's scheme prefix plus the server domain, with no trailing slash; the export
        // form differs only in the domain.
        return ZOHOCreator.INSTANCE.getPrefix() + "://" + ZOHOCreator.getCreatorServerDomain();
    }

    public static String getCreatorExportServerDomainWithPrefix() {
        return ZOHOCreator.INSTANCE.getPrefix() + "://" + ZOHOCreator.getCreatorExportServerDomain();
    }

    public static WebResourceResponse shouldInterceptRequestMethod(WebView view, String url) {
        // Resolved against the current application, with the last flag false.
        return ZCBaseUtilKt.INSTANCE.shouldInterceptRequestMethod(view, url, ZOHOCreator.INSTANCE.getCurrentApplication(), false);
    }

    /**
     * The file name of a platform file URL (its filepath parameter), or the default name.
     */
    public static String getFileNameFromCreatorUrl(String url, String defaultName) {
        String name = url == null ? null : ZCBaseUtilKt.INSTANCE.getFileNameFromCreatorUrl(url, true);
        // A null URL, or a URL with no file name in it, gives the default name.
        return name == null || name.isEmpty() ? defaultName : name;
    }

    // ---- components and sections ----

    /**
     * Whether the sections are those of the application (owner and link name).
     */
    public static boolean isValidSectionList(List<ZCSection> sections, String appOwner, String appLinkName) {
        if (sections == null || sections.isEmpty()) {
            return false;
        }
        // Only the first section is checked, standing for the whole list; a null or empty list is
        // not valid.
        ZCSection section = sections.get(0);
        return section.getAppOwner().equals(appOwner) && section.getAppLinkName().equals(appLinkName);
    }

    /**
     * A copy of the component of that link name in the application's sections (hidden ones too when
     * asked), bound to the given application; null when the sections are not the application's or
     * hold no such component.
     */
    public static ZCComponent getComponentFromSections(List<ZCSection> sections, String appOwner, String appLinkName, String componentLinkName, boolean searchHiddenComponents, ZCApplication application) {
        // Null when the list does not match or no link name is given.
        if (!isValidSectionList(sections, appOwner, appLinkName) || componentLinkName == null) {
            return null;
        }
        ZCBaseUtilKt.ZCComponentSearchInfo match = ZCBaseUtilKt.INSTANCE.getComponentMatchingLinkName(sections, componentLinkName, searchHiddenComponents);
        if (match == null || match.getComponent() == null) {
            return null;
        }
        return ZCBaseUtilKt.INSTANCE.cloneZCComponent(application, match.getComponent());
    }

    /**
     * After the sections of another application were fetched for an open URL, they and the
     * component the URL names become the current ones.
     */
    public static void setCurrentComponentForOpenUrlOtherApps(List<ZCSection> sections, ZCBaseActivity activity, OpenUrlValueHolder holder) {
        // The section list becomes current even when the holder has no usable app details; in that
        // case only the application and component stay as they were.
        ZOHOCreator.INSTANCE.setCurrentSectionList(sections);
        OpenUrlUtil.OpenUrlInfo info = holder == null ? null : holder.getOpenUrlInfo();
        if (info == null || !holder.isAppDetailsValid()) {
            return;
        }
        ZCApplication application = info.getZcApp();
        // The application is made current first, and the component that is found is bound to it.
        ZOHOCreator.INSTANCE.setCurrentApplication(application);
        ZCComponent component = getComponentFromSections(sections, info.getAppOwnerName(), info.getAppLinkName(), info.getComponentLinkName(), true, application);
        if (component != null) {
            // The URL's query string goes on the component, so its screen opens with those
            // parameters.
            component.setQueryString(info.getQueryString());
            ZOHOCreator.INSTANCE.setCurrentComponent(component);
        }
    }

    /**
     * Copies what a component's constructor does not take.
     */
    public static void setComponentProperties(ZCComponent from, ZCComponent to) {
        // Only these fields are copied; anything not listed keeps the target's own value.
        to.setAddRecordTitle(from.getAddRecordTitle());
        to.setEditRecordTitle(from.getEditRecordTitle());
        to.setDefaultDate(from.getDefaultDate());
        to.setCustomLocation(from.isCustomLocation());
        to.setMapRadius(from.getMapRadius());
        to.setDistanceUnit(from.getDistanceUnit());
        to.setLatitude(from.getLatitude());
        to.setLongitude(from.getLongitude());
        to.setComponentID(from.getComponentID());
        to.setIconUnicodeValue(from.getUnicodeValueForIcon(), from.getIconType());
        to.setIconClassName(from.getIconClassName());
        to.setZcHtmlTag(from.getZcHtmlTag());
        to.setShouldStoredInOffline(from.getShouldStoredInOffline());
        to.setStoredInOffline(from.isStoredInOffline());
        to.setComponentHidden(from.isComponentHidden());
    }

    /**
     * Prints a report record, or saves it as a PDF, through the report module.
     */
    public static void doPrintPDFAction(ZCBaseActivity activity, int requestCode, ZCApplication application, String componentLinkName, String fileName, String pdfOrientation, String pdfSize, String queryString, String exportAction, Fragment fragment, boolean isReloadFormAfterPrint, ZCOpenUrl.WindowType windowType) {
        com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper helper = ZCBaseDelegate.getHelper(com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper.class);
        // Without the report module or a link name, the user sees the generic error.
        if (helper == null || componentLinkName == null) {
            showAlertDialog(activity, activity.getString(R.string.commonerror_erroroccured), "");
            return;
        }
        // A report component is built on the spot. Its display name is the file name when given,
        // else the link name, and it carries the query string.
        ZCComponent component = new ZCComponent(application, ZCComponentType.REPORT, fileName == null ? componentLinkName : fileName, componentLinkName, -1, queryString);
        // Only an exportAction of "print", in any case, prints; anything else, null included,
        // makes a PDF.
        helper.doPrintOrPDFActionForRecord(activity, component, queryString, "print".equalsIgnoreCase(exportAction));
    }

    // ---- images ----

    public static Bitmap getBitmapFromMemCache(String key) {
        // LruCache rejects null keys, hence the guard; a hit also marks the entry as most recently
        // used.
        return key == null ? null : memoryCache.get(key);
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Null keys or bitmaps are ignored; an existing key is overwritten.
        if (key != null && bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }

    /**
     * The bitmap a record summary cached under the file value, if it is still in memory.
     */
    public static Bitmap getBitmapFromDetailViewMemCache(String fileValue) {
        // Shares the one memory cache, keyed by the file value.
        return getBitmapFromMemCache(fileValue);
    }

    /**
     * Decodes the stream, scaled down (by powers of two) so that its longer side stays within 1024
     * pixels, or 2048 with addResolution; null when it cannot be read.
     */
    public static Bitmap scaleAndDecodeBitmapStream(InputStream inputStream, boolean addResolution) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            // The stream is read whole into memory because the bytes are decoded twice; the stream
            // is not closed here.
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return null;
        }
        byte[] bytes = output.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only pass gives the size without allocating pixels.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int maxSide = addResolution ? 2048 : 1024;
        int sampleSize = 1;
        // Doubles the sample size until the longer side fits. For 4000 by 3000 with a 1024 limit,
        // the longer side goes 4000, 2000, then 1000, so the size is 4 and the result about 1000
        // by 750; with a 2048 limit it stops at 2.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Undecodable data yields null from BitmapFactory.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Downloads a platform image (call off the main thread). The original size keeps its full
     * resolution; otherwise it is scaled like scaleAndDecodeBitmapStream. Null when it cannot be had.
     */
    public static Bitmap downloadBitmapFromUrl(URLPair urlPair, boolean isOriginalSize, boolean addResolution, String componentName, boolean isAuthRequired, boolean isPreviewOnly) {
        if (urlPair == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The whole file is buffered in memory before decoding.
            NetworkUtil.downloadFile(urlPair, output, null);
            byte[] bytes = output.toByteArray();
            if (isOriginalSize) {
                // The original size skips sampling, so a large photo is decoded at full size.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return scaleAndDecodeBitmapStream(new java.io.ByteArrayInputStream(bytes), addResolution);
        } catch (ZCException e) {
            return null;
        }
    }

    /**
     * Downloads an image the platform serves to mobile clients and saves it in the Pictures folder;
     * the callback hears the result on the main thread.
     */
    public static void downloadCreatorImage(final Activity activity, final String url, final DownloadImageCallback callback) {
        // A new plain thread is made per call. The download and the file write run on it, and the
        // result is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = null;
                try {
                    bitmap = NetworkUtil.getImageFromUrl(url, true);
                    if (bitmap != null) {
                        // The app's own external pictures folder; the name IMG_<milliseconds>.png
                        // keeps files apart.
                        File folder = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
                        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".png");
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // PNG is lossless, so the quality value of 100 is ignored.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                    } else {
                        // A null bitmap from the download counts as a failure with the generic
                        // message.
                        error = activity.getString(R.string.commonerror_erroroccured);
                    }
                } catch (IOException e) {
                    error = e.getMessage();
                }
                final Bitmap result = bitmap;
                final String errorMessage = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback still leaves the saved file; only the report is skipped.
                        if (callback == null) {
                            return;
                        }
                        // errorMessage decides the outcome: null means success.
                        if (errorMessage == null) {
                            callback.onImageDownloaded(result);
                        } else {
                            callback.onImageDownloadFailed(errorMessage);
                        }
                    }
                });
            }
        }).start();
    }

    public static void downloadImageFromCreatorExportUrl(Activity activity, String url, String fileName, java.util.Map<String, String> headers) {
        // Queued with no token, only the caller's headers.
        DownloadManagerDelegate.Companion.getInstance(activity).downloadFile(url, fileName, null, headers);
    }

    public static boolean isMediaDownloadableForField(ZCRecordValue recordValue) {
        // A null record value is not downloadable.
        return recordValue != null && isMediaDownloadableForField(recordValue.getField());
    }

    /**
     * The files of media fields (image, audio, video, signature, file upload) may be downloaded and
     * shared.
     */
    public static boolean isMediaDownloadableForField(ZCField field) {
        return field != null && com.zoho.creator.framework.model.components.form.ZCFieldType.Companion.isMediaField(field.getType());
    }

    /**
     * Plays the audio file in a small dialog with a pause and play button; the player stops when the
     * dialog closes.
     */
    public static AlertDialog getCustomAudioPlayer(String filePath, Activity activity) {
        final MediaPlayer player = new MediaPlayer();
        try {
            // prepare is synchronous, so the calling thread waits until the file is ready.
            player.setDataSource(filePath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Any failure releases the player and instead shows, and returns, the generic error
            // alert.
            player.release();
            return showAlertDialog(activity, activity.getString(R.string.commonerror_erroroccured), "");
        }
        // The file's name is the dialog's message.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(new File(filePath).getName())
                .setPositiveButton(R.string.ui_label_pause, null)
                .setNegativeButton(R.string.ui_label_close, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Closing the dialog by either button or by back releases the player.
                player.release();
            }
        });
        dialog.show();
        customizeTextInAlertDialog(dialog, activity);
        final Button playPause = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button's own listener keeps the dialog open on pause and play; its label names the
        // next action.
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                    playPause.setText(R.string.ui_label_play);
                } else {
                    player.start();
                    playPause.setText(R.string.ui_label_pause);
                }
            }
        });
        // Playback starts at once, matching the Pause label the button starts with.
        player.start();
        return dialog;
    }

    // ---- numbers and places ----

    /**
     * Rounds a coordinate to 6 decimals (about 10 cm).
     */
    public static double roundOffValue(double value) {
        // HALF_UP at 6 decimals: 12.3456789 becomes 12.345679. BigDecimal(double) starts from the
        // exact binary value of the double.
        return new BigDecimal(value).setScale(6, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The milliseconds past a whole second round to the nearest second: 0 or 1.
     */
    public static int roundOffValueToSecondsFromMilliseconds(int milliseconds) {
        // 499 gives 0, and 500 and above give 1, including values of 1000 or more.
        return milliseconds >= 500 ? 1 : 0;
    }

    public static boolean isValidCoordinate(String coordinate) {
        if (coordinate == null || coordinate.trim().isEmpty()) {
            return false;
        }
        try {
            // Surrounding spaces are trimmed, so " 12.5 " is valid.
            double value = Double.parseDouble(coordinate.trim());
            // The same ±180 bound serves both latitude and longitude; NaN is rejected, and
            // Infinity fails the bound.
            return !Double.isNaN(value) && Math.abs(value) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * "latitude, longitude" of the first place the geocoder finds for the address, or "".
     */
    public static String getLatLongFromGeocoder(String address) {
        Context context = applicationContext;
        // Needs setApplicationContext first. The geocoder call blocks and may go over the network,
        // so it belongs off the main thread.
        if (context == null || address == null || address.trim().isEmpty()) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(address, 1);
            if (addresses != null && !addresses.isEmpty()) {
                // Latitude, a comma and a space, then longitude, e.g. "12.5, 77.25".
                return addresses.get(0).getLatitude() + ", " + addresses.get(0).getLongitude();
            }
        } catch (IOException | IllegalArgumentException e) {
            // No geocoder service or no network: no coordinates.
        }
        return "";
    }

    public static List<SearchedAddress> getSearchedAddressFromGeocoder(Context context, String searchText, int limit) {
        List<SearchedAddress> result = new ArrayList<>();
        try {
            // At most limit results; a failed lookup returns an empty list, never null.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocationName(searchText, limit);
            if (addresses != null) {
                for (Address address : addresses) {
                    StringBuilder line = new StringBuilder();
                    // Address lines are joined with a comma and a space; an address with no lines
                    // (max index -1) gets an empty display text.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        if (line.length() > 0) {
                            line.append(", ");
                        }
                        line.append(address.getAddressLine(i));
                    }
                    result.add(new SearchedAddress(line.toString(), address.getLatitude(), address.getLongitude()));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // No geocoder service or no network: nothing found.
        }
        return result;
    }

    public static List<SearchedAddress> parseForSearchedAddress(String json) {
        List<SearchedAddress> result = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            // Entries parsed before a bad one stay in the list.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                result.add(SearchedAddress.fromJSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A damaged file counts as no recent searches.
        }
        return result;
    }

    /**
     * Puts the address first in the user's recent map searches (an address already there moves up)
     * and keeps at most maxCount of them.
     */
    public static void updateRecentSearchedAddressesInMapView(JSONObject address, int maxCount) {
        if (address == null) {
            return;
        }
        // One JSON array in the user's private directory, newest first.
        File file = new File(com.zoho.creator.framework.utils.ZCFileUtil.INSTANCE.getUserPrivateDirectory(), "RecentSearchesFile.json");
        JSONArray updated = new JSONArray();
        // The new address goes first and counts toward maxCount.
        updated.put(address);
        String displayAddress = address.optString("displayAddress");
        List<SearchedAddress> previous = file.exists() ? parseForSearchedAddress(ZOHOCreator.INSTANCE.readResponseFromFile(file)) : new ArrayList<SearchedAddress>();
        // With a limit of 3, stored [B, A, C, D] and new A: the A already stored is skipped, C
        // fills the third place and D is left out, giving [A, B, C].
        for (SearchedAddress searchedAddress : previous) {
            if (updated.length() >= maxCount) {
                break;
            }
            // Matches by display text only, so any other entry with the same text is dropped too.
            if (!searchedAddress.getDisplayAddress().equals(displayAddress)) {
                updated.put(searchedAddress.getJSONValueOfAddress());
            }
        }
        // The whole file is rewritten each time.
        ZOHOCreator.INSTANCE.writeResponseToFile(updated.toString(), file);
    }

    // ---- search operators ----

    /**
     * Maps each search operator label of the user's language to its operator code.
     */
    public static void createSearchOperatorMap(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.search_operator_labels);
        int[] codes = context.getResources().getIntArray(R.array.search_operator_codes);
        HashMap<String, Integer> map = new HashMap<>();
        // Labels and codes pair by index. Extras in the longer array are dropped, and a repeated
        // label keeps its last code.
        for (int i = 0; i < labels.length && i < codes.length; i++) {
            map.put(labels[i], codes[i]);
        }
        // Built aside and swapped in whole, so the old map stays intact until the new one is
        // complete.
        searchOperatorMap = map;
    }

    /**
     * The operator code of a label, or -1 for one that is not an operator.
     */
    public static int getSearchOperatorFromKey(String key) {
        // The key is trimmed but the labels are not, so a label typed with surrounding spaces
        // still matches; null or unknown keys give -1.
        Integer code = key == null ? null : searchOperatorMap.get(key.trim());
        return code == null ? -1 : code;
    }

    // ---- local files ----

    private static String getAppName(Context context) {
        return context.getString(R.string.ui_label_appname);
    }

    public static String getFileDownloadLocation(Context context) {
        // Paths are relative, starting and ending with a separator. They are built from localised
        // folder names formatted with the app name, and callers put them under a root directory.
        return File.separator + context.getString(R.string.filelocation_folder_label_file, getAppName(context)) + File.separator;
    }

    public static String getAudioFileDownloadLocation(Context context) {
        return File.separator + context.getString(R.string.filelocation_folder_label_audio, getAppName(context)) + File.separator;
    }

    public static String getVideoFieldDownloadLocation(Context context) {
        return File.separator + context.getString(R.string.filelocation_folder_label_video, getAppName(context)) + File.separator;
    }

    public static String getPhotoFileRootDownloadLocation(Context context) {
        return File.separator + context.getString(R.string.filelocation_folder_label_photo, getAppName(context)) + File.separator;
    }

    public static String getInternalStorageImagePathForReport(Context context) {
        // The report, form and profile folders sit under the photo root, and form videos sit under
        // the video root.
        return getPhotoFileRootDownloadLocation(context) + "report" + File.separator;
    }

    public static String getInternalStorageImagePathForForm(Context context) {
        return getPhotoFileRootDownloadLocation(context) + "form" + File.separator;
    }

    public static String getInternalStorageVideoPathForForm(Context context) {
        return getVideoFieldDownloadLocation(context) + "form" + File.separator;
    }

    public static String getUserProfilePicFileLocation(Context context) {
        return getPhotoFileRootDownloadLocation(context) + "profile" + File.separator;
    }

    /**
     * Deletes the files in the folder (and in its subfolders), keeping the folders.
     */
    public static void deleteFilesInFolder(File folder) {
        // listFiles gives null for a missing folder or a plain file, which is then ignored; failed
        // deletes are ignored too.
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteFilesInFolder(child);
            } else {
                child.delete();
            }
        }
    }

    /**
     * Removes the photos and videos a form captured, which sign-out must not leave behind.
     */
    public static void deleteFormMediaInternalCache(Context context) {
        // Null when external storage is unavailable, and then nothing is deleted; the relative
        // paths resolve under this root.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            return;
        }
        deleteFilesInFolder(new File(root, getInternalStorageImagePathForForm(context)));
        deleteFilesInFolder(new File(root, getInternalStorageVideoPathForForm(context)));
    }
}
