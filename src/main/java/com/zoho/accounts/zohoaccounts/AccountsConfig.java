/*
 * Holds the login configuration in one process-wide AccountsConfig singleton that the nested
 * builder writes into and the rest of the package reads. Each builder setter assigns straight into
 * that shared instance and returns the same builder, so calls chain and later calls overwrite
 * earlier ones. Scopes are normalised when setScopes runs, using the trustAll and legacyScopes
 * flags as they stand at that moment. An animation map counts as configured only when it holds
 * exactly four entries, and several integer fields use -2 as their unset value.
 */
package com.zoho.accounts.zohoaccounts;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AccountsConfig {

    /**
     * Fluent builder shared across the process; it keeps no state of its own and only changes the
     * AccountsConfig singleton.
     */
    public static class ConfigBuilder {

        private static final ConfigBuilder builderInstance = new ConfigBuilder();

        /**
         * Builds the stored scope string. With legacyScopes the default is only the minimal
         * profile scope, otherwise three more profile scopes follow it. Non-empty input is
         * lower-cased and the lower-cased defaults are appended: "Mail.READ" becomes "mail.read,"
         * followed by the four defaults, with "profile.userinfo.READ" turned into
         * "profile.userinfo.read", and the result is then encoded. Null or empty input returns the
         * defaults encoded without lower-casing, so "READ" keeps its case there.
         */
        private static String resolveScopes(String scopes) {
            final String minimal = "aaaserver.profile.read";
            String defaultScopes = INSTANCE.legacyScopes
                    ? minimal
                    : minimal + ","
                    + "zohoprofile.userphoto.read,zohoprofile.userphoto.update" +","
                    + "profile.userinfo.READ";
            if (scopes == null || scopes.isEmpty()) {
                return AccountDatabase.encode(defaultScopes);
            }

            // With trustAll the input is only lower-cased, and no defaults are merged in.
            if (INSTANCE.trustAll) {
                return AccountDatabase.encode(scopes.toLowerCase(Locale.ENGLISH));
            }
            return AccountDatabase.encode(
                    scopes.toLowerCase(Locale.ENGLISH) + "," +
                    defaultScopes.toLowerCase(Locale.ENGLISH));
        }

        public static ConfigBuilder getInstance() {
            return builderInstance;
        }

        protected ConfigBuilder setAppName(String appName) {
            // Trims surrounding whitespace; a null name throws NullPointerException.
            INSTANCE.appName = appName.trim();
            return builderInstance;
        }

        public ConfigBuilder setClientId(String clientId) {
            INSTANCE.clientId = clientId;
            return builderInstance;
        }

        public ConfigBuilder setClientSecret(String clientSecret) {
            INSTANCE.clientSecret = clientSecret;
            return builderInstance;
        }

        protected ConfigBuilder setDefaultDomain(ServerDomain domain) {
            INSTANCE.defaultDomain = domain;
            return builderInstance;
        }

        /**
         * Null leaves the current scopes unchanged. With trustAll the trimmed text is stored as
         * given, without lower-casing, merging or encoding. Otherwise it goes through
         * resolveScopes, where an all-blank string yields just the defaults.
         */
        public ConfigBuilder setScopes(String scopes) {
            if (scopes != null) {
                if (INSTANCE.trustAll) {
                    INSTANCE.scopes = scopes.trim();
                } else {
                    INSTANCE.scopes = resolveScopes(scopes.trim());
                }
            }
            return builderInstance;
        }

        ConfigBuilder setSkipDialog(boolean skipDialog) {
            INSTANCE.skipDialog = skipDialog;
            return builderInstance;
        }

        protected ConfigBuilder setState(String state) {
            INSTANCE.state = state;
            return builderInstance;
        }

        ConfigBuilder setLoginHint(String loginHint) {
            INSTANCE.loginHint = loginHint;
            return builderInstance;
        }

        protected ConfigBuilder setClientToken(String clientToken) {
            INSTANCE.clientToken = clientToken;
            return builderInstance;
        }

        ConfigBuilder setPrompt(String prompt) {
            INSTANCE.prompt = prompt;
            return builderInstance;
        }

        public ConfigBuilder setScheme(String scheme) {
            if (scheme.endsWith("://")) {
                INSTANCE.scheme = scheme;
            } else {
                INSTANCE.scheme = scheme + "://";
            }
            return builderInstance;
        }

        ConfigBuilder setTenantId(String tenantId) {
            INSTANCE.tenantId = tenantId;
            return builderInstance;
        }

        /**
         * Replaces the domain list. The caller's list is changed: the com domain is appended to it
         * when absent, so the list must be non-null and mutable. The stored list is a copy.
         * autoClose is switched on when more than one domain results: a single other domain gives
         * two entries and autoClose true, while only the com domain gives false.
         */
        public ConfigBuilder setDomains(List domains) {
            // Clears the previous list object itself, so code still holding it from getDomains
            // sees it empty.
            if (INSTANCE.domains != null) {
                INSTANCE.domains.clear();
            }
            // The default domain is always part of the list
            if (!domains.contains(new ServerDomain(AccountsDomain.Companion.getComDomain(), null, null))) {
                domains.add(new ServerDomain(AccountsDomain.Companion.getComDomain(), "https://accounts.example/register?", NetworkChecker.getDefaultParams()));
            }
            INSTANCE.domains = new ArrayList<ServerDomain>(domains);
            getInstance().setAutoClose(domains.size() > 1);
            return builderInstance;
        }

        protected void setForceWeb(boolean forceWeb) {
            INSTANCE.forceWeb = forceWeb;
        }

        public ConfigBuilder setAnimated(boolean animated) {
            INSTANCE.animated = animated;
            return builderInstance;
        }

        public ConfigBuilder setAutoClose(boolean autoClose) {
            INSTANCE.autoClose = autoClose;
            return builderInstance;
        }
    }

    /**
     * The single configuration instance that every builder setter writes into.
     */
    private static final AccountsConfig INSTANCE = new AccountsConfig();
    private boolean showSignupLink = false;
    private boolean useCustomTab = false;
    private boolean skipDialog = false;
    private boolean trustAll = false;
    private boolean legacyScopes = false;
    private boolean showOverlay = false;
    private String clientId;
    private String clientSecret;
    private boolean finishOnBack = false;
    private ServerDomain defaultDomain;
    private String scopes;
    private String state;
    private String prompt;
    private boolean promptOnly = false;
    private String scheme;
    private String appName;
    private int colorOverride;
    private String clientToken;
    private String tenantId;
    private String loginHint;
    private List domains;
    private int urlFor;
    private String extraParams;
    private int requestCode;
    private boolean animated = false;
    private boolean exitAnimated = true;
    private boolean nativeMode = false;
    private boolean webView = false;
    private boolean verbose = false;
    private boolean forceDisable = false;
    private boolean autoClose = false;
    private boolean fromAccountsApp = false;
    private boolean dismissOnResume = false;
    private boolean forceWeb = false;

    private boolean sessionActive = false;
    /**
     * The default of 3 makes shouldUseCustomTab depend on a valid session; 2 is the value
     * isOneAuthMode checks.
     */
    private int mode = 3;

    private Map startAnimations = null;
    private Map finishAnimations = null;

    /**
     * Nothing in this class assigns it after this line, so resolvePackageName takes its default
     * branch.
     */
    private int lifecycleState = 0;
    private boolean loggedIn = false;

    private boolean dismissed = false;
    private boolean dcChange = false;

    /**
     * Sets -2 as the unset marker for colour, urlFor and request code. It also starts domains with
     * the com domain as the only entry and builds a separate ServerDomain object for it as the
     * default domain.
     */
    private AccountsConfig() {
        colorOverride = -2;
        extraParams = "";
        urlFor = -2;
        requestCode = -2;
        domains = new ArrayList(
            Collections.singletonList(new ServerDomain(AccountsDomain.Companion.getComDomain(), "https://accounts.example/register?", NetworkChecker.getDefaultParams())));

        defaultDomain = new ServerDomain(AccountsDomain.Companion.getComDomain(), "https://accounts.example/register?", NetworkChecker.getDefaultParams());
    }

    private Map getFinishAnimations() {
        return finishAnimations;
    }

    static AccountsConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Requires exactly four entries; a map with three or five entries counts as absent.
     */
    private boolean hasFinishAnimations() {
        return getFinishAnimations() != null && getFinishAnimations().size() == 4;
    }

    private Map getStartAnimations() {
        return startAnimations;
    }

    /**
     * Unboxes directly, so a null map or a missing key throws NullPointerException.
     */
    int getStartExitAnimation() {
        return (int) getStartAnimations().get("START_EXIT_ANIMATION");
    }

    public String getClientId() {
        return clientId;
    }

    Boolean getSessionActive() {
        return sessionActive;
    }

    int getColorOverride() {
        return colorOverride;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public ServerDomain getDefaultDomain() {
        return defaultDomain;
    }

    /**
     * The four Safe getters look in finishAnimations first. Any exception there, such as a null
     * map, a missing key or a non-integer value, is logged, and the matching plain getter is used
     * instead. That getter reads startAnimations and can itself throw.
     */
    int getFinishEnterAnimationSafe() {
        try {
            return (int) getFinishAnimations().get("FINISH_ENTER_ANIMATION");
        } catch (Exception exception) {
            ErrorLogger.logError(exception);
            return getFinishEnterAnimation();
        }
    }

    int getFinishExitAnimationSafe() {
        try {
            return (int) getFinishAnimations().get("FINISH_EXIT_ANIMATION");
        } catch (Exception exception) {
            ErrorLogger.logError(exception);
            return getFinishExitAnimation();
        }
    }

    int getStartEnterAnimationSafe() {
        try {
            return (int) getFinishAnimations().get("START_ENTER_ANIMATION");
        } catch (Exception exception) {
            ErrorLogger.logError(exception);
            return getStartEnterAnimation();
        }
    }

    int getStartExitAnimationSafe() {
        try {
            return (int) getFinishAnimations().get("START_EXIT_ANIMATION");
        } catch (Exception exception) {
            ErrorLogger.logError(exception);
            return getStartExitAnimation();
        }
    }

    public String getScopes() {
        return scopes;
    }

    String getLoginHint() {
        return loginHint;
    }

    public String getClientToken() {
        return INSTANCE.clientToken;
    }

    String getPrompt() {
        return prompt;
    }

    Boolean getPromptOnly() {
        return promptOnly;
    }

    public String getScheme() {
        return scheme;
    }

    String getTenantId() {
        return tenantId;
    }

    /**
     * Only lifecycleState 1, 2 and 3 choose fixed package names. Any other value picks one of two
     * names by fullService, and a null fullService throws on unboxing.
     */
    String resolvePackageName(Boolean fullService) {
        switch (lifecycleState) {
            case 1:
                return "in.nic.noneauth";
            case 2:
                return "in.gov.oneauth";
            case 3:
                return "in.gov.oneauth.niclabs";
            default:
                return fullService ? "com.zoho.accounts.oneauth.zuid" : "com.zoho.accounts.oneauth";
        }
    }

    public List getDomains() {
        return domains;
    }

    int getUrlFor() {
        return urlFor;
    }

    String getExtraParams() {
        return extraParams;
    }

    int getRequestCode() {
        return requestCode;
    }

    /**
     * ChromeTabActivity uses this to decide whether to override the finish transition.
     */
    boolean hasStartAnimations() {
        return getStartAnimations() != null && getStartAnimations().size() == 4;
    }

    boolean hasAnimations() {
        return (hasStartAnimations() || hasFinishAnimations());
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public boolean isShowSignupLink() {
        return showSignupLink;
    }

    public boolean isSkipDialog() {
        return skipDialog;
    }

    public boolean isFromAccountsApp() {
        return fromAccountsApp;
    }

    public boolean isNativeMode() {
        return nativeMode;
    }

    boolean isFinishOnBack() {
        return finishOnBack;
    }

    public boolean isWebView() {
        return webView;
    }

    boolean isForceWeb() {
        return forceWeb;
    }

    boolean isAnimated() {
        return animated;
    }

    boolean isDismissOnResume() {
        return dismissOnResume;
    }

    public boolean isForceDisable() {
        return forceDisable;
    }

    public boolean isVerbose() {
        return verbose;
    }

    boolean isShowOverlay() {
        return showOverlay;
    }

    boolean isExitAnimated() {
        return exitAnimated;
    }

    /**
     * Mode 1 always uses a custom tab. Mode 3 uses one only while SessionManager reports a valid
     * session. Every other mode, including 2, returns false.
     */
    boolean shouldUseCustomTab(Context context) {
        switch (mode) {
            case 1:
                return true;

            case 3:
                return SessionManager.getInstance(context).isSessionValid();
        }
        return false;
    }

    public boolean isDcChange() {
        return dcChange;
    }

    boolean isAutoClose() {
        return autoClose;
    }

    boolean isOneAuthMode() {
        return mode == 2;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * These plain getters, like getStartExitAnimation, all read startAnimations and throw
     * NullPointerException when it is null or lacks the key.
     */
    int getFinishEnterAnimation() {
        return (int) getStartAnimations().get("FINISH_ENTER_ANIMATION");
    }

    int getFinishExitAnimation() {
        return (int) getStartAnimations().get("FINISH_EXIT_ANIMATION");
    }

    int getStartEnterAnimation() {
        return (int) getStartAnimations().get("START_ENTER_ANIMATION");
    }
}
