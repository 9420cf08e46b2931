// Stand-in for the sign-in library's scope-enhancement callback (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

public abstract class EnhanceTokenCallback {

    public abstract void onTokenFetchComplete(IAMToken iamToken);

    public abstract void onTokenFetchFailed(IAMToken iamToken);
}
