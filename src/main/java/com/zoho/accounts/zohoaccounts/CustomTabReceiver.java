/*
 * Handles broadcasts from the custom tab. A feedback broadcast sends the running ChromeTabActivity
 * back with user_feedback; any other broadcast opens BottomSheetHostActivity in a new task with
 * url_for forwarded.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CustomTabReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, ChromeTabActivity.class);
        // Does nothing when no activity is registered with SessionManager.
        if (intent.getBooleanExtra("feedback", false)) {
            ChromeTabActivity host = SessionManager.getInstance(context).getActivity();
            if (host != null) host.relaunchWithReason(AuthError.user_feedback);
            return;
        }
        Intent bi = new Intent(context, BottomSheetHostActivity.class);
        bi.putExtra("com.zoho.accounts.url_for", intent.getIntExtra("com.zoho.accounts.url_for", -1));
        bi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(bi);
    }
}
