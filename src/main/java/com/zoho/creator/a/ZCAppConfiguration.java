/*
 * Configures the SDK at app start and then picks its server domains, OAuth setup and either portal
 * or single-app identity. initializeAppConfigurationSettings sets the SDK singleton flags and
 * registers the UI and report helpers, then calls readAndSetValuesFromFile. That method layers
 * values from the raw properties resource, the stored URL requirements and several
 * shared-preference files, and hands off to readAndSetPortalInfo or
 * readAndSetIndividualAppDetails. All results land in shared static state: ZOHOCreator, the
 * ZCreatorApplication flags and initialPortalDomainURL. The preference files involved are
 * CreatorOnPremise, CUSTOMERPORTAL, BAIHUI and APP_PREFERENCE, plus urlRequirementsForPortal.txt
 * in the app files directory.
 */
package com.zoho.creator.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zoho.bookings.a.R;
import com.zoho.creator.framework.model.ZCApplication;
import com.zoho.creator.framework.model.ZCPortal;
import com.zoho.creator.framework.user.ZOHOUser;
import com.zoho.creator.framework.utils.ZCFileUtil;
import com.zoho.creator.framework.utils.ZOHOCreator;
import com.zoho.creator.ui.base.ZCBaseDelegate;
import com.zoho.creator.ui.base.ZCBaseUtil;
import com.zoho.creator.ui.base.interfaces.ApplicationUIHelper;
import com.zoho.creator.ui.base.interfaces.FormModuleUIHelper;
import com.zoho.creator.ui.base.interfaces.PageModuleUIHelper;
import com.zoho.creator.ui.base.interfaces.ReportModuleUIHelper;
import com.zoho.creator.ui.base.interfaces.UIProjectHelper;
import com.zoho.creator.ui.form.FormModuleUIHelperImpl;
import com.zoho.creator.ui.page.PageModuleUIHelperImpl;
import com.zoho.creator.ui.report.base.ReportModuleUIHelperImpl;
import com.zoho.creator.ui.report.base.ZCReportUIDelegate;
import com.zoho.creator.ui.report.base.interfaces.CalendarReportInterface;
import com.zoho.creator.ui.report.base.interfaces.KanbanReportInterface;
import com.zoho.creator.ui.report.base.interfaces.ListReportInterface;
import com.zoho.creator.ui.report.base.interfaces.MapReportInterface;
import com.zoho.creator.ui.report.base.interfaces.PivotReportInterface;
import com.zoho.creator.ui.report.calendarreport.CalendarReportInterfaceImpl;
import com.zoho.creator.ui.report.kanban.KanbanReportInterfaceImpl;
import com.zoho.creator.ui.report.listreport.ListReportHelperImpl;
import com.zoho.creator.ui.report.map.MapReportInterfaceImpl;
import com.zoho.creator.ui.report.pivot.PivotReportInterfaceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds only static members and keeps no instance state, so every effect goes to the SDK
 * singletons and to preferences.
 */
public class ZCAppConfiguration {

    /**
     * Set only when the properties resource has a non-empty PortalDomain; otherwise it keeps its
     * previous value, which starts as null.
     */
    public static String initialPortalDomainURL;

    /**
     * Only the first character changes. For example, "report" becomes "Report", "a" becomes "A"
     * because substring(1) is empty, and "1x" comes back as "1x" because toUpperCase leaves digits
     * unchanged.
     */
    public static String capitalize(String str) {

        /*a null or empty string gives an empty string*/
        if (str == null || str.isEmpty()) {

            return "";
        }

        char first = str.charAt(0);

        /*if the first character is already upper case  return the same string*/
        if (Character.isUpperCase(first)) {

            return str;

        } else {

            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Must run before other SDK use. With a null context, only the OAuth helper, the two platform
     * flags and the build configuration are set, and the whole registration and file-reading block
     * is skipped.
     */
    public static void initializeAppConfigurationSettings(Context applicationContext) {

        ZOHOCreator zohoCreator = ZOHOCreator.INSTANCE;
        // These four settings are made before the null check, so they apply even when no context
        // is given.
        zohoCreator.setOAuthHelper(new OAuthHelperImplementation());
        zohoCreator.setUISDK(false);
        zohoCreator.setCreatorPlatform(false);
        zohoCreator.setBuildConfiguration(
                ZCreatorApplicationExtension.provideBuildConfigurationInstance(
                        ZCreatorApplication.delegate));

        if (applicationContext != null) {

            ZCBaseDelegate.initialize(applicationContext);

            // Each implementation is registered against its interface class, one per module kind:
            // project, application, form, report and page.
            ZCBaseDelegate.setUIModuleHelper(UIProjectHelper.class, new UIProjectHelperImpl());
            ZCBaseDelegate.setUIModuleHelper(ApplicationUIHelper.class, new ApplicationUIHelperImpl());
            ZCBaseDelegate.setUIModuleHelper(FormModuleUIHelper.class, new FormModuleUIHelperImpl());
            ZCBaseDelegate.setUIModuleHelper(ReportModuleUIHelper.class, new ReportModuleUIHelperImpl());
            ZCBaseDelegate.setUIModuleHelper(PageModuleUIHelper.class, new PageModuleUIHelperImpl());

            // The report helpers are registered the same way, one per report type: list, calendar,
            // kanban, map and pivot.
            ZCReportUIDelegate.setReportHelper(ListReportInterface.class, new ListReportHelperImpl());
            ZCReportUIDelegate.setReportHelper(CalendarReportInterface.class, new CalendarReportInterfaceImpl());
            ZCReportUIDelegate.setReportHelper(KanbanReportInterface.class, new KanbanReportInterfaceImpl());
            ZCReportUIDelegate.setReportHelper(MapReportInterface.class, new MapReportInterfaceImpl());
            ZCReportUIDelegate.setReportHelper(PivotReportInterface.class, new PivotReportInterfaceImpl());

            Resources res = applicationContext.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            // Stores the screen density factor, for example 2.0 on an xhdpi device, for later
            // dimension scaling.
            ZCBaseUtil.deviceScale = dm.density;
            ZCFileUtil.INSTANCE.setUserPrivateDirectory(applicationContext.getFilesDir());
            // Clearing the name, owner and display name to null lets
            // readAndSetIndividualAppDetails see all three as null and load them fresh from the
            // properties resource; a portal id of 0 means no portal.
            ZOHOCreator.setAppLinkName(null);
            ZOHOCreator.setAppOwner(null);
            ZOHOCreator.setAppDisplayName(null);
            ZOHOCreator.INSTANCE.setCurrentApplication(null);
            ZOHOCreator.setPortalId(0L);
            ZOHOCreator.INSTANCE.setCustomerPortalDownMsg(applicationContext.getResources().getString(R.string.customerportal_errormessage_portaldown));
            // Runs before ZOHOCreator.initialize, so the domains, prefix, service name and portal
            // or app identity are already set when the SDK initializes.
            readAndSetValuesFromFile(applicationContext);
            ZOHOCreator.initialize(applicationContext);

            MobileUtil.initializeAndGetZCRecordsDBHelper(applicationContext);

            zohoCreator.setCustomSocketFactoryIfRequired();

        }
    }

    /**
     * Resolves each connection value by precedence, later sources winning. The properties resource
     * comes first, then the local-server override, then the stored URL requirements. After that it
     * applies the portal or single-app identity, the bookings override, the OAuth setup and the
     * regional switch.
     */
    private static void readAndSetValuesFromFile(Context applicationContext) {

        // If loading fails with an IOException, the stack trace is printed and the Properties stay
        // empty or partial. Each getProperty below then returns null, except production, which
        // defaults to "true".
        InputStream inputStream = applicationContext.getResources().openRawResource(R.raw.zc);
        Properties properties = new Properties();
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            properties.load(br);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Becomes true only when the stored URL requirements are used, and later forces
        // initWithBaseURL.
        boolean urlRequirementsSet = false;
        String accountDomain = properties.getProperty("AccountsURL");
        String creatorDomain = properties.getProperty("CreatorURL");
        String serviceName = properties.getProperty("ServiceName");
        String prefix = properties.getProperty("prefix");
        String production = properties.getProperty("production", "true");
        String scope = properties.getProperty("scope");
        String portalDomainUrl = properties.getProperty("PortalDomain");
        boolean isIndividualFileExists = false;

        SharedPreferences prefs = applicationContext.getSharedPreferences("CreatorOnPremise", Context.MODE_PRIVATE);
        // The Is_Portal flag in CreatorOnPremise chooses the branch taken at the end of this
        // method. The provider switch runs first so every later getOAuthProvider call here returns
        // the portal provider.
        boolean isPortal = prefs.getBoolean("Is_Portal", false);

        if (isPortal) {
            CreatorOAuthUtil.setDefaultOAuthProvider(2);
        }

        // Copies the local flag into the application-wide field so other code can read how portal
        // details were sourced.
        ZCreatorApplication.isPortalDetailsFromFile = isIndividualFileExists;

        // The customized-portal flag is set only when portal details come from the file and the
        // property is absent or exactly "true"; any other text such as "TRUE" or "yes" leaves it
        // unchanged.
        if (isIndividualFileExists &&
                "true".equals(properties.getProperty("isCustomizedAppFlowEnabledForIndividualPortal", "true"))) {
            ZCreatorApplication.isCustomizedPortalApp = true;
        }

        // getIdentifier returns 0 when the build has no iam_server_url string, and the check is
        // then skipped. When the string names the local accounts host, both domains switch to the
        // local hosts before the stored requirements are checked.
        int arrayId = applicationContext.getResources().getIdentifier(
                "iam_server_url", "string", applicationContext.getPackageName());
        if (arrayId != 0 && applicationContext.getResources().getString(arrayId).contains("accounts.localzoho.com")) {
            creatorDomain = "creator.localzoho.com";
            accountDomain = "accounts.localzoho.com";
        }

        List<String> urlRequirements = MobileUtil.loadURLRequirements(applicationContext);

        // More than six entries are required, so seven or more lines, but only the first six are
        // used, in this order: prefix, creator domain, accounts domain, service name, scope and
        // production. A list of five is ignored entirely.
        if (urlRequirements != null && urlRequirements.size() > 6) {

            urlRequirementsSet = true;
            prefix = urlRequirements.get(0);
            creatorDomain = urlRequirements.get(1);
            accountDomain = urlRequirements.get(2);
            serviceName = urlRequirements.get(3);
            scope = urlRequirements.get(4);
            production = urlRequirements.get(5);

        }

        // An empty PortalDomain is treated the same as a missing one, so the SDK portal domain
        // stays as it was.
        if (portalDomainUrl != null && !portalDomainUrl.isEmpty()) {
            ZOHOCreator.INSTANCE.setPortalDomain(portalDomainUrl);
            initialPortalDomainURL = portalDomainUrl;
        }

        ZOHOCreator.INSTANCE.setDefaultAccountsDomain(accountDomain);
        ZOHOCreator.INSTANCE.setDefaultCreatorDomain(creatorDomain);
        ZOHOCreator.INSTANCE.setServiceName(serviceName);
        ZOHOCreator.setPrefix(prefix);
        ZOHOCreator.setProperty("production", production);
        ZOHOCreator.setProperty("scope", scope);
        // The customer-portal flag is reset to false on every start; commit writes synchronously,
        // so readers see it right away.
        SharedPreferences pref = applicationContext.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ISCUSTOMERPORTAL", false);
        editor.commit();
        SharedPreferences bhPref = applicationContext.getSharedPreferences("BAIHUI", Context.MODE_PRIVATE);
        // The BAIHUI flag changes only while no user is signed in. With a zh device locale it is
        // set to true once; contains() stops an existing value, even false, from being
        // overwritten. With any other locale, a stored true is removed. Signed-in users keep
        // whatever is stored.
        if (!ZOHOUser.isUserLoggedIn() && !CreatorOAuthUtil.getOAuthProvider().isUserSignedIn(applicationContext)) {
            // Resources.getSystem() reports the device locale, not any per-app override.
            if (Resources.getSystem().getConfiguration().locale.toString().startsWith("zh")) {
                if (!bhPref.contains("ISBAIHUI")) {
                    SharedPreferences.Editor preferencesEditor = bhPref.edit();
                    preferencesEditor.putBoolean("ISBAIHUI", true);
                    preferencesEditor.commit();
                }
            } else if (bhPref.getBoolean("ISBAIHUI", false)) {
                bhPref.edit().remove("ISBAIHUI").commit();
            }
        }
        if (isPortal) {
            readAndSetPortalInfo(applicationContext, properties, isIndividualFileExists);
            // A non-empty portal URL from readAndSetPortalInfo replaces the creator domain chosen
            // above.
            if (ZOHOCreator.getPortalUrl().length() > 0) {
                ZOHOCreator.INSTANCE.setDefaultCreatorDomain(ZOHOCreator.getPortalUrl());
            }
            // The current application is built only when the portal has a non-empty shared-by
            // value. Its theme color comes from the value readAndSetPortalInfo stored last,
            // already clamped to 1..9.
            if (ZOHOCreator.getPortalSharedBy().length() > 0) {
                ZOHOCreator.setCurrentApplication(ZOHOCreator.getPortalSharedBy(), ZOHOCreator.getPortalAppDisplayName(), ZOHOCreator.getPortalAppLinkName());
                final ZCApplication currentApplication = ZOHOCreator.INSTANCE.getCurrentApplication();
                if (currentApplication != null) {
                    currentApplication.setThemeColor(ZOHOCreator.INSTANCE.getAppThemeColor());
                }
            }

            if (CreatorOAuthUtil.getOAuthProvider() instanceof ClientOAuthProviderHelper && ZOHOCreator.getPortalID() != 0) {
                ((ClientOAuthProviderHelper) CreatorOAuthUtil.getOAuthProvider()).setCurrentPortalId(ZOHOCreator.getPrefix() + "://" + ZOHOCreator.getPortalUrl(), ZOHOCreator.getPortalID());
                CreatorOAuthUtil.getOAuthProvider().init(applicationContext);
            }

        } else {
            readAndSetIndividualAppDetails(applicationContext, properties);
        }
        // For the bookings service, the display name comes from the app-name string resource. The
        // individual-app flag is stored as true, overriding the value
        // readAndSetIndividualAppDetails just wrote.
        if (MobileUtil.isBookingsService()) {
            ZOHOCreator.setAppDisplayName(applicationContext.getResources().getString(R.string.ui_label_appname));
            storeIndividualAppSelection(applicationContext, true);
        }
        // Never true for the bookings service. Otherwise it is true for an individual mobile app
        // or a customized portal app, and in that case the provider is initialized once more.
        ZCreatorApplication.isCodeSignedApp =
                !MobileUtil.isBookingsService()
                        && (ZCBaseUtil.isIndividualMobileCreatorApp(applicationContext) || ZCreatorApplication.isCustomizedPortalApp);

        if (ZCreatorApplication.isCodeSignedApp)
            CreatorOAuthUtil.getOAuthProvider().init(applicationContext);

        // A base-URL re-initialization happens when the stored requirements were applied or the
        // accounts domain is not the default global host, for example after the local-server
        // override.
        if (urlRequirementsSet || !accountDomain.equals("accounts.zoho.com")) {
            CreatorOAuthUtil.getOAuthProvider().initWithBaseURL(applicationContext, null);
        }
        // Read after the update above, so on a zh-locale first run the domain and OAuth setup
        // switch to the CN setup in this same start.
        boolean isUserInChinaBaiHui = bhPref.getBoolean("ISBAIHUI", false);
        if (isUserInChinaBaiHui) {
            ZOHOCreator.toggleCreatorDomainForCNServer(true);
            CreatorOAuthUtil.getOAuthProvider().changeToCNSetup(applicationContext, true);
        }
    }

    /**
     * Writes the individual-app flag synchronously into APP_PREFERENCE, the same key
     * readAndSetIndividualAppDetails writes.
     */
    private static void storeIndividualAppSelection(Context applicationContext, boolean isIndividualApp) {
        SharedPreferences sharedPref = applicationContext.getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("IS_INDIVIDUAL_APP_CREATOR_APP", isIndividualApp);
        editor.commit();
    }

    /**
     * Builds the portal identity by layering sources. Defaults come first, then the properties
     * when portal details come from the file, then the stored CUSTOMERPORTAL values. The URL
     * requirements file, the stored server domain and finally local-host mobile app ids then
     * override the domains. The chosen values go to the ZOHOCreator statics and into a new
     * ZCPortal.
     */
    private static void readAndSetPortalInfo(Context applicationContext,
                                             Properties properties,
                                             boolean isIndividualFileExists) {
        SharedPreferences pref = applicationContext.getSharedPreferences("CUSTOMERPORTAL", Context.MODE_PRIVATE);

        // Stays null when the current provider is some other type; the portal id is then not
        // registered on it below.
        ClientOAuthProviderHelper clientOAuthProviderHelper = null;
        if (CreatorOAuthUtil.getOAuthProvider() instanceof ClientOAuthProviderHelper) {
            clientOAuthProviderHelper = (ClientOAuthProviderHelper) CreatorOAuthUtil.getOAuthProvider();
        }

        String portalSharedBy = "";
        String portalAppDisplayName = "";
        String portalAppLinkName = "";
        long portalID = 0;
        boolean portalSelfSignUp = false;
        String portalUrl = "";
        String mobileAppId = "";
        String subDomain = "";
        String portalApplicationId = "";
        // Layout defaults: white background, an empty header text, the display name shown below
        // the icon, a header text size of 18 and theme color 1.
        String screenBgColor = "#FFFFFF";
        String textToShownInHeader = "";
        boolean isAppDisplayNameHaveToShowBelowIcon = true;
        boolean isAppIconBgColorSameAsPortalBgColor = false;
        int headerTextSize = 18;
        int portalAppThemeColor = 1;

        if (isIndividualFileExists) {
            portalUrl = properties.getProperty("PortalURL", "");
            if (portalUrl.length() > 0) {
                portalSharedBy = properties.getProperty("PortalSharedBy", "");
                portalAppLinkName = properties.getProperty("PortalAppLinkName", "");
                portalAppDisplayName = properties.getProperty("PortalAppDisplayName", "");
                portalID = Long.parseLong(properties.getProperty("PortalID", "0"));
                portalSelfSignUp = Boolean.parseBoolean(properties.getProperty("PortalSelfSignUp", "false"));
                subDomain = properties.getProperty("PortalSubDomain", "");
                portalApplicationId = properties.getProperty("PortalApplicationID", "");
                mobileAppId = properties.getProperty("PortalMobileAppID", "");
                try {
                    // A non-numeric PortalAppThemeColor is logged and the default 1 is kept.
                    portalAppThemeColor = Integer.parseInt(properties.getProperty("PortalAppThemeColor", "1"));
                } catch (NumberFormatException e) {
                    Log.e("ZCAppConfig", e.getMessage());
                }

                screenBgColor = properties.getProperty("PortalScreenBgColor", screenBgColor);

                textToShownInHeader = properties.getProperty("TextToShownInHeader", "");

                isAppDisplayNameHaveToShowBelowIcon = Boolean.parseBoolean(
                        properties.getProperty("isAppDisplayNameHaveToShowBelowIcon", "true")
                );

                isAppIconBgColorSameAsPortalBgColor = Boolean.parseBoolean(
                        properties.getProperty("isAppIconBgColorSameAsPortalBgColor", "false")
                );

                headerTextSize = Integer.parseInt(properties.getProperty("HeaderTextSize", "18"));

            }
        }
        // Each stored key falls back to the file value or default, so a key never written yields
        // the value read above rather than null.
        String prefPortalSharedBy = pref.getString("PORTALSHAREDBY", portalSharedBy);
        String prefPortalAppLinkName = pref.getString("PORTALAPPLINKNAME", portalAppLinkName);
        String prefPortalAppDisplayName = pref.getString("PORTALAPPDISPLAYNAME", portalAppDisplayName);
        long prefPortalID = pref.getLong("PORTALID", portalID);
        boolean prefPortalSelfSignUp = pref.getBoolean("PORTALSELFSIGNUP", portalSelfSignUp);
        String prefPortalUrl = pref.getString("PORTALURL", portalUrl);
        String prefMobileAppId = pref.getString("MOBILEAPPID", mobileAppId);
        // Unlike the others, the theme color is overwritten directly, so a stored color always
        // beats the file color.
        portalAppThemeColor = pref.getInt("PORTAL_APP_THEME_COLOR", portalAppThemeColor);
        String prefPortalApplicationId = pref.getString("PORTALAPPLICATIONID", portalApplicationId);
        String prefSubDomain = pref.getString("PORTALSUBDOMAIN", subDomain);

        // All three stay null unless a signed-in user has a complete stored portal, so the
        // ZCPortal then gets null domain and credentials.
        String creatorDomainBasedOnServer = null;
        String clientId = null;
        String clientSecret = null;

        /* The mobile app id from the file wins; otherwise the stored one is used */
        if (mobileAppId == null || mobileAppId.isEmpty()) {
            mobileAppId = prefMobileAppId;
        }

        // Uses the stored id and URL, before the final values are chosen; an id of 0 skips the
        // registration.
        if (clientOAuthProviderHelper != null && prefPortalID != 0) {
            clientOAuthProviderHelper.setCurrentPortalId(
                    ZOHOCreator.getPrefix() + "://" + prefPortalUrl, prefPortalID
            );
        }

        // The stored portal counts only when shared-by, link name and mobile app id are all
        // non-empty; otherwise the file values and defaults stand.
        if (!prefPortalSharedBy.isEmpty() && !prefPortalAppLinkName.isEmpty() && !prefMobileAppId.isEmpty()) {

            /* A signed-out user with a known mobile app id keeps the file values; otherwise the stored portal is used */
            if (ZOHOUser.isUserLoggedIn() || mobileAppId == null || mobileAppId.isEmpty()) {
                portalSharedBy = prefPortalSharedBy;
                portalAppLinkName = prefPortalAppLinkName;
                portalAppDisplayName = prefPortalAppDisplayName;
                portalUrl = prefPortalUrl;
                portalID = prefPortalID;
                portalSelfSignUp = prefPortalSelfSignUp;
                mobileAppId = prefMobileAppId;
                subDomain = prefSubDomain;
                portalApplicationId = prefPortalApplicationId;
            }

            if (ZOHOUser.isUserLoggedIn()) {

                // The server domain and client credentials are read only for a signed-in user.
                creatorDomainBasedOnServer = pref.getString("CREATOR_SERVER_DOMAIN", null);

                clientId = pref.getString("Client_ID", null);

                clientSecret = pref.getString("Client_Secret", null);


                /* Older EU/CN flags are migrated into CREATOR_SERVER_DOMAIN.*/
                boolean isEUServer = pref.getBoolean("ISEUDOMAIN", false);
                boolean isCNServer = pref.getBoolean("ISCNDOMAIN", false);

                // Migration runs only when no server domain is stored. If both old flags are set,
                // EU wins. apply writes in the background, and the old flags are removed only when
                // a domain was derived, so with neither flag nothing is written.
                if (creatorDomainBasedOnServer == null || creatorDomainBasedOnServer.isEmpty()) {
                    if (isEUServer)
                        creatorDomainBasedOnServer = "creator.zoho.eu";
                    else if (isCNServer) {
                        creatorDomainBasedOnServer = "creator.zoho.com.cn";
                    }

                    if (creatorDomainBasedOnServer != null) {
                        SharedPreferences.Editor edit = pref.edit();
                        edit.putString("CREATOR_SERVER_DOMAIN", creatorDomainBasedOnServer);
                        edit.remove("ISEUDOMAIN");
                        edit.remove("ISCNDOMAIN");
                        edit.apply(); //Asynchronous
                    }
                }
            }
        }

        /*Stored portal URL requirements: prefix, accounts domain, portal domain*/
        List<String> urlRequirementsForPortal = loadURLRequirementsForPortal(applicationContext);
        // With no mobile app id, the cached requirements file is deleted. Otherwise a file with
        // fewer than three lines is left in place but ignored.
        if (urlRequirementsForPortal != null) {
            if (mobileAppId.isEmpty()) {
                File cacheFile = new File(applicationContext.getFilesDir(), "urlRequirementsForPortal.txt");
                cacheFile.delete();
            } else if (urlRequirementsForPortal.size() >= 3) {
                ZOHOCreator.setPrefix(urlRequirementsForPortal.get(0));
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain(urlRequirementsForPortal.get(1));
                ZOHOCreator.INSTANCE.setPortalDomain(urlRequirementsForPortal.get(2));
            }
        }

        // Each known regional creator domain sets the portal domain to itself and the accounts
        // domain to the accounts host with the same suffix. Any other value leaves the domains
        // untouched. This runs after the requirements file, so it overrides that file's domains.
        if (creatorDomainBasedOnServer != null && !creatorDomainBasedOnServer.isEmpty()) {
            if (creatorDomainBasedOnServer.equals("creator.zoho.eu")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.zoho.eu");
            } else if (creatorDomainBasedOnServer.equals("creator.zoho.in")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.zoho.in");
            } else if (creatorDomainBasedOnServer.equals("creator.zoho.com.cn")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.zoho.com.cn");
            } else if (creatorDomainBasedOnServer.equals("creator.zoho.com.au")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.zoho.com.au");
            } else if (creatorDomainBasedOnServer.equals("creator.zoho.jp")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.zoho.jp");
            } else if (creatorDomainBasedOnServer.equals("creator.localzoho.com")) {
                ZOHOCreator.INSTANCE.setPortalDomain(creatorDomainBasedOnServer);
                ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.localzoho.com");
            }
        }

        // The final mobile app id is persisted synchronously, even when it is empty.
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("MOBILEAPPID", mobileAppId);
        edit.commit();

        // A mobile app id with the local-server prefix or either local host name forces the local
        // portal and accounts hosts. This runs last, so it overrides every domain set above.
        if (mobileAppId != null && mobileAppId.startsWith("zohocreator_local:")) {
            ZOHOCreator.INSTANCE.setPortalDomain("creator.localzoho.com");
            ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.localzoho.com");
        } else if (mobileAppId != null &&
                (mobileAppId.contains(".localzohocreator.com")
                        || mobileAppId.contains(".localzohocreatorportal.com"))) {
            ZOHOCreator.INSTANCE.setPortalDomain("creator.localzoho.com");
            ZOHOCreator.INSTANCE.setDefaultAccountsDomain("accounts.localzoho.com");
        }

        // These statics are what initializeAppConfigurationSettings reads right after this call
        // for the portal URL, shared-by value and id.
        ZOHOCreator.setPortalSharedBy(portalSharedBy);
        ZOHOCreator.setPortalAppLinkName(portalAppLinkName);
        ZOHOCreator.setPortalAppDisplayName(portalAppDisplayName);
        ZOHOCreator.setPortalId(portalID);
        ZOHOCreator.setPortalUrl(portalUrl);
        ZOHOCreator.setPortalselfSignUp(portalSelfSignUp);
        ZOHOCreator.setPortalSubDomian(subDomain);
        ZOHOCreator.setPortalApplicationId(portalApplicationId);
        // Theme colors outside 1..9 fall back to 1; for example, 12 or 0 both become 1.
        if (portalAppThemeColor < 1 || portalAppThemeColor > 9) {
            portalAppThemeColor = 1;
        }

        // Identity fields here are the final chosen values, while the layout values come only from
        // the file or defaults, never from preferences.
        ZCPortal zcPortal = new ZCPortal(mobileAppId, portalID, portalUrl, portalSharedBy, portalAppLinkName, subDomain, portalApplicationId, portalSelfSignUp, portalAppDisplayName);
        zcPortal.setScreenBgColor(screenBgColor);
        zcPortal.setAppDisplayNameHaveToShowBelowIcon(isAppDisplayNameHaveToShowBelowIcon);
        zcPortal.setTextToShownInHeader(textToShownInHeader);
        zcPortal.setAppIconBgColorSameAsPortalBgColor(isAppIconBgColorSameAsPortalBgColor);
        zcPortal.setHeaderTextSize(headerTextSize);
        zcPortal.setCreatorServerDomain(creatorDomainBasedOnServer);
        zcPortal.setClientIDAndClientSecret(clientId, clientSecret);

        ZOHOCreator.INSTANCE.setZCPortal(zcPortal);
        // Set after the portal object; initializeAppConfigurationSettings copies this color onto
        // the current application.
        ZOHOCreator.INSTANCE.setAppThemeColor(portalAppThemeColor);
    }

    /**
     * Reads the app identity from the properties only when name, owner and display name are all
     * null, which initializeAppConfigurationSettings ensures before calling. If any one is already
     * set, the SDK values are kept as they are.
     */
    private static void readAndSetIndividualAppDetails(Context applicationContext, Properties properties) {
        String iosAppLinkName = ZOHOCreator.getAppLinkName();
        String iosAppOwner = ZOHOCreator.getAppOwner();
        String iosAppDisplayName = ZOHOCreator.getAppDisplayName();
        int iosAppThemeColor = 1;
        if (iosAppLinkName == null && iosAppOwner == null && iosAppDisplayName == null) {
            iosAppLinkName = properties.getProperty("ApplicationName");
            iosAppOwner = properties.getProperty("ApplicationOwner");
            iosAppDisplayName = properties.getProperty("ApplicationDisplayName");
            try {
                // The theme color is read only in this branch; a non-numeric value is logged and 1
                // is kept.
                iosAppThemeColor = Integer.parseInt(properties.getProperty("ApplicationThemeColor", String.valueOf(1)));
            } catch (NumberFormatException e) {
                Log.e("ZCAppConfig", e.getMessage());
            }

            ZOHOCreator.setAppDisplayName(iosAppDisplayName);
            ZOHOCreator.setAppLinkName(iosAppLinkName);
            ZOHOCreator.setAppOwner(iosAppOwner);
        }
        ZCApplication application = null;
        boolean isIndividualApp = false;
        // All three values must be non-null to build the current application; otherwise no
        // application is set and the flag stored below is false.
        if (iosAppLinkName != null && iosAppOwner != null && iosAppDisplayName != null) {
            ZOHOCreator.setCurrentApplication(iosAppOwner, iosAppDisplayName, iosAppLinkName);
            application = ZOHOCreator.INSTANCE.getCurrentApplication();
            ZOHOCreator.INSTANCE.setAppThemeColor(iosAppThemeColor);
            isIndividualApp = true;
        }
        if (application != null) {
            // Clamped to 1..9 before it is applied to the application; for example, 15 becomes 1.
            if (iosAppThemeColor < 1 || iosAppThemeColor > 9) {
                iosAppThemeColor = 1;
            }
            application.setThemeColor(iosAppThemeColor);
        }
        // Written synchronously on every call, so a missing app identity clears a previously
        // stored true.
        SharedPreferences sharedPref = applicationContext.getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("IS_INDIVIDUAL_APP_CREATOR_APP", isIndividualApp);
        editor.commit();
    }

    /**
     * Checks only that the cache file exists; it does not read or validate its contents.
     */
    public static boolean isPortalURLRequirementsFileExists(Context applicationContext) {
        File cacheFile = new File(applicationContext.getFilesDir(), "urlRequirementsForPortal.txt");
        return cacheFile.exists();
    }


    /**
     * Returns one entry per line, in file order, or null when the file is missing or cannot be
     * read. An empty file gives an empty list, which readAndSetPortalInfo still treats as present,
     * deleting it or ignoring it because it has fewer than three entries.
     */
    public static List<String> loadURLRequirementsForPortal(Context context) {

        File cacheFile = new File(context.getFilesDir() + File.separator + "urlRequirementsForPortal.txt");
        if (!cacheFile.exists()) {
            return null;
        } else {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
                List<String> urlDataList = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    urlDataList.add(line);
                }
                reader.close();
                // The reader is closed only on this success path.
                return urlDataList;
            } catch (FileNotFoundException e) {
                Log.e("ZC App Configuration", "Load Url Requirement Failed - Portal: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static void resetStageEnvironmentConfiguration(Context applicationContext) {
    }


}
