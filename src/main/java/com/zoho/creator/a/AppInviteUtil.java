/*
 * Handles app-invitation referral codes in two steps. checkReferralCodeFromPlaystore asks the Play
 * install referrer service for the install referrer and, when it looks like a bare code, stores it
 * in the "Login" preferences. applyReferralCodeIfExists later submits a stored code through the
 * app invite form; once the server returns a message, it saves that message and clears the code so
 * it is not sent again. Failures are printed or reported as non-fatal analytics events instead of
 * being thrown.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.zoho.creator.framework.exception.ZCException;
import com.zoho.creator.framework.model.components.form.ZCActionResult;
import com.zoho.creator.framework.model.components.form.ZCForm;
import com.zoho.creator.framework.utils.ZOHOCreator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInviteUtil {

    public static void applyReferralCodeIfExists(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
        String referralCode = sharedPreferences.getString("APP_INVITATION_REFERRAL_CODE", null);
        if(referralCode != null && !referralCode.isEmpty()) {
            // Builds the invite form against the portal's owner and app link names; its alert
            // messages are read below as fallback text.
            ZCForm zcForm = new ZCForm(ZOHOCreator.getPortalSharedBy(), ZOHOCreator.getPortalAppLinkName(),
                    "zc_app_invite_form", "zc_app_invite_form",
                    -1, false, false, "", null, true,
                    "", "", false, "", false);

            try {
                ZCActionResult zcActionResult = ZOHOCreator.INSTANCE.getZCResponseForAppInviteSync(zcForm, referralCode);
                String message = null;
                if(zcActionResult.isError()){
                    String status = zcActionResult.getStatus();
                    // An error status is treated as comma-separated with the message second; for
                    // example, "failure, Code expired" gives "Code expired", and a status with no
                    // comma leaves the message null.
                    String[] statusSplit = status.split(",");
                    if(statusSplit.length > 1) {
                        message = statusSplit[1].trim();
                    }
                }
                else {
                    message = zcActionResult.getStatus();
                }
                // Falls back to the form's first alert message when the status gave none.
                if(message == null ||message.isEmpty()){
                    List<String> alertMessages = zcForm.getAlertMessages();
                    if(alertMessages.size() > 0){
                        message = alertMessages.get(0);
                    }
                }

                // Without any message the code stays stored, so a later call tries again.
                if(message != null){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("APP_INVITATION_SUCCESS_MSG", message);
                    // Putting null removes the key, and commit writes synchronously before the
                    // method returns.
                    editor.putString("APP_INVITATION_REFERRAL_CODE", null);
                    editor.commit();
                }
            }
            catch (ZCException e){
                e.printStackTrace();
            }
            catch (Throwable e){
                // Any other failure is printed and swallowed, leaving the code in place for a
                // retry.
                e.printStackTrace();
            }
        }
    }

    public static void checkReferralCodeFromPlaystore(final Context context) {
        final InstallReferrerClient referrerClient;
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        try {

            referrerClient.startConnection(new InstallReferrerStateListener() {
                @SuppressWarnings("FieldCanBeLocal")
                private boolean isManuallyDisconnected = false;

                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails details = referrerClient.getInstallReferrer();
                                String installReferrer = details.getInstallReferrer();
                                // Only a non-empty referrer without "=" is taken as a code; other
                                // referrer strings are ignored, but the connection is still
                                // closed.
                                if (installReferrer != null && !installReferrer.isEmpty() && !installReferrer.contains("=")) {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("Login", Context.MODE_PRIVATE);
                                    String referralCode = sharedPreferences.getString("APP_INVITATION_REFERRAL_CODE", null);
                                    // Analytics event 11005 is logged only when the code is new or
                                    // differs from the stored one, while the code and the checked
                                    // flag are saved in both cases.
                                    if (referralCode == null || !referralCode.equals(installReferrer)) {
                                        HashMap<String, String> additionalInfo = new HashMap<>(1);
                                        additionalInfo.put("Action Name", "Install Referrer API");
                                        ZOHOCreator.INSTANCE.addJAnalyticsEvent(11005, additionalInfo);
                                    }
                                    sharedPreferences.edit().putString("APP_INVITATION_REFERRAL_CODE", installReferrer).apply();
                                    SharedPreferences themePrefs = context.getSharedPreferences("CreatorAppPref" , Context.MODE_PRIVATE);
                                    themePrefs.edit().putBoolean("IS_APP_INVITATION_CHECKED_FROM_PLAYSTORE", true).apply();
                                }
                                // The flag is set before endConnection so the disconnect callback
                                // does not reconnect.
                                isManuallyDisconnected = true;
                                referrerClient.endConnection();
                            }
                            catch (RemoteException e) {
                                e.printStackTrace();
                                isManuallyDisconnected = true;
                                referrerClient.endConnection();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                            // Marked as closed so onInstallReferrerServiceDisconnected does not
                            // start a reconnect loop.
                            isManuallyDisconnected = true;
                            break;
                        default:
                            // Any other setup result is logged as event 11004 with its response
                            // code, and no reconnect follows.
                            HashMap<String, String> additionalInfo = new HashMap<>();

                            additionalInfo.put("Response Code", responseCode+"");
                            ZOHOCreator.INSTANCE.addJAnalyticsEvent(11004, additionalInfo);
                            isManuallyDisconnected = true;
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Reconnect unless the connection was closed on purpose.
                    if(!isManuallyDisconnected) {
                        // Reuses this listener so the flag carries across reconnects.
                        referrerClient.startConnection(this);
                    }
                }
            });

        } catch (final Throwable e) {
            e.printStackTrace();
            JSONObject additionalInfo = new JSONObject();
            try {
                // The failure report includes whether the install referrer bind permission is
                // granted; if that check itself throws, its message is recorded instead.
                int grantResult = ContextCompat.checkSelfPermission(context, "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE");
                additionalInfo.put("Permission Grant Result", grantResult);
            }
            catch (JSONException jsonException){
                jsonException.printStackTrace();
            }
            catch (Throwable throwable){
                throwable.printStackTrace();
                try {
                    additionalInfo.put("Error", throwable.getMessage());
                }
                catch (JSONException jsonException){
                    jsonException.printStackTrace();
                }
            }
            CreatorJAnalyticsUtil.Companion.setNonFatalException(e, additionalInfo);
        }
    }
}
