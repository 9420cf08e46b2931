/*
 * Hosts the custom-tab login. onCreate marks the login as in progress and builds the URL; once the
 * tab service connects, it registers this activity with SessionManager and launches the tab.
 * Navigation events show or hide an optional feedback bubble. When the user comes back after the
 * tab has connected, onResume finishes the activity with a close reason. onDestroy then records or
 * clears the problematic browser, releases the tab session and, unless reporting is off, passes
 * the reason to the stored listener and callback.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;

import java.util.HashMap;

public class ChromeTabActivity extends AppCompatActivity {

    /**
     * Read from the url_for extra in onCreate; -1 when the extra is absent.
     */
    private int urlFor;
    private CustomTabSession customTabSession = null;
    private boolean customTabConnected = false;
    /**
     * Set when the tab reports TAB_HIDDEN; onDestroy then skips recording a problematic browser.
     */
    boolean dismissedByNavigation = false;
    /**
     * When false, onDestroy skips all result reporting; each onResume path that finishes the
     * activity sets it back to true.
     */
    private boolean reportResult = true;
    /**
     * The reason onDestroy reports; it defaults to a user cancel.
     */
    private AuthError closeReason = AuthError.user_cancelled;
    private boolean dcChangePending = false;
    /**
     * Set by onNewIntent and cleared by onResume, so a relaunch can be told apart from a plain
     * return.
     */
    private boolean newIntentReceived = false;
    private OverlayBubble overlay;

    /**
     * When the config marks the flow as dismissed, the whole task is removed instead of only this
     * activity.
     */
    private void finishTask() {
        if (AccountsConfig.getInstance().isDismissed()) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * The transition is overridden straight after finish so it applies to this exit, and only when
     * four start animations are configured.
     */
    private void finishWithTransition() {
        if (AccountsConfig.getInstance().hasStartAnimations()) {
            finishTask();
            overridePendingTransition(AccountsConfig.getInstance().getFinishEnterAnimation(),
                    AccountsConfig.getInstance().getFinishExitAnimation());
        } else {
            finishTask();
        }
    }

    /**
     * Returns -2 when the extra is missing, the same unset value AccountsConfig uses for its
     * colour.
     */
    private int getColorExtra() {
        int color = getIntent().getIntExtra("com.zoho.accounts.color", -2);
        if(color == -2) color = getIntent().getIntExtra("com.zoho.accounts.color", -2);
        return color;
    }

    /**
     * Takes and clears the listener before calling it, so each pending listener is notified at
     * most once.
     */
    private void reportClose(int urlFor, AuthError error) {
        AccountsManager.SessionHolder holder = AccountsManager.sessionHolder;
        AccountListener listener = holder.getAccountListener();
        holder.clearAccountListener();
        if(listener != null) {
            listener.onError(error);
        }
    }

    private void hideOverlay(){

        if(overlay != null) {
            overlay.hide();
        }
    }

    /**
     * Runs only with the overlay enabled. It sizes a 39 by 44 dp bubble with an 8 dp margin and
     * anchors it top-end, pushed down by the status bar and action bar heights. Tapping the bubble
     * relaunches this activity with user_feedback.
     */
    private void setupOverlay(){

        if(AccountsConfig.getInstance().isShowOverlay()) {

            int spaceFromsides = (int)NetworkChecker.dpToPx(this, 8);
            int xSize = (int)NetworkChecker.dpToPx(this, 39);
            int ySize = (int)NetworkChecker.dpToPx(this, 44);

            Rect bounds = new Rect();
            Window window = getWindow();

            window.getDecorView().getWindowVisibleDisplayFrame(bounds);
            // The status bar height is taken as the gap between the top of the visible frame and
            // the top of the content view.
            int statusBarHeight = Math.abs(bounds.top - window.findViewById(Window.ID_ANDROID_CONTENT).getTop());
            TypedValue tv = new TypedValue();
            int yOffset = spaceFromsides;
            int actionBarHeight = getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)
                    ? (int)TypedValue.complexToFloat(tv.data) : 0;
            yOffset += (int)NetworkChecker.dpToPx(this, statusBarHeight+actionBarHeight);
            if (AccountsConfig.getInstance().isShowOverlay()) {

                overlay = new OverlayBubble(LayoutIds.FEEDBACK_BUBBLE_LAYOUT, xSize, ySize)
                        .attach(this, 0, yOffset,
                                Gravity.END|Gravity.TOP)
                        .setClickListener(v -> relaunchWithReason(AuthError.user_feedback));
            }
        }
    }

    private void peekOverlay(){
        if(overlay != null){
            overlay.peek();
        }
    }

    /**
     * CLEAR_TOP removes any activities above this one in the task so it returns to the front;
     * NO_ANIMATION hides that hop.
     */
    void relaunchWithoutReport() {
        reportResult = false;
        Intent intent = new Intent(getApplicationContext(), ChromeTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Stores the reason and turns reporting on before returning here. With user_feedback, onResume
     * finishes at once and onDestroy reports that reason.
     */
    void relaunchWithReason(AuthError error) {
        closeReason = error;
        reportResult = true;
        Intent intent = new Intent(getApplicationContext(), ChromeTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    void setCloseReason(AuthError error) {
        closeReason = error;
    }
    void suppressReport() {
        reportResult = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.CHROME_TAB_LAYOUT);
        setupOverlay();

        Intent intent = getIntent();
        urlFor = intent.getIntExtra("com.zoho.accounts.url_for", -1);
        // Cleared again in onDestroy, but only on the reporting path for reasons other than
        // user_change_dc.
        SessionManager.getInstance(this).setLoginInProgress(true);

        // The state parameter is added unless the caller passes false; SessionManager generates it
        // for this urlFor.
        final boolean isStateFromParams = intent.getBooleanExtra("com.zoho.accounts.url.state.parameter", true);
        HashMap extraParams = new HashMap<>();

        if(isStateFromParams){
            extraParams.put("state", SessionManager.getInstance(this).generateState(this, urlFor));
        }

        // An error_code extra presets the close reason, which is reported unless a later step
        // replaces it.
        if(getIntent().hasExtra("error_code")){
            closeReason = NetworkChecker.parseError(getIntent().getStringExtra("error_code"));
        }

        CustomTabSession util = new CustomTabSession();

        String url = util.buildUrl(intent, extraParams);
        // With no URL there is nothing to show, so the activity finishes at once and onDestroy
        // reports the default or preset close reason.
        if (url == null || url.isEmpty()) {
            finishWithTransition();
            return;
        }
        customTabSession = new CustomTabSession(this, url, urlFor, getColorExtra(),
                new CustomTabSession.ConnectionCallback() {
                    // The tab launches only after the service connects. customTabConnected gates
                    // onResume, so the first resume, which comes before the launch, does not
                    // finish the activity.
                    @Override
                    public void onConnected(CustomTabsClient client) {
                        SessionManager.getInstance(ChromeTabActivity.this)
                                .setActivity(ChromeTabActivity.this);
                        customTabSession.launch();
                        customTabConnected = true;
                    }

                    @Override
                    public void onDisconnected() {
                    }
                },

                new CustomTabsCallback() {
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        super.onNavigationEvent(navigationEvent, extras);

                        switch (navigationEvent){
                            // TAB_SHOWN brings the bubble up, and TAB_HIDDEN removes it and flags
                            // the dismissal for onDestroy.
                            case TAB_SHOWN:
                                peekOverlay();
                                break;

                            case TAB_HIDDEN:
                                dismissedByNavigation = true;
                                hideOverlay();
                                break;
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            boolean browserRecorded = false;
            // A browser is recorded as problematic only on a real teardown: not a configuration
            // change, not a tab the user hid, and only when no browser session was ever obtained.
            // Every other path clears the stored value.
            if (!isChangingConfigurations() && !dismissedByNavigation) {
                // The tab was torn down without a browser session: remember the browser as problematic
                if (customTabSession != null && customTabSession.getBrowserSession() == null) {
                    // The browser is recorded, and the record is kept through the teardown below.
                    PreferenceStore.putPlainString(this, "problematic_browser", customTabSession.getPackageName());
                    if (customTabSession.getPackageName() != null) {
                        CustomTabSession util = new CustomTabSession();
                        util.markProblematic(this, false);
                    }
                    browserRecorded = true;
                }
            }
            if (!browserRecorded) {
                PreferenceStore.putPlainString(this, "problematic_browser", "");
            }
            if (customTabSession != null) {
                // The session is released and nulled before reporting, so the user_change_dc
                // branch below always builds a fresh session from urlFor.
                customTabSession.release();
                customTabSession = null;
            }
            // Unregisters this activity so CustomTabReceiver can no longer relaunch it.
            SessionManager.getInstance(this).setActivity(null);

            if (reportResult) {
                // user_change_dc is not reported as a close. For url_for 0 or 1 the session is
                // marked problematic with true instead, and the login-in-progress flag stays set.
                if (closeReason == AuthError.user_change_dc) {
                    int urlFor = getIntent().getIntExtra("com.zoho.accounts.url_for", -1);
                    CustomTabSession util = customTabSession != null
                            ? customTabSession
                            : new CustomTabSession(urlFor);
                    if (urlFor == 0 || urlFor == 1) {
                        util.markProblematic(this, true);
                    }
                } else {
                    // Otherwise the listener receives the close reason, while the callback always
                    // receives user_cancelled with an empty first argument.
                    AuthCallback callback = AccountsManager.sessionHolder.getCallback();
                    reportClose(urlFor, closeReason);
                    if (callback != null) {
                        callback.onCancel(new AuthResult("", AuthError.user_cancelled)); //No I18N
                    }
                    SessionManager.getInstance(getApplicationContext()).setLoginInProgress(false);
                }
            }
        } catch (Exception e) {
            // Any failure during teardown is logged and reported as chrome_tab_dismissed, with the
            // exception set as its cause.
            ErrorLogger.logError(e, getApplicationContext());
            AuthError error = AuthError.chrome_tab_dismissed;
            error.setCause(e);
            reportClose(urlFor, error);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as the url_for read in
        // onDestroy, see the relaunch extras.
        setIntent(intent);
        newIntentReceived = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the tab service connects, a resume does nothing; after it, any resume means the
        // user has left the tab, and the activity finishes.
        if (customTabConnected) {
            if (newIntentReceived || closeReason == AuthError.user_change_dc) {
                // A feedback relaunch finishes with the reason and reporting state that
                // relaunchWithReason set.
                if (closeReason == AuthError.user_feedback) {
                    finishWithTransition();
                    return;
                }
                newIntentReceived = false;
                // A relaunch, or a change already flagged, becomes user_change_dc with reporting
                // turned on.
                dcChangePending = true;
                closeReason = AuthError.user_change_dc;
                reportResult = true;
                finishWithTransition();
                return;
            }
            // A plain return without a relaunch is reported as a user cancel.
            closeReason = AuthError.user_cancelled;
            reportResult = true;
            finishWithTransition();
        }
    }
}
