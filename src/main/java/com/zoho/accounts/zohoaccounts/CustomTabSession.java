/*
 * Manages one custom tab for a sign-in page. The full constructor finds a browser that supports
 * custom tabs and binds to its service. Once connected, it warms the browser up and opens a
 * session. launch builds the tab intent on that session and pins it to the same browser package.
 * release unbinds and drops the session. The short constructors only record urlFor, which buildUrl
 * and markProblematic use.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.Map;

/**
 * One custom tab for a sign-in page: binds to the browser's custom tabs service, opens a session
 * and launches the URL in it.
 */
class CustomTabSession {

    interface ConnectionCallback {
        void onConnected(CustomTabsClient client);

        void onDisconnected();
    }

    private AppCompatActivity activity;
    private String url;
    private int urlFor;
    /**
     * -2 means no toolbar colour was given, and launch then keeps the browser's default colours.
     */
    private int color = -2;
    private String packageName;
    private CustomTabsSession browserSession;
    private CustomTabsServiceConnection connection;

    CustomTabSession() {
        this(-1);
    }

    CustomTabSession(int urlFor) {
        this.urlFor = urlFor;
    }

    CustomTabSession(AppCompatActivity activity, String url, int urlFor, int color,
                     final ConnectionCallback connectionCallback, final CustomTabsCallback navigationCallback) {
        this.activity = activity;
        this.url = url;
        this.urlFor = urlFor;
        this.color = color;
        packageName = CustomTabsClient.getPackageName(activity, null);
        // Without a supporting browser nothing is bound and connection stays null, so release has
        // no service to unbind.
        if (packageName == null) {
            return;
        }
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                client.warmup(0L);
                // The session exists only after the service connects, so getBrowserSession gives
                // null until onConnected has been called.
                browserSession = client.newSession(navigationCallback);
                connectionCallback.onConnected(client);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Once the session is cleared on disconnect, a later launch builds its intent
                // without a session.
                browserSession = null;
                connectionCallback.onDisconnected();
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    /**
     * The page URL from the intent, with the extra parameters added to its query.
     */
    String buildUrl(Intent intent, Map<String, String> extraParams) {
        String pageUrl = intent.getStringExtra("com.zoho.accounts.url");
        // A missing or empty URL extra yields null rather than a URL made of the parameters alone.
        if (pageUrl == null || pageUrl.isEmpty()) {
            return null;
        }
        return URLUtils.appendParamMap(Uri.parse(pageUrl), extraParams).toString();
    }

    void launch() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(browserSession);
        if (color != -2) {
            builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(color).build());
        }
        CustomTabsIntent customTabsIntent = builder.build();
        // Pinning the package opens the tab in the browser whose service was bound, not in
        // whatever browser handles the URL by default.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(activity, Uri.parse(url));
    }

    CustomTabsSession getBrowserSession() {
        return browserSession;
    }

    String getPackageName() {
        return packageName;
    }

    /**
     * Remembers that the tab for this kind of page closed without finishing: after a data-centre
     * change, or because the browser dropped the session.
     */
    void markProblematic(Context context, boolean dcChange) {
        // The key joins a prefix with urlFor, so a data-centre change for urlFor 3 sets
        // "dc_change_3"; these flags are only ever set to true here.
        PreferenceStore.putBoolean(context, (dcChange ? "dc_change_" : "tab_dropped_") + urlFor, true);
    }

    void release() {
        if (connection != null && activity != null) {
            activity.unbindService(connection);
            connection = null;
        }
        browserSession = null;
    }
}
