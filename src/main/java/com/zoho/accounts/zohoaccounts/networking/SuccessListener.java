/*
 * Callback that receives the IAMResponse of a successful request.
 */
package com.zoho.accounts.zohoaccounts.networking;

public interface SuccessListener {
    void onSuccess(IAMResponse iamResponse);
}
