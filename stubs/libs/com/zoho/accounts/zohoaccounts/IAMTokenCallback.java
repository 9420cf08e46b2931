// Stand-in for the sign-in library's token callback (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

public abstract class IAMTokenCallback {

    public abstract void onTokenFetchInitiated();

    public abstract void onTokenFetchComplete(IAMToken iamToken);

    public abstract void onTokenFetchFailed(IAMErrorCodes iamErrorCodes);

    /**
     * Hands a fetched token to the app.
     */
    void setCalledAndTokenComplete(IAMToken iamToken) {
        onTokenFetchComplete(iamToken);
    }
}
