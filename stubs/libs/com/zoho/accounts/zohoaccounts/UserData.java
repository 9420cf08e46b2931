// Stand-in for the sign-in library's user record (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

/**
 * A signed-in user as the library stores it: one APPUSER row.
 */
public class UserData {
    private final String zuid;
    private final String email;
    private final String displayName;
    private final boolean isSSOAccount;
    private final String location;
    private String currScopes;
    private final String accountsBaseURL;
    private boolean isSignedIn;

    public UserData(String zuid, String email, String displayName, boolean isSSOAccount, String location,
                    String currScopes, String accountsBaseURL, boolean isSignedIn) {
        this.zuid = zuid;
        this.email = email;
        this.displayName = displayName;
        this.isSSOAccount = isSSOAccount;
        this.location = location;
        this.currScopes = currScopes;
        this.accountsBaseURL = accountsBaseURL;
        this.isSignedIn = isSignedIn;
    }

    public String getZuid() {
        return zuid;
    }

    public String getUserId() {
        return zuid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isSSOAccount() {
        return isSSOAccount;
    }

    public String getLocation() {
        return location;
    }

    public String getCurrScopes() {
        return currScopes;
    }

    void setCurrScopes(String currScopes) {
        this.currScopes = currScopes;
    }

    public String getAccountsBaseURL() {
        return accountsBaseURL;
    }

    public boolean isSignedIn() {
        return isSignedIn;
    }

}
