/*
 * Callback for tab details as a string map and for the close reason.
 */
package com.zoho.accounts.zohoaccounts;

import java.util.Map;

public interface ResultListener {
    void onTabData(Map<String, String> tabInfo);
    void onCloseReason(AuthError reason);
}
