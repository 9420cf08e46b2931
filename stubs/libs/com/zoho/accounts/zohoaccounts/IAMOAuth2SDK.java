// Stand-in for the sign-in library's entry point (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

public abstract class IAMOAuth2SDK {

    public static IAMOAuth2SDKImpl getInstance(Context context) {
        return IAMOAuth2SDKImpl.getInstance(context);
    }

    public interface OnLogoutListener {
        void onLogoutSuccess();

        void onLogoutFailed();
    }
}
