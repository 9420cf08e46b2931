// Stand-in for the sign-in library's configuration (the library's core is not in the tree).
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

/**
 * Process-wide settings of the sign-in library, set by IAMOAuth2SDK.init and the Builder.
 */
public class IAMConfig {

    private static final IAMConfig INSTANCE = new IAMConfig();

    private String cid;
    private String baseUrl;
    private String redirectUrl;
    private String initScopes;
    private String locationMeta;
    private boolean migratedFromV2;
    private boolean cnSetup;

    public static IAMConfig getInstance() {
        return INSTANCE;
    }

    public String getCid() {
        return cid;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getInitScopes() {
        return initScopes;
    }

    public String getLocationMeta() {
        return locationMeta;
    }

    void setLocationMeta(Context context, String locationMeta) {
        this.locationMeta = locationMeta;
    }

    /**
     * Force refresh: this stand-in never forces a refresh of a valid token.
     */
    boolean isFR() {
        return false;
    }

    boolean shouldSkipSendingScopes() {
        return false;
    }

    int getChromeTabColor() {
        return -2;
    }

    String getRestrictedEmail() {
        return null;
    }

    boolean isLoginRestricted() {
        return false;
    }

    void init(String cid, String baseUrl, String redirectUrl, String initScopes) {
        this.cid = cid;
        this.baseUrl = baseUrl;
        this.redirectUrl = redirectUrl;
        this.initScopes = initScopes;
    }

    public static class Builder {
        private static final Builder BUILDER = new Builder();

        public static Builder getBuilder() {
            return BUILDER;
        }

        public Builder isMigratedFromV2(boolean migrated) {
            INSTANCE.migratedFromV2 = migrated;
            return this;
        }

        public Builder setIsCNSetup(boolean isCNSetup) {
            INSTANCE.cnSetup = isCNSetup;
            return this;
        }
    }
}
