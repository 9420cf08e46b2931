/*
 * Turns the server's JSON answers into the app's model objects: users, workspaces, applications,
 * sections and components, forms with their fields and values, notifications, blueprints, AR sets
 * and connections. Nearly every public parser first passes the raw text through getSuccessJSON,
 * which throws ZCException for an error code, then reads keys with opt defaults, so absent keys
 * get fixed fallbacks while required keys raise JSONException. Form parsing runs from
 * parseForFormV2 through parseFields and parseField into setFieldValue and setValue, recursing
 * into subforms. parseTasks later applies workflow answers through that same setValue path, so
 * values set at load and values set by tasks follow identical rules. Action answers such as
 * submits, deletes and custom actions go through parseForZCActionResultV2 instead, which reports
 * failure inside the result rather than throwing.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.AppListInfo
import com.zoho.creator.framework.model.WorkSpaceInfo
import com.zoho.creator.framework.model.ZCAppThemeConfig
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCDemoUserType
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.model.ZCPortal
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.ZCTheme
import com.zoho.creator.framework.model.ZCWorkSpace
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCButton
import com.zoho.creator.framework.model.components.form.ZCButtonType
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.ZCUserInput
import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.ar.ARModelAnnotation
import com.zoho.creator.framework.model.ar.ARSet
import com.zoho.creator.framework.model.ar.Vector3D
import com.zoho.creator.framework.model.components.report.ZCBlueprintInfo
import com.zoho.creator.framework.model.components.report.ZCBlueprintTransition
import com.zoho.creator.framework.model.components.report.RecordActionResult
import com.zoho.creator.framework.model.workflow.TaskFactory
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.model.notification.NotificationAppFilter
import com.zoho.creator.framework.model.notification.ZCNotification
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.ZCNotificationListInfo
import com.zoho.creator.framework.model.notification.ZCPushNotification
import com.zoho.creator.framework.model.notification.detail.ApprovalNotification
import com.zoho.creator.framework.model.notification.detail.BluePrintTransitionNotification
import com.zoho.creator.framework.model.notification.detail.RecordMentionNotification
import com.zoho.creator.framework.model.notification.detail.RecordNotification
import com.zoho.creator.framework.model.notification.detail.model.ZCAbstractNotificationDetail
import com.zoho.creator.framework.user.ZOHOUser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parsers of the V2 JSON answers. Every answer is an object whose "code" is 3000 on success; any
 * other code is raised as a ZCException carrying the answer's "message". The shapes are listed in
 * stubs/server/API.md.
 */
class JSONParserNew {

    companion object {

        /**
         * The code that means success; it is also assumed when an answer has no "code" key at all,
         * both here in getSuccessJSON and in parseForZCActionResultV2.
         */
        private const val SUCCESS_CODE = 3000
        /**
         * Pattern for created_time and modified_time text: four-digit year, two-digit month and
         * day, a space, then a 24-hour time with seconds.
         */
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

        /**
         * Parses the answer and raises an error answer, so callers only see successful ones.
         */
        @Throws(ZCException::class)
        internal fun getSuccessJSON(response: String?): JSONObject {
            // A null answer becomes empty text, so the JSONObject constructor fails on it just as
            // on any unparsable text; both cases end as the same ZCException, whose detail carries
            // the raw answer.
            val json = try {
                JSONObject(response ?: "")
            } catch (e: JSONException) {
                throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "Invalid JSON response: $response")
            }
            // A missing code counts as success, which is what lets a cached form meta without the
            // envelope pass; only a present, different number, such as 3001, is raised.
            val code = json.optInt("code", SUCCESS_CODE)
            if (code != SUCCESS_CODE) {
                // optString gives "" both when message is absent and when it is empty, so either
                // case falls back to the localized generic error text; the code and the raw answer
                // travel with the exception.
                val message = json.optString("message").ifEmpty { ZOHOCreator.resourceString.getString("an_error_has_occured") }
                throw ZCException(message, 2, code, response)
            }
            return json
        }

        /**
         * Returns Kotlin null both when the key is absent and when its value is JSON null, so
         * callers can tell "not sent" apart from real text.
         */
        private fun JSONObject.optStringOrNull(key: String): String? {
            return if (has(key) && !isNull(key)) getString(key) else null
        }

        /**
         * A fresh SimpleDateFormat is built on every call, so the helper shares no formatter
         * between threads; parsing uses the device's default time zone. Null, empty or unparsable
         * text gives null rather than an error, so a bad timestamp never stops the rest of the
         * object from being parsed.
         */
        private fun parseDate(value: String?): Date? {
            if (value.isNullOrEmpty()) {
                return null
            }
            return try {
                SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).parse(value)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Matching is exact and case-sensitive: only "development" and "stage" map to their own
         * values, while null, "production", "Stage" or anything else falls to PRODUCTION.
         */
        private fun parseEnvironment(value: String?): ZCEnvironment {
            return when (value) {
                "development" -> ZCEnvironment.DEVELOPMENT
                "stage" -> ZCEnvironment.STAGE
                else -> ZCEnvironment.PRODUCTION
            }
        }

        /**
         * A null array gives an empty list rather than null, so callers can pass optJSONArray
         * results straight in.
         */
        private fun stringList(array: JSONArray?): MutableList<String> {
            val list = ArrayList<String>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    list.add(array.getString(i))
                }
            }
            return list
        }

        /**
         * The "user" object and its "zuid" are required, and a missing one throws JSONException,
         * not ZCException. Every other attribute falls back: text to null or "", gender to 0 and
         * the flags to false.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseForUserDetailsV2(response: String): ZOHOUser {
            val userJSON = getSuccessJSON(response).getJSONObject("user")
            // A missing "emails" array gives an empty list, so the user always has a list.
            val emails = stringList(userJSON.optJSONArray("emails"))
            val user = ZOHOUser(
                userJSON.optString("display_name"), userJSON.optString("full_name"), emails,
                userJSON.optString("login_name"), userJSON.getString("zuid")
            )
            user.language = userJSON.optStringOrNull("language")
            user.country = userJSON.optStringOrNull("country")
            user.timeZone = userJSON.optStringOrNull("timezone")
            user.gender = userJSON.optInt("gender", 0)
            user.isC6Account = userJSON.optBoolean("is_c6_account", false)
            user.defaultWorkSpaceId = userJSON.optStringOrNull("default_workspace_id")
            user.myWorkSpaceId = userJSON.optStringOrNull("my_workspace_id")
            user.isUserHaveInstallGalleryAppPermission = userJSON.optBoolean("can_install_gallery_apps", false)
            return user
        }

        /**
         * id and name are required, since name is also read as the fallback for display_name; the
         * two flags default to false.
         */
        private fun parseWorkSpace(json: JSONObject): ZCWorkSpace {
            val workSpace = ZCWorkSpace(json.getString("id"), json.getString("name"), json.optString("display_name", json.getString("name")))
            workSpace.isSuperAdmin = json.optBoolean("is_super_admin", false)
            workSpace.isC6WorkSpace = json.optBoolean("is_c6_workspace", false)
            return workSpace
        }

        /**
         * If several items carry is_my_workspace or is_default, the last one in the array wins,
         * and if none does, that slot stays null. Every workspace, flagged or not, is also kept in
         * the full list in answer order.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseWorkSpaceListV2(response: String): WorkSpaceInfo {
            val array = getSuccessJSON(response).getJSONArray("workspaces")
            val list = ArrayList<ZCWorkSpace>()
            var myWorkSpace: ZCWorkSpace? = null
            var defaultWorkSpace: ZCWorkSpace? = null
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val workSpace = parseWorkSpace(json)
                if (json.optBoolean("is_my_workspace", false)) {
                    myWorkSpace = workSpace
                }
                if (json.optBoolean("is_default", false)) {
                    defaultWorkSpace = workSpace
                }
                list.add(workSpace)
            }
            return WorkSpaceInfo(myWorkSpace, defaultWorkSpace, list)
        }

        /**
         * Returns true or throws; a success answer has nothing else to read, so false never comes
         * back.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseSetDefaultWorkSpaceAPIResponse(response: String): Boolean {
            getSuccessJSON(response)
            return true
        }

        /**
         * workspace_name, display_name and link_name are required. An answer with is_owner true
         * and no is_admin yields isAdmin true, because the owner flag is set first and then used
         * as the admin default, so those two assignments must stay in this order.
         */
        private fun parseApplication(json: JSONObject): ZCApplication {
            val application = ZCApplication(
                json.getString("workspace_name"), json.getString("display_name"), json.getString("link_name"),
                false, parseDate(json.optStringOrNull("created_time"))
            )
            // Defaults when the keys are absent: id "-1", category 1, icon type 3 and logo
            // preference 1.
            application.applicationID = json.optString("application_id", "-1")
            application.workspaceId = json.optStringOrNull("workspace_id")
            application.appCategory = json.optInt("category", 1)
            application.isAppOwner = json.optBoolean("is_owner", false)
            application.isAdmin = json.optBoolean("is_admin", application.isAppOwner)
            application.appIconType = json.optInt("icon_type", 3)
            application.appIconText = json.optString("icon_text")
            application.appIconBgColor = json.optStringOrNull("icon_bg_color")
            application.appIconForegroundColor = json.optStringOrNull("icon_fg_color")
            application.logoPreference = json.optInt("logo_preference", 1)
            application.createdBy = json.optStringOrNull("created_by")
            application.dateFormat = json.optString("date_format")
            application.timeZone = json.optString("timezone")
            application.appSharedGroupName = json.optStringOrNull("shared_group_name")
            application.currentEnvironment = parseEnvironment(json.optStringOrNull("current_environment"))
            val environments = json.optJSONArray("environments")
            if (environments != null) {
                // Each environment name goes through the same mapping, so an unknown one becomes
                // PRODUCTION; when the array is absent, the application's existing list is left as
                // it was rather than emptied.
                application.listOfEnvironments = stringList(environments).map { parseEnvironment(it) }.toMutableList()
            }
            return application
        }

        /**
         * The workspace the list belongs to comes from the answer when it names one, otherwise it
         * is the one asked for.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseForApplicationListV2(space: ZCWorkSpace?, response: String?): AppListInfo? {
            val json = getSuccessJSON(response)
            // The answer's own workspace object wins over the one passed in. If neither is
            // present, the workspace is null and both flags below default to false unless the
            // top-level keys are sent.
            val workSpace = json.optJSONObject("workspace")?.let { parseWorkSpace(it) } ?: space
            val array = json.getJSONArray("applications")
            val appList = ArrayList<ZCApplication>()
            for (i in 0 until array.length()) {
                appList.add(parseApplication(array.getJSONObject(i)))
            }
            // Top-level is_super_admin and is_c6_workspace override the workspace's own flags;
            // when they are absent, the workspace's values are used. For example, a workspace with
            // isSuperAdmin true and no top-level key gives true.
            return AppListInfo(
                workSpace, json.optBoolean("is_super_admin", workSpace?.isSuperAdmin ?: false),
                json.optBoolean("is_c6_workspace", workSpace?.isC6WorkSpace ?: false), appList
            )
        }

        /**
         * Shared by the section list and the component detail parsers, so both fill the same
         * fields the same way.
         */
        private fun parseComponent(application: ZCApplication, json: JSONObject): ZCComponent {
            // a component without a type is an approval list, named for its kind (zc_pending, zc_completed)
            val type = if (json.isNull("type")) ZCComponentType.getComponentType(json.getString("link_name"))
                else ZCComponentType.getComponentType(json.getInt("type"), json.optInt("sub_type", 1))
            // display_name and link_name are required even for the approval lists; sequence falls
            // back to -1 and the component id to "-1".
            val component = ZCComponent(
                application, type, json.getString("display_name"), json.getString("link_name"), json.optInt("sequence", -1)
            )
            component.componentID = json.optString("component_id", "-1")
            component.isNotificationEnabled = json.optBoolean("notification", false)
            component.setStateLessForm(json.optBoolean("stateless_form", false))
            // A missing icon gives "" with icon type 1; the hidden, notification and stateless
            // flags default to false.
            component.setIconUnicodeValue(json.optString("icon"), json.optInt("icon_type", 1))
            component.iconClassName = json.optStringOrNull("icon_class")
            component.isComponentHidden = json.optBoolean("is_hidden", false)
            component.setDefaultDate(json.optStringOrNull("default_date"))
            return component
        }

        /**
         * Sections keep the order of the answer; hidden components are kept apart from the shown
         * ones, and a section whose components are all hidden is marked so.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseForSectionListV2(response: String, application: ZCApplication): List<ZCSection> {
            // The application's theme, font, layout and offline flag are set before the sections
            // are built, because the offline flag decides how each component is marked.
            val json = getSuccessJSON(response)
            // Themes outside 1 to 9, including 0 and negatives, reset to 1; for example 12 becomes
            // 1 while 9 is kept.
            var theme = json.optInt("theme", 1)
            if (theme < 1 || theme > 9) {
                theme = 1
            }
            application.themeColor = theme
            // the theme's font, whose files the fonts call names
            json.optJSONObject("font")?.let {
                // An existing theme config is kept and only its font is replaced, so its other
                // settings survive. Once "font" is present, its name and version are required, and
                // is_custom defaults to true.
                application.themeConfig = (application.themeConfig ?: ZCAppThemeConfig()).apply {
                    fontConfig = ZCFontConfig(it.getString("name"), it.getString("version"), it.optBoolean("is_custom", true))
                }
            }
            // Presence is read before the fallback below, so an answer that sends an unsupported
            // layout still counts as having one.
            val layoutAvailable = json.has("layout")
            var layout = json.optInt("layout", 1)
            // Only layouts 1, 3, 5, 6 and 100 are kept; 2 or 4, for example, fall back to 1, the
            // same as a missing layout.
            if (layout != 1 && layout != 3 && layout != 5 && layout != 6 && layout != 100) {
                layout = 1
            }
            application.sectionListLayoutType = layout
            // ZCTheme holds these values as shared static state, so the last application whose
            // sections were parsed decides them for every later reader.
            ZCTheme.sectionListingType = layout
            ZCTheme.setSectionsLayoutAvailable(layoutAvailable)
            application.isOfflineSupported = json.optBoolean("offline", false)

            val sections = ArrayList<ZCSection>()
            val array = json.getJSONArray("sections")
            for (i in 0 until array.length()) {
                val sectionJSON = array.getJSONObject(i)
                val shown = ArrayList<ZCComponent>()
                val hidden = ArrayList<ZCComponent>()
                val components = sectionJSON.getJSONArray("components")
                for (j in 0 until components.length()) {
                    val component = parseComponent(application, components.getJSONObject(j))
                    // Unsupported types are dropped before the shown/hidden split. A section
                    // holding only unsupported components therefore has no shown ones and is
                    // marked all-hidden.
                    if (!ZCComponent.isCompTypeSupported(component.type!!)) {
                        continue
                    }
                    // Forms are left out of the offline flag; every other supported component of
                    // an offline application gets it.
                    if (application.isOfflineSupported && component.type != ZCComponentType.FORM) {
                        component.shouldStoredInOffline = true
                    }
                    if (component.isComponentHidden) hidden.add(component) else shown.add(component)
                }
                // The section's own is_hidden flag is separate from the isAllComponentsHidden
                // value computed below. section_id defaults to "-1", and a missing or unreadable
                // modified_time gives null.
                val section = ZCSection(
                    application, sectionJSON.getString("display_name"), sectionJSON.getString("link_name"),
                    sectionJSON.optBoolean("is_hidden", false), sectionJSON.optString("section_id", "-1"),
                    parseDate(sectionJSON.optStringOrNull("modified_time")), false
                )
                section.setIconUnicodeValue(sectionJSON.optString("icon"), sectionJSON.optInt("icon_type", 1))
                section.iconClassName = sectionJSON.optStringOrNull("icon_class")
                section.addComponents(shown)
                section.hiddenComponents = hidden
                // Also true for an empty components array, since nothing was shown.
                section.isAllComponentsHidden = shown.isEmpty()
                sections.add(section)
            }
            return sections
        }

        /**
         * Each named component's entry carries its own properties under "properties", with the keys
         * ZCComponent.setComponentSpecificPropertiesFromJSON reads (IconClassName, Radius, ...).
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseComponentsDetailsResponse(application: ZCApplication, componentLinkNames: List<String>, response: String): List<ZCComponent> {
            // Entries whose link name is not in componentLinkNames are skipped. The result follows
            // the answer's order, not the list's, and a requested name the answer lacks simply
            // does not appear.
            val array = getSuccessJSON(response).getJSONArray("components")
            val components = ArrayList<ZCComponent>()
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                if (!componentLinkNames.contains(json.getString("link_name"))) {
                    continue
                }
                val component = parseComponent(application, json)
                // The properties object is handed over as JSON text, the form the setter takes; an
                // entry without properties keeps what parseComponent set.
                json.optJSONObject("properties")?.let { ZCComponent.setComponentSpecificPropertiesFromJSON(component, it.toString()) }
                components.add(component)
            }
            return components
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseFontDownloadUrls(response: String): HashMap<String, String>? {
            // Returns null, not an empty map, when the answer has no "fonts" object; otherwise
            // every key maps to its text exactly as sent.
            val fonts = getSuccessJSON(response).optJSONObject("fonts") ?: return null
            val map = HashMap<String, String>()
            for (name in fonts.keys()) {
                map[name] = fonts.getString(name)
            }
            return map
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseDemoUsersListResponse(response: String): List<ZCDemoUser> {
            // demo_users is required, and each user needs an id and a name; all other text
            // defaults to "" and the flags to false.
            val array = getSuccessJSON(response).getJSONArray("demo_users")
            val users = ArrayList<ZCDemoUser>()
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                // Only a user_type of exactly "portal_user" gives PORTAL_USER; any other value, or
                // none, gives USER.
                users.add(
                    ZCDemoUser(
                        json.getString("id"), json.getString("name"), json.optString("email"),
                        json.optString("role_name"), json.optString("role_id"), json.optString("profile_name"),
                        json.optString("profile_id"), json.optBoolean("is_admin", false), json.optBoolean("generate_otp", false),
                        if (json.optString("user_type") == "portal_user") ZCDemoUserType.PORTAL_USER else ZCDemoUserType.USER
                    )
                )
            }
            return users
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseEditAccessAPIResponse(response: String): Boolean {
            // The answer body is not read beyond the code check.
            getSuccessJSON(response)
            return true
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parsePortalDetailsV2(hostName: String, response: String): ZCPortal {
            // A status other than "active" (a missing status counts as active) returns a
            // status-only portal carrying the server's message and skips every other key, so an
            // inactive portal's answer needs no portal_id.
            val json = getSuccessJSON(response).getJSONObject("portal")
            val status = json.optString("status", "active")
            if (status != "active") {
                return ZCPortal(status, json.optString("message"))
            }
            // For an active portal, portal_id, shared_by and app_link_name are required; domain
            // falls back to the host name the caller asked about.
            val portal = ZCPortal(
                json.optStringOrNull("portal_url"), json.getLong("portal_id"), json.optString("domain", hostName),
                json.getString("shared_by"), json.getString("app_link_name"), json.optStringOrNull("sub_domain"),
                json.optStringOrNull("application_id"), json.optBoolean("self_signup", false), json.optStringOrNull("app_display_name")
            )
            portal.status = status
            portal.creatorServerDomain = json.optStringOrNull("creator_domain")
            return portal
        }

        /**
         * Keys as the on-premise server names them: Accounts_URL, Client_ID, Client_Secret and
         * Portal_Info. An unreadable answer gives an empty map.
         */
        @JvmStatic
        fun parseOnPremiseClientDetails(response: String?): HashMap<String, Any?> {
            // Unlike the other parsers, this one never throws and never checks the code. An
            // unreadable answer is logged and gives an empty map; a readable one yields every
            // top-level key except "code", with JSON null turned into Kotlin null and nested
            // values kept as org.json objects.
            val map = HashMap<String, Any?>()
            try {
                val json = JSONObject(response ?: "")
                for (key in json.keys()) {
                    if (key != "code") {
                        map[key] = if (json.isNull(key)) null else json.get(key)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return map
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseGetInstallIdResponseV2(response: String?): String? {
            // Returns null when ins_id is absent or JSON null, even on a success answer.
            return getSuccessJSON(response).optStringOrNull("ins_id")
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parsePushNotificationEnableResponseForReport(response: String): Boolean {
            // A success answer without "enabled" counts as enabled.
            return getSuccessJSON(response).optBoolean("enabled", true)
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parsePushNotificationDisableResponseForReport(response: String): Boolean {
            // The result is inverted, so true means disabled. A success answer without "enabled"
            // reads as false and therefore reports the disabling as done, while {"enabled": true}
            // gives false.
            return !getSuccessJSON(response).optBoolean("enabled", false)
        }

        /**
         * Matches the enum name after upper-casing in the English locale, so "record_mentions"
         * becomes RECORD_MENTIONS. Null, like any name the enum lacks, gives UNKNOWN instead of an
         * exception.
         */
        private fun parseCategory(value: String?): ZCNotificationCategory {
            return try {
                ZCNotificationCategory.valueOf((value ?: "").uppercase(Locale.ENGLISH))
            } catch (e: IllegalArgumentException) {
                ZCNotificationCategory.UNKNOWN
            }
        }

        /**
         * Only rf_id is required. time and action_type default to 0, is_read to false, and
         * notified_by is null when the key is absent.
         */
        private fun parseNotification(json: JSONObject): ZCNotification {
            return ZCNotification(
                json.optStringOrNull("title"), json.optStringOrNull("message"), json.getString("rf_id"),
                parseCategory(json.optStringOrNull("category")), json.optLong("time", 0L), json.optInt("action_type", 0),
                json.optBoolean("is_read", false), parseEnvironment(json.optStringOrNull("environment")),
                if (json.has("notified_by")) json.getLong("notified_by") else null
            )
        }

        /**
         * A push message's data carries the notification as in the list, with the notification's
         * own fields at the top level.
         */
        @JvmStatic
        fun parsePushNotificationResponse(data: Map<String, String>): ZCPushNotification {
            // The map's values are all strings, so numbers and flags such as time or is_read
            // arrive as text inside this object.
            val json = JSONObject(data)
            // A push without rf_id, or with a notified_by that is not a number, makes
            // parseNotification throw. The push is still returned, with a null notification and an
            // empty rf_id, so one bad field does not drop the message.
            val notification = try {
                parseNotification(json)
            } catch (e: JSONException) {
                null
            }
            return ZCPushNotification(
                data["title"], data["message"], data["rf_id"] ?: "", parseCategory(data["category"]), notification
            )
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseForNotificationsListV2(response: String): ZCNotificationListInfo? {
            val json = getSuccessJSON(response)
            val array = json.getJSONArray("notifications")
            val notifications = ArrayList<ZCNotification>()
            for (i in 0 until array.length()) {
                notifications.add(parseNotification(array.getJSONObject(i)))
            }
            // The second argument is the negation of has_more: it is true when the server says
            // nothing more follows or leaves the key out.
            return ZCNotificationListInfo(notifications, !json.optBoolean("has_more", false))
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseNotificationApplicationFilters(response: String): List<NotificationAppFilter>? {
            // Each filter needs both display_name and application_id; a missing one throws
            // JSONException.
            val array = getSuccessJSON(response).getJSONArray("filters")
            val filters = ArrayList<NotificationAppFilter>()
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                filters.add(NotificationAppFilter(json.getString("display_name"), json.getString("application_id")))
            }
            return filters
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseNotificationCountResponse(response: String): Int {
            // count is required; a missing one throws JSONException rather than defaulting to 0.
            return getSuccessJSON(response).getInt("count")
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseUpdateNotificationCountResponse(response: String): Boolean {
            // Returns true or throws; only the code matters.
            getSuccessJSON(response)
            return true
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseMarkReadOrUnReadResponse(response: String): Boolean {
            // As with the other acknowledgements, only the code check decides the outcome.
            getSuccessJSON(response)
            return true
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseAllNotificationAsReadResponse(response: String): Boolean {
            // No field of the success answer is used.
            getSuccessJSON(response)
            return true
        }

        /**
         * The details name the application and component the notification leads to.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseNotificationDetailsNew(response: String, category: ZCNotificationCategory?): ZCAbstractNotificationDetail {
            // details, workspace_name and app_link_name are required whatever the category;
            // component_link_name may be null and record_id defaults to "".
            val json = getSuccessJSON(response).getJSONObject("details")
            val scopeName = json.getString("workspace_name")
            val appLinkName = json.getString("app_link_name")
            val environment = parseEnvironment(json.optStringOrNull("environment"))
            val componentLinkName = json.optStringOrNull("component_link_name")
            val recordId = json.optString("record_id")
            // RECORD and RECORD_MOBILE_ONLY share one detail type, and mentions and blueprint
            // transitions are fixed to REPORT components. A null category, or any other value
            // including UNKNOWN, throws ZCException, so callers must pass the category the
            // notification carried.
            return when (category) {
                ZCNotificationCategory.RECORD, ZCNotificationCategory.RECORD_MOBILE_ONLY ->
                    RecordNotification(scopeName, appLinkName, environment, componentLinkName, null, recordId)
                // Approval details read form_link_name instead of component_link_name, and it is
                // required here.
                ZCNotificationCategory.APPROVAL ->
                    ApprovalNotification(scopeName, appLinkName, environment, json.getString("form_link_name"), recordId, json.optString("approval_id"))
                ZCNotificationCategory.RECORD_MENTIONS ->
                    RecordMentionNotification(scopeName, appLinkName, environment, componentLinkName, ZCComponentType.REPORT, null, recordId, json.optString("comment_id"))
                ZCNotificationCategory.BLUE_PRINT_TRANSITION ->
                    BluePrintTransitionNotification(scopeName, appLinkName, environment, componentLinkName, ZCComponentType.REPORT, null, recordId)
                else -> throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "No details for a $category notification")
            }
        }

        /**
         * The window names used by open-url tasks and page links.
         */
        @JvmStatic
        fun parseOpenUrlWindowType(value: String?): ZCOpenUrl.WindowType {
            // Case is ignored and three spellings are accepted for each kind; for example
            // "New_Window" lowercases to "new_window" and gives NEW_WINDOW. Null, an unknown name
            // or none at all opens in the same window.
            return when (value?.lowercase(Locale.ENGLISH)) {
                "new window", "new_window", "newwindow" -> ZCOpenUrl.WindowType.NEW_WINDOW
                "popup window", "popup_window", "popupwindow" -> ZCOpenUrl.WindowType.POPUP_WINDOW
                "parent window", "parent_window", "parentwindow" -> ZCOpenUrl.WindowType.PARENT_WINDOW
                "iframe" -> ZCOpenUrl.WindowType.IFRAME
                else -> ZCOpenUrl.WindowType.SAME_WINDOW
            }
        }
    

        /**
         * The form answer's "response" may be an object or its JSON text; a cached meta without
         * the answer envelope is the form object itself.
         */
        private fun getFormJSON(response: String?): JSONObject {
            // The envelope is still checked, so an error code throws first; an object without
            // "response" is returned as it is.
            val json = getSuccessJSON(response)
            if (!json.has("response")) {
                return json
            }
            // When "response" holds text, that text is parsed as a second JSON layer; text that is
            // not JSON throws JSONException.
            val formResponse = json.get("response")
            return if (formResponse is JSONObject) formResponse else JSONObject(formResponse.toString())
        }

        /**
         * Builds the form with its fields, the subforms' fields and the buttons. Each field's
         * "value" is its current value: the record's value when the form is opened for editing,
         * else the initial value.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseForFormV2(
            application: ZCApplication, response: String?, appLinkName: String, appOwner: String, queryString: String?,
            isEditForm: Boolean, isReForm: Boolean
        ): ZCForm? {
            // display_name and link_name are required. The fields are parsed and added before the
            // buttons, and both hang on the form object built here.
            val json = getFormJSON(response)
            val form = ZCForm(
                application, json.getString("display_name"), json.getString("link_name"),
                json.optBoolean("hasonload", false), json.optBoolean("haseditonload", false)
            )
            form.queryString = queryString
            form.componentID = json.optString("component_id", "-1")
            form.successMessage = json.optString("success_message")
            form.isStateLess = json.optBoolean("is_stateless", false)
            // The form's own date_format and time_zone win; otherwise the application's values are
            // used, and failing those, empty text.
            form.dateFormat = json.optString("date_format", application.dateFormat ?: "")
            form.timeZone = json.optString("time_zone", application.timeZone ?: "")
            form.isFeedbackForm = json.optBoolean("is_feedback_form", false)
            form.formLayoutType = json.optInt("layout_type", 1)
            form.isAllowBulkSubmit = json.optBoolean("allow_bulk_submit", false)
            form.isGeoLocationEnabled = json.optBoolean("geo_location", false)
            form.addFields(parseFields(json.getJSONArray("fields"), form))
            val buttons = json.optJSONArray("buttons")
            // A missing buttons array gives zero passes, so the non-null assertion inside is only
            // reached when the array exists.
            for (i in 0 until (buttons?.length() ?: 0)) {
                val buttonJSON = buttons!!.getJSONObject(i)
                // Button types match case-insensitively, so "submit" and "Reset" both work; any
                // other value, or a missing one, gives a plain BUTTON.
                val type = when (buttonJSON.optString("type").uppercase(Locale.ENGLISH)) {
                    "SUBMIT" -> ZCButtonType.SUBMIT
                    "RESET" -> ZCButtonType.RESET
                    else -> ZCButtonType.BUTTON
                }
                val button = ZCButton(buttonJSON.getString("display_name"), buttonJSON.getString("link_name"), type)
                button.form = form
                form.buttons.add(button)
            }
            return form
        }

        /**
         * Fields keep the answer's order. The form's onLoadInputScanningList is replaced, not
         * appended to, with the fields whose user input asks to show on load, so each form or
         * subform gets its own list.
         */
        private fun parseFields(array: JSONArray, form: ZCForm): List<ZCField> {
            val fields = ArrayList<ZCField>()
            for (i in 0 until array.length()) {
                fields.add(parseField(array.getJSONObject(i), form))
            }
            form.onLoadInputScanningList = fields.filter { it.zcUserInput?.isShowOnLoad == true }
            return fields
        }

        private fun parseField(json: JSONObject, form: ZCForm): ZCField {
            // link_name is required and display_name falls back to it; type goes through
            // ZCFieldType using "" when absent.
            val type = ZCFieldType.getFieldType(json.optString("type"))
            val field = ZCField(json.getString("link_name"), type, json.optString("display_name", json.getString("link_name")))
            field.baseForm = form
            field.isRequired = json.optBoolean("required", false)
            field.isHidden = json.optBoolean("hidden", false)
            field.isDisabled = json.optBoolean("disabled", false)
            field.isUnique = json.optBoolean("unique", false)
            // max_char and decimal_length are 0 when absent; the flags around them default to
            // false.
            field.maxChar = json.optInt("max_char", 0)
            field.maxDecimalCharLength = json.optInt("decimal_length", 0)
            field.descriptionMessage = json.optString("description")
            field.isHasOnUserInput = json.optBoolean("has_onuserinput", false)
            field.isHasOnUserInputForFormula = json.optBoolean("has_formula_onuserinput", false)
            field.isLookup = json.optBoolean("is_lookup", false)
            field.isNewEntriesAllowed = json.optBoolean("allow_new_entries", false)
            // The lookup's target form is only named here: a bare FORM component using the link
            // name as both of its names, with sequence -1 and nothing else filled in.
            json.optStringOrNull("lookup_form")?.let { field.refFormComponent = ZCComponent(form.getZCApp(), ZCComponentType.FORM, it, it, -1) }
            // This depends on the caller having set baseSubFormField before parsing a subform's
            // fields, which the SUB_FORM branch below does.
            field.isSubformField = form.baseSubFormField != null
            field.isAnnotate = json.optBoolean("annotate", false)
            field.duration = json.optInt("duration", 0)
            // Ids are read as longs; a non-numeric entry throws JSONException.
            json.optJSONArray("ar_set_ids")?.let { ids -> field.arSetIDs = ArrayList((0 until ids.length()).map { ids.getLong(it) }) }
            // The three constructor flags and the two set after them default to false when their
            // keys are absent.
            json.optJSONObject("user_input")?.let {
                field.zcUserInput = ZCUserInput(it.optBoolean("manual_entry_disabled"), it.optBoolean("bar_code"), it.optBoolean("qr_code")).apply {
                    isShowOnLoad = it.optBoolean("show_on_load")
                    isNfcEnabled = it.optBoolean("nfc")
                }
            }
            field.isCaptureGeoCoordinates = json.optBoolean("capture_coordinates", false)
            if (type == ZCFieldType.ADDRESS) {
                // the address as typed, whose change the coordinates are looked up for
                field.previousRecordValue = ZCRecordValue(field, "")
            }
            field.isAutoSaveEnabled = json.optBoolean("auto_save", false)
            // Gallery use reuses the user input built above when there is one, else creates one
            // with every scan option off, so allow_gallery never clears the bar code or QR code
            // settings.
            if (json.optBoolean("allow_gallery", false)) {
                field.zcUserInput = (field.zcUserInput ?: ZCUserInput(false, false, false)).also { it.isImageFromGalleryAllowed = true }
                // a video field then offers a video from the gallery beside recording one
                field.isAllowFromGallery = true
            }
            // an integration field's service and module, and its id that its records are asked for by
            field.externalFieldType = json.optString("external_field_type")
            field.moduleType = json.optString("module_type")
            // -1 when field_id is absent.
            field.formComponentId = json.optLong("field_id", -1L)
            // Every field gets a record value starting from "", which setFieldValue fills from the
            // answer's value further down.
            val recordValue = ZCRecordValue(field, "")
            recordValue.isAllowotherchoice = json.optBoolean("allow_other_choice", false)
            val choices = json.optJSONArray("choices")
            if (choices != null) {
                // The same parsed list is kept both as the current choices and as
                // choiceObtainedInMeta.
                val choiceList = JSONParserKt.parseChoices(json)
                recordValue.addChoices(choiceList)
                recordValue.choiceObtainedInMeta = choiceList
                // A lookup field's choice list is left marked incomplete, while a plain choice
                // field's list is marked complete.
                recordValue.isLastReachedForChoices = !field.isLookup
            }
            field.recordValue = recordValue
            // The subform takes its parent's application, and its display name falls back to the
            // field's; link_name and fields are required. baseSubFormField is set before the
            // subform's fields are parsed, so those fields are flagged as subform fields.
            if (type == ZCFieldType.SUB_FORM) {
                val subFormJSON = json.getJSONObject("subform")
                val subForm = ZCForm(form.getZCApp(), subFormJSON.optString("display_name", field.displayName), subFormJSON.getString("link_name"), false, false)
                subForm.baseSubFormField = field
                field.subForm = subForm
                subForm.addFields(parseFields(subFormJSON.getJSONArray("fields"), subForm))
            }
            // after the subform's fields, which a subform's rows are made of
            setFieldValue(field, json.opt("value"))
            // A field counts as having an initial value when its value text is non-empty or a
            // choice was picked; a JSON null leaves all three empty, so such a field is not
            // listed.
            if (recordValue.value.isNotEmpty() || recordValue.choiceValue != null || recordValue.choiceValues.isNotEmpty()) {
                form.fieldsWithInitialValue.add(field)
            }
            return field
        }

        /**
         * Sets the field's value from an answer: the choice key (or an array of keys) for choice
         * fields, where a report's record gives a lookup as {"ID", "display_value"}; the parts of
         * a NAME or ADDRESS object, the rows (objects with "ID") for a subform, the text for any
         * other field.
         */
        internal fun setFieldValue(field: ZCField, value: Any?) {
            // A field built outside parseField may lack a record value, so one is created and
            // attached first to give the value somewhere to go.
            setValue(field.recordValue ?: ZCRecordValue(field, "").also { field.recordValue = it }, value)
        }

        /**
         * A JSON null or a missing value leaves the current value untouched, so a set_value task
         * without a value changes nothing.
         */
        private fun setValue(recordValue: ZCRecordValue, value: Any?) {
            val field = recordValue.field
            if (value == null || value == JSONObject.NULL) {
                return
            }
            when {
                // Subform rows need an array; a subform given anything else falls through to the
                // plain-text branch.
                field.type == ZCFieldType.SUB_FORM && value is JSONArray -> return setSubFormRows(field, recordValue, value)
                ZCFieldType.isMultiChoiceField(field.type) -> {
                    // Accepts an array of keys or objects, or one comma-separated string with
                    // empty pieces dropped. For example "a,,b" gives two choices, value "a,b" and
                    // a display joined from their labels; the early return keeps the common last
                    // step from overwriting that display.
                    val items = if (value is JSONArray) (0 until value.length()).map { value.get(it) } else value.toString().split(",").filter { it.isNotEmpty() }
                    recordValue.choiceValues = items.map { findChoice(recordValue, it) }
                    recordValue.value = recordValue.choiceValues.joinToString(",") { it.key }
                    recordValue.displayValue = recordValue.choiceValues.joinToString(",") { it.value }
                    return
                }
                ZCFieldType.isSingleChoiceField(field.type) -> {
                    val choice = findChoice(recordValue, value)
                    // For example, value "2" with a choice keyed "2" and labelled "Two" sets
                    // choiceValue to that choice and value to "2", and the common last step then
                    // shows "Two". An empty key leaves choiceValue null.
                    recordValue.choiceValue = if (choice.key.isEmpty()) null else choice
                    recordValue.value = choice.key
                }
                // Empty parts are skipped when joining, so prefix "Dr", first name "Ann", last
                // name "Lee" and no suffix give "Dr Ann Lee"; the display then falls back to that
                // text in the common last step.
                field.type == ZCFieldType.NAME && value is JSONObject -> {
                    recordValue.prefixValue = value.optString("prefix")
                    recordValue.firstNameValue = value.optString("first_name")
                    recordValue.lastNameValue = value.optString("last_name")
                    recordValue.suffixValue = value.optString("suffix")
                    recordValue.value = listOf(recordValue.prefixValue, recordValue.firstNameValue, recordValue.lastNameValue, recordValue.suffixValue)
                        .filter { it.isNotEmpty() }.joinToString(" ")
                }
                field.type == ZCFieldType.ADDRESS && value is JSONObject -> {
                    // the parts as a submit sends them, with the coordinates that place it on a map
                    recordValue.addressLine1Value = value.optString("address_line_1")
                    recordValue.addressLine2Value = value.optString("address_line_2")
                    recordValue.districtCityValue = value.optString("district_city")
                    recordValue.stateProvinceValue = value.optString("state_province")
                    recordValue.postalCodeValue = value.optString("postal_Code")
                    recordValue.countryValue = value.optString("country")
                    recordValue.latitude = value.optString("latitude")
                    recordValue.longitude = value.optString("longitude")
                    // For example, first line "1 Main St", no second line, city "Springfield",
                    // state "IL", postal code "62701" and country "USA" give the value "1 Main St,
                    // Springfield, IL, 62701, USA".
                    recordValue.value = listOf(recordValue.addressLine1Value, recordValue.addressLine2Value, recordValue.districtCityValue,
                        recordValue.stateProvinceValue, recordValue.postalCodeValue, recordValue.countryValue).filter { it.isNotEmpty() }.joinToString(", ")
                    // shown a line each: the street lines, the city with its state and postal code, the country
                    val city = listOf(recordValue.districtCityValue, recordValue.stateProvinceValue, recordValue.postalCodeValue).filter { it.isNotEmpty() }
                    // The same parts display as "1 Main St", "Springfield IL 62701" and "USA" on
                    // three lines; the early return keeps this display from being replaced by the
                    // one-line value.
                    recordValue.displayValue = listOf(recordValue.addressLine1Value, recordValue.addressLine2Value, city.joinToString(" "), recordValue.countryValue)
                        .filter { it.isNotEmpty() }.joinToString("\n")
                    return
                }
                field.type == ZCFieldType.AR_FIELD && value is JSONObject -> {
                    // The whole object is kept as JSON text in the value, and the parsed model
                    // becomes both the only model offered and the selected one.
                    val model = parseARModelValue(value)
                    recordValue.arModels = listOf(model)
                    recordValue.selectedARModel = model
                    recordValue.value = value.toString()
                }
                else -> recordValue.value = value.toString()
            }
            // Common last step for single-choice, NAME, AR and plain values: the display is the
            // chosen choice's label if there is one, else the value text.
            recordValue.displayValue = recordValue.choiceValue?.value ?: recordValue.value
        }

        /**
         * An AR field's value, the model picked and the tags added to it: {"model_id", "model_name",
         * "model_file_key", "thumbnail_file_key", "annotations": [{"title", "description",
         * "geometry_position": {"x", "y", "z"}, "camera_position": {"x", "y", "z"}}]}.
         */
        private fun parseARModelValue(json: JSONObject): ARModel {
            // Missing text keys give "" and the file URL may be null; without an annotations array
            // the model is returned with no annotations set.
            val model = ARModel(json.optString("model_name"), json.optString("model_id"), json.optString("model_file_key"),
                json.optStringOrNull("model_file_url"), json.optString("thumbnail_file_key"), false)
            val annotations = json.optJSONArray("annotations") ?: return model
            // Each tag's title and description default to "", and a missing position becomes the
            // origin.
            model.annotations = (0 until annotations.length()).map { annotations.getJSONObject(it) }.map { tag ->
                ARModelAnnotation().apply {
                    title = tag.optString("title")
                    description = tag.optString("description")
                    geometryPosition = parseVector(tag.optJSONObject("geometry_position"))
                    cameraPosition = parseVector(tag.optJSONObject("camera_position"))
                }
            }.toMutableList()
            return model
        }

        /**
         * A missing object or missing axis gives 0, and the doubles are narrowed to floats.
         */
        private fun parseVector(json: JSONObject?): Vector3D =
            Vector3D(json?.optDouble("x", 0.0)?.toFloat() ?: 0f, json?.optDouble("y", 0.0)?.toFloat() ?: 0f, json?.optDouble("z", 0.0)?.toFloat() ?: 0f)

        /** The value an AR field sends: the picked model and its tags, as parseARModelValue reads it. */
        @JvmStatic
        fun getARModelValueJSON(model: ARModel): JSONObject {
            // Floats are widened to doubles, so a coordinate of 0.1f is written as
            // 0.10000000149011612. The file URL is not written, and a model without annotations
            // gets an empty array.
            val vector = { v: Vector3D -> JSONObject().put("x", v.x.toDouble()).put("y", v.y.toDouble()).put("z", v.z.toDouble()) }
            val annotations = JSONArray()
            model.annotations?.forEach {
                annotations.put(JSONObject().put("title", it.title).put("description", it.description)
                    .put("geometry_position", vector(it.geometryPosition)).put("camera_position", vector(it.cameraPosition)))
            }
            return JSONObject().put("model_id", model.id).put("model_name", model.name).put("model_file_key", model.modelFileKey)
                .put("thumbnail_file_key", model.thumbnailFileKey).put("annotations", annotations)
        }

        /**
         * A subform's rows: the value holds their ids and each row's values as text by row id, as
         * a report shows them; a form's subform field gets the rows themselves, with values of
         * the subform's fields.
         */
        private fun setSubFormRows(field: ZCField, recordValue: ZCRecordValue, rows: JSONArray) {
            // LinkedHashMap keeps the rows in answer order for the joined ids and texts below.
            val entries = LinkedHashMap<String, String>()
            // Both row lists are cleared first, so each call replaces the rows from any earlier
            // value instead of adding to them.
            field.updatedSubFormEntries.clear()
            field.addedSubFormEntries.clear()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // A row without an ID gets an empty key. Two rows with the same ID share one text
                // entry, with the later one winning, but still produce two records.
                val id = row.optString("ID")
                // A row's text is its non-empty values other than ID, joined by ", " in the order
                // row.keys() yields them; for example {"ID":"7","Item":"Pen","Qty":"2"} can give
                // "Pen, 2".
                entries[id] = row.keys().asSequence().filter { it != "ID" }.map { row.optString(it) }.filter { it.isNotEmpty() }.joinToString(", ")
                // Without a parsed subform, only the text summary is kept.
                val subForm = field.subForm ?: continue
                field.updatedSubFormEntries.add(ZCRecord(id, subForm.fields.map { subField ->
                    ZCRecordValue(subField, "").also {
                        // Each row value copies the subform field's choices before its value is
                        // set, so findChoice can match the row's keys to labels.
                        it.addChoices(subField.recordValue?.choices ?: emptyList())
                        setValue(it, row.opt(subField.fieldName))
                    }
                }))
            }
            recordValue.subformEntriesKeyValueList = entries
            // For example, rows 7 and 9 give the value "7,9", and the display joins the row texts
            // with the field's choice delimiter.
            recordValue.value = entries.keys.joinToString(",")
            recordValue.displayValue = entries.values.joinToString(field.choiceDelimiter)
        }

        /** The field's choice of the key, or a lookup's {"ID", "display_value"} as a choice. */
        private fun findChoice(recordValue: ZCRecordValue, value: Any): ZCChoice {
            // For example, {"ID": "15", "display_value": "North"} with no choice keyed "15" yields
            // a new choice with key 15 and label North, while a plain "15" with no match gets 15
            // as its label too. The new choice is not added to the field's list.
            val key = if (value is JSONObject) value.optString("ID") else value.toString()
            return recordValue.choices.firstOrNull { it.key == key } ?: ZCChoice(key, (value as? JSONObject)?.optStringOrNull("display_value") ?: key)
        }

        /**
         * The answer of a submit or update: {"code": 3000, "data": {"ID": ..}, "message": .., "payment": {"url": ..}}.
         * A failure carries the message, and per-field errors under "error" as
         * {"field link name": "message"}.
         */
        @JvmStatic
        fun parseForZCActionResultV2(response: String?): ZCActionResult {
            // Never throws: unreadable text becomes a failure result carrying the generic message,
            // so callers always get a result.
            val result = ZCActionResult()
            val json = try {
                JSONObject(response ?: "")
            } catch (e: JSONException) {
                result.status = "Failure"
                result.isError = true
                result.mainErrorMessage = ZOHOCreator.resourceString.getString("an_error_has_occured")
                return result
            }
            // As in getSuccessJSON, a missing code means success.
            if (json.optInt("code", SUCCESS_CODE) == SUCCESS_CODE) {
                result.status = "Success"
                result.actionsSuccessMessage = json.optString("message")
                // A non-numeric or absent ID leaves successRecordID unset.
                json.optJSONObject("data")?.optStringOrNull("ID")?.toLongOrNull()?.let { result.successRecordID = it }
                // a record that is to be paid for: the page that takes the payment
                json.optJSONObject("payment")?.let {
                    result.paymentURL = it.optStringOrNull("url")
                    result.paymentErrorMessage = it.optStringOrNull("error")
                }
                // Success tasks are applied with no form, so field tasks find no field and alerts
                // or infos land in infoValues.
                parseTasks(json, null, result)
            } else {
                result.status = "Failure"
                result.isError = true
                val fieldErrors = json.optJSONObject("error")
                // The message comes from the answer's message, else the first per-field error in
                // key order, else the generic text. For example {"error": {"email": "Enter a valid
                // email"}} with no message gives "Enter a valid email". A failure's tasks are not
                // read.
                val message = json.optString("message").ifEmpty {
                    fieldErrors?.let { errors -> errors.keys().asSequence().map { errors.optString(it) }.firstOrNull() } ?: ""
                }
                result.mainErrorMessage = message.ifEmpty { ZOHOCreator.resourceString.getString("an_error_has_occured") }
            }
            return result
        }

        /**
         * Applies the tasks of a form event answer to the form and gives back what is left for
         * the screen (messages, a URL to open). Fields whose value a task sets then work out the
         * formulas that depend on them; the answers of those do not start further ones.
         */
        @JvmStatic
        @JvmOverloads
        @Throws(ZCException::class)
        fun parseAndCallFormEventsV2(
            response: String?, form: ZCForm?, recordDataChanged: Boolean, showErrorAlert: Boolean,
            showMessageAlert: Boolean, isOnLoad: Boolean = false, refreshReport: Boolean = false
        ): ZCActionResult {
            // Unlike parseForZCActionResultV2, an error code throws here, and the status is
            // Success whenever the method returns, even when a cancel task set isError.
            val json = getSuccessJSON(response)
            val result = ZCActionResult()
            result.status = "Success"
            val changedFields = parseTasks(json, form, result)
            // Formula re-runs start only after a non-load event and never from an
            // OnUserInputThread, which keeps their own answers from starting more; only changed
            // fields with formula handlers are passed on.
            if (form != null && !isOnLoad && Thread.currentThread() !is OnUserInputThread) {
                JSONParserKt.runOnUserInputThreads(changedFields.filter { it.isHasOnUserInputForFormula }, form)
            }
            return result
        }

        /**
         * Task types: set_value (field, value), set_choices (field, choices), hide, show, enable,
         * disable (field), alert, info, success_message, cancel (message) and open_url (url,
         * window). A field is named by its link name, "subform.field" for a subform's field. The
         * answer of a subform row's script is applied to the subform, whose parent form's fields
         * (and "subform.field" names) it may set too.
         */
        private fun parseTasks(json: JSONObject, form: ZCForm?, result: ZCActionResult): List<ZCField> {
            // Returns the fields a set_value task changed, in task order, with a repeat if a field
            // is set twice.
            val changedFields = ArrayList<ZCField>()
            val tasks = json.optJSONArray("tasks") ?: return changedFields
            val openUrls = ArrayList<ZCOpenUrl>()
            for (i in 0 until tasks.length()) {
                val task = tasks.getJSONObject(i)
                // The field is looked up in the form first, then in the parent form when the form
                // is a subform. No form, no field name or an unknown name gives null, and the
                // field tasks then skip it.
                val field = task.optStringOrNull("field")?.let { form?.getField(it) ?: form?.baseSubFormField?.baseForm?.getField(it) }
                // Task names not listed here are ignored.
                when (task.optString("task")) {
                    "set_value" -> if (field != null) {
                        setFieldValue(field, task.opt("value"))
                        field.isRebuildRequired = true
                        changedFields.add(field)
                    }
                    "set_choices" -> if (field != null) {
                        // Every field from parseField has a record value, which this non-null
                        // assertion relies on; the choices are replaced rather than merged, then
                        // marked complete.
                        val recordValue = field.recordValue!!
                        recordValue.clearChoices()
                        recordValue.addChoices(JSONParserKt.parseChoices(task))
                        recordValue.isLastReachedForChoices = true
                        field.isRebuildRequired = true
                    }
                    "hide" -> field?.let { it.isHidden = true; it.isRebuildRequired = true }
                    "show" -> field?.let { it.isHidden = false; it.isRebuildRequired = true }
                    "enable" -> field?.let { it.isDisabled = false; it.isRebuildRequired = true }
                    "disable" -> field?.let { it.isDisabled = true; it.isRebuildRequired = true }
                    // an answer about no form (a payment's, for one) keeps its messages for the screen to show
                    "alert", "info" -> form?.alertMessages?.add(task.optString("message")) ?: run { result.infoValues += task.optString("message") }
                    "success_message" -> result.actionsSuccessMessage = task.optString("message")
                    "cancel" -> {
                        // A cancel marks the result as failed, but later tasks in the same answer
                        // are still applied.
                        result.isError = true
                        result.mainErrorMessage = task.optString("message")
                    }
                    "open_url" -> openUrls.add(ZCOpenUrl(task.getString("url"), parseOpenUrlWindowType(task.optString("window"))))
                }
            }
            // All URLs are kept in order, and the first also fills the single-URL fields: two
            // open_url tasks give a list of two, with the first one's URL and window as
            // openUrlValue and openUrlWindowType.
            if (openUrls.isNotEmpty()) {
                result.addOpenUrlList(openUrls)
                result.openUrlValue = openUrls[0].openUrlValue
                result.openUrlWindowType = openUrls[0].openUrlWindowType
            }
            return changedFields
        }

        @JvmStatic
        fun parseDeleteRecordsResponseForSingleRecord(response: String?): ZCActionResult? {
            // Read the same way as a submit answer; the result is never null even though the type
            // allows it.
            return parseForZCActionResultV2(response)
        }

        @JvmStatic
        fun parseDeleteRecordsResponseForMultipleRecords(response: String?): ZCActionResult? {
            // Shares the submit reading, so a failure comes back inside the result rather than as
            // an exception.
            return parseForZCActionResultV2(response)
        }

        @JvmStatic
        fun parseDuplicateRecordsResponse(response: String?): ZCActionResult? {
            // The duplicated record's ID, when numeric, lands in successRecordID through the
            // shared reading.
            return parseForZCActionResultV2(response)
        }

        @JvmStatic
        fun parseCustomActionResponse(response: String?): ZCActionResult? {
            // the report shows the message of the action's record results, then the alerts (one a
            // task) and the infos (one task) of its workflow
            val tasks = (try { JSONObject(response ?: "") } catch (e: JSONException) { JSONObject() }).optJSONArray("tasks") ?: JSONArray()
            // Tasks are read from the raw answer whatever its code; unreadable text or a missing
            // tasks array gives empty lists.
            val alerts = (0 until tasks.length()).map { tasks.getJSONObject(it) }.filter { it.optString("task") == "alert" }
            val infos = (0 until tasks.length()).map { tasks.getJSONObject(it) }.filter { it.optString("task") == "info" }.map { it.optString("message") }
            // Each alert becomes its own alert task, and all infos share one info task placed
            // after them. Alert A, info B, alert C and info D give alert A, alert C, then one info
            // holding B and D; null results from TaskFactory are dropped.
            val taskActions = alerts.mapNotNull { TaskFactory.createAlertTask(mutableListOf(it.optString("message"))) } +
                listOfNotNull(TaskFactory.createInfoTask(infos.toMutableList(), null))
            return parseForZCActionResultV2(response).apply {
                // The single record result carries actionsSuccessMessage, which only a success
                // answer sets here, together with these task actions.
                recordActionResults = listOf(RecordActionResult().also { it.message = actionsSuccessMessage; it.taskActions = taskActions })
            }
        }

        /**
         * {"code": 3000, "blueprint": {"id", "display_name", "current_stage", "transitions": [..]}};
         * null when the record is in no blueprint.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseBlueprintInfoResponse(response: String?): ZCBlueprintInfo? {
            // A success answer without "blueprint" gives null.
            val json = getSuccessJSON(response).optJSONObject("blueprint") ?: return null
            val transitions = ArrayList<ZCBlueprintTransition>()
            val array = json.optJSONArray("transitions")
            // A missing transitions array gives an empty list; each transition needs an id, with
            // its text defaulting to "" and its flags to false.
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(i)
                transitions.add(
                    ZCBlueprintTransition(
                        item.getString("id"), item.optString("display_name"), item.optBoolean("is_complete", false),
                        item.optString("description"), item.optBoolean("is_confirm", false), item.optString("confirm_message"),
                        item.optString("positive_button"), item.optString("negative_button")
                    )
                )
            }
            // The blueprint's id is required, while its name and current stage default to "".
            return ZCBlueprintInfo(json.getString("id"), json.optString("display_name"), json.optString("current_stage"), transitions)
        }

        /**
         * {"code": 3000, "ar_sets": [{"id", "name", "type": "model|marker", "models": [{"id", "name",
         * "file_key", "file_url", "thumbnail_key", "is_default", "markers": ["key"]}]}]}.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseARSets(response: String?): ArrayList<ARSet> {
            val array = getSuccessJSON(response).getJSONArray("ar_sets")
            val sets = ArrayList<ARSet>()
            for (i in 0 until array.length()) {
                val setJSON = array.getJSONObject(i)
                // Only "marker" gives a marker set; any other type, or none, gives a model set.
                val type = if (setJSON.optString("type") == "marker") ARSet.Type.MARKER_SET else ARSet.Type.MODEL_SET
                val arSet = ARSet(setJSON.optString("name"), type, setJSON.getString("id"))
                val models = ArrayList<ARModel>()
                val modelArray = setJSON.optJSONArray("models")
                for (j in 0 until (modelArray?.length() ?: 0)) {
                    val modelJSON = modelArray!!.getJSONObject(j)
                    // id and file_key are required for each model; the file URL may be null and
                    // is_default defaults to false.
                    val model = ARModel(
                        modelJSON.optString("name"), modelJSON.getString("id"), modelJSON.getString("file_key"),
                        modelJSON.optStringOrNull("file_url"), modelJSON.optString("thumbnail_key"), modelJSON.optBoolean("is_default", false)
                    )
                    val markers = modelJSON.optJSONArray("markers")
                    // Markers are set only when the array exists, each key wrapped in a Marker.
                    if (markers != null) {
                        model.markers = (0 until markers.length()).map { ARModel.Marker(markers.getString(it)) }
                    }
                    models.add(model)
                }
                arSet.models = models
                sets.add(arSet)
            }
            return sets
        }

        /**
         * {"code": 3000, "connections": [{"link_name", "type", "has_environment", "is_connected",
         * "service_link_name", "service_display_name", "service_logo", "authorization_allowed",
         * "reason", "environment_based"}]}; type 1 and 2 are OAuth 1 and 2, 3 no OAuth.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseConnectionReferencesResponse(response: String?): ArrayList<ZCConnection> {
            val array = getSuccessJSON(response).getJSONArray("connections")
            val connections = ArrayList<ZCConnection>()
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                // link_name is required, and a missing type defaults to the OAuth 2 pseudo-type
                // constant.
                val connection = ZCConnection(json.getString("link_name"), json.optInt("type", ZCConnection.CONNECTION_PSEUDO_TYPE_OAUTH_2), json.optBoolean("has_environment", false))
                connection.isConnected = json.optBoolean("is_connected", false)
                connection.serviceLinkName = json.optString("service_link_name")
                connection.serviceDisplayName = json.optString("service_display_name")
                connection.serviceLogoUrl = json.optString("service_logo")
                // Authorization counts as allowed unless the answer says otherwise; the reason is
                // null when absent.
                connection.isAuthorizationAllowed = json.optBoolean("authorization_allowed", true)
                connection.authorizationNotAllowedReason = json.optStringOrNull("reason")
                connection.isEnvironmentBased = json.optBoolean("environment_based", false)
                connections.add(connection)
            }
            return connections
        }

        /**
         * The fields to fill in to authorize a connection: {"fields": [FIELD as in a form],
         * "modulus", "exponent"} (the key that encrypts the secret values).
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseServiceAuthParamsResponseForConnection(response: String?, application: ZCApplication?): ZCConnectionForm {
            val json = getSuccessJSON(response)
            // Fields need a form to hang on, so a holder form named "Connection" is made, with a
            // blank application when none is given; parseFields also sets that holder's on-load
            // scanning list.
            val holder = ZCForm(application ?: ZCApplication("", "", "", false, null), "Connection", "Connection", false, false)
            val fields = ArrayList(parseFields(json.getJSONArray("fields"), holder))
            val connectionForm = ZCConnectionForm(fields)
            // Fields are also indexed by field name; if two share a name, the later one is in the
            // map while both stay in the list.
            fields.forEach { connectionForm.fieldHashMap[it.fieldName] = it }
            // Empty text when modulus or exponent is absent.
            connectionForm.modulus = json.optString("modulus")
            connectionForm.exponent = json.optString("exponent")
            return connectionForm
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseComponentsResponseForConnection(response: String?): ArrayList<String> {
            val array = getSuccessJSON(response).getJSONArray("components")
            // components must be an array of strings, copied in answer order.
            return ArrayList((0 until array.length()).map { array.getString(it) })
        }

        /**
         * {"authorizations": [{"name", "id"}], "connections": [{"name", "id"}]}.
         */
        @JvmStatic
        @Throws(ZCException::class)
        fun parseExistingAuthorizationsResponseForConnection(response: String?): ZCConnectionAuthorizations {
            val json = getSuccessJSON(response)
            val result = ZCConnectionAuthorizations()
            // Either array may be missing and then gives an empty list; entries are tagged ACCOUNT
            // or CONNECTION according to the array they came from.
            result.authorizations = parseAuthorizationData(json.optJSONArray("authorizations"), ZCConnectionAuthorizationData.Type.ACCOUNT)
            result.connections = parseAuthorizationData(json.optJSONArray("connections"), ZCConnectionAuthorizationData.Type.CONNECTION)
            return result
        }

        private fun parseAuthorizationData(array: JSONArray?, type: ZCConnectionAuthorizationData.Type): ArrayList<ZCConnectionAuthorizationData> {
            val list = ArrayList<ZCConnectionAuthorizationData>()
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(i)
                // name and id are required for each entry.
                list.add(ZCConnectionAuthorizationData(item.getString("name"), item.getString("id"), type))
            }
            return list
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseReuseAuthorizationResponseForConnection(response: String?): Boolean {
            // Reuse succeeds exactly when the code check passes.
            getSuccessJSON(response)
            return true
        }

        @JvmStatic
        fun parseAuthorizationCreationResponseForConnection(response: String?): ZCActionResult {
            // A failed creation comes back as a failure result rather than an exception.
            return parseForZCActionResultV2(response)
        }

        @JvmStatic
        @Throws(ZCException::class)
        fun parseOptionsResponseForConnection(response: String?): ArrayList<ZCChoice> {
            // After the code check, the whole answer is handed to the same choice reader the form
            // fields use.
            return ArrayList(JSONParserKt.parseChoices(getSuccessJSON(response)))
        }
    }
}
