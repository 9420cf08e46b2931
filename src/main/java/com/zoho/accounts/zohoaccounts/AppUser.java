/*
 * A plain row holder with public fields; DBHelper fills it in addUser and reads it back in
 * toUserData.
 */
package com.zoho.accounts.zohoaccounts;

/**
 * One row of the APPUSER table. Integer flags are 1 for yes and 0 for no; STATUS 1 marks an
 * active user.
 */
public class AppUser {
    public String zuid;
    public String email;
    public String displayName;
    /**
     * DBHelper reads this as the SSO-account flag.
     */
    public int oneAuthLoggedIn;
    public String location;
    public int enhancedVersion;
    public String infoUpdatedTime;
    public String currScopes;
    public String baseUrl;
    /**
     * Only the value 1 reads as signed in; DBHelper turns any other value into false.
     */
    public int signedIn;
    public int status;
    public String appLockStatus;
    public boolean mfaWithBiometricConfigured;
    public boolean mfaSetupCompleted;
    public String locale;
    public String gender;
    public String firstName;
    public String lastName;
    public String timeZone;
    public String profileUpdatedTime;
    public String locationMeta;
}
