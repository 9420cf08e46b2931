package com.zoho.creator.framework.utils

import com.zoho.creator.framework.dagger.AppComponent
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCDemoUser
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCFontConfig
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.connection.ZCConnection
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizationData
import com.zoho.creator.framework.model.connection.ZCConnectionAuthorizations
import com.zoho.creator.framework.model.connection.ZCConnectionForm
import com.zoho.creator.framework.network.NetworkUtil
import org.json.JSONObject

object ZOHOCreator {

    lateinit var daggerAppComponent: AppComponent

    private lateinit var buildConfiguration: BuildConfiguration

    @Throws(ZCException::class)
    suspend fun getDemoUsersList(developer: String?, workSpace: String?, environment: ZCEnvironment?): List<ZCDemoUser> {
        val demoUsersListUrl = ZCURLNew.getDemoUsersListUrl(developer, workSpace, environment)
        // The demo-users request goes out as a GET with an empty description label.
        val demoUsersListResponse = NetworkUtil.postURLUsingGETMethod(demoUsersListUrl, "")
        return JSONParserNew.parseDemoUsersListResponse(demoUsersListResponse)
    }

    // Joins the environment and demo user header values into a cache key
    fun getHeadersValueKeyForRequestCache(map: Map<String, String>?): String? {
        if (map == null) {
            // A null map gives a null key, while a map holding neither header gives an empty
            // string.
            return null
        } else {
            val builder = StringBuilder()
            for (mutableEntry in map) {
                val key = mutableEntry.key
                val value = mutableEntry.value
                // Only these two headers feed the key, joined in the map's iteration order, so the
                // same values in another order give a different key. For example, environment
                // "development" then demo_user_id "42" gives "development_42".
                if (key == "environment" || key == "demo_user_id") {
                    if (builder.isNotEmpty()) {
                        builder.append('_')
                    }
                    builder.append(value)
                }
            }
            return builder.toString()
        }
    }

    suspend fun getConnectionReferencesForApp(application: ZCApplication?): ArrayList<ZCConnection> {
        val connectionReferencesUrl = ZCURLNew.getConnectionReferencesUrl(application)
        val connectionReferencesResponse = NetworkUtil.postURLUsingGETMethod(connectionReferencesUrl, "Connection - references api")
        return JSONParserNew.parseConnectionReferencesResponse(connectionReferencesResponse)
    }

    suspend fun getServiceAuthParamsForConnectionAuthorization(application: ZCApplication?, connection: ZCConnection?): ZCConnectionForm {
        val serviceAuthParamsForConnectionAuthorization = ZCURLNew.getServiceAuthParamsUrlForConnectionAuthorization(application, connection)
        val serviceAuthParamsForConnection = NetworkUtil.postURLUsingGETMethod(serviceAuthParamsForConnectionAuthorization, "Connection - authorization params api")
        return JSONParserNew.parseServiceAuthParamsResponseForConnection(serviceAuthParamsForConnection, application)
    }

    suspend fun getComponentsForConnection(application: ZCApplication?, connection: ZCConnection?): ArrayList<String> {
        val componentsUrlForConnection = ZCURLNew.getComponentsUrlForConnection(application, connection)
        val componentsForConnection = NetworkUtil.postURLUsingGETMethod(componentsUrlForConnection, "Connection - component list api")
        return JSONParserNew.parseComponentsResponseForConnection(componentsForConnection)
    }

    suspend fun getExistingAuthorizationsForConnection(application: ZCApplication?, connection: ZCConnection?): ZCConnectionAuthorizations {
        val authorizationsUrlForConnection = ZCURLNew.getAuthorizationsUrlForConnection(application, connection)
        val authorizationsForConnection = NetworkUtil.postURLUsingGETMethod(authorizationsUrlForConnection, "Connection - authorized accounts api")
        return JSONParserNew.parseExistingAuthorizationsResponseForConnection(authorizationsForConnection)
    }

    suspend fun reuseAuthorizationForConnection(application: ZCApplication?, connection: ZCConnection?, authData: ZCConnectionAuthorizationData, authNewName: String?): Boolean {
        val reuseAuthorizationUrlForConnection = ZCURLNew.getReuseAuthorizationUrlForConnection(application, connection, authData)
        val jsonObject = JSONObject()
        val jsonData = JSONObject()
        // A CONNECTION-type authorization is sent under the caller's new name, and any other type
        // keeps its existing name.
        jsonData.put("auth_name", if (authData.type != ZCConnectionAuthorizationData.Type.CONNECTION) authData.name else authNewName)
        jsonObject.put("data", jsonData)
        val requestBody = jsonObject.toString()
        // The reuse request is a PATCH whose body carries the name under data.auth_name.
        val reuseAuthorizationResponse = NetworkUtil.postURLUsingPatchMethod(reuseAuthorizationUrlForConnection, "Connection - reuse auth api", requestBody)
        return JSONParserNew.parseReuseAuthorizationResponseForConnection(reuseAuthorizationResponse)
    }

    suspend fun createAuthorizationForConnection(application: ZCApplication?, connection: ZCConnection?, requestBody: String?): ZCActionResult {
        val createAuthorizationUrlForConnection = ZCURLNew.getCreateAuthorizationUrlForConnection(application, connection)
        val createAuthorizationResponse = NetworkUtil.postURLUsingPostMethod(createAuthorizationUrlForConnection, "Connection - create authorization api", requestBody)
        return JSONParserNew.parseAuthorizationCreationResponseForConnection(createAuthorizationResponse)
    }

    @Throws(ZCException::class)
    suspend fun optionsForConnection(application: ZCApplication?, connection: ZCConnection?, field: ZCField, form: ZCConnectionForm): ArrayList<ZCChoice> {
        // Values of the fields this field depends on go with the options request as name/value
        // parameters.
        val dependentFieldsParams: List<BasicNameValuePair> = form.getDependentFieldsValuesAsParams(field)
        val optionsUrlForConnection = ZCURLNew.getOptionsUrlForConnection(application, connection, field.fieldName, dependentFieldsParams)
        // The options list is fetched with the HTTP OPTIONS method, not GET.
        val optionsResponse = NetworkUtil.postURLUsingOPTIONSMethod(optionsUrlForConnection, "Connection - options api")
        return JSONParserNew.parseOptionsResponseForConnection(optionsResponse)
    }

    @Throws(ZCException::class)
    suspend fun validateSSLForDomain(domain: String?) {
        val sslValidationUrl: URLPair = URLPair(domain, null, null)
        // A plain GET to the bare domain whose response is ignored, so success means only that no
        // exception was thrown.
        NetworkUtil.postUrlHttpMethod(sslValidationUrl, null, "GET", null, true)
    }

    fun isFormLogsEnabled(): Boolean {
        // buildConfiguration is lateinit, so calling this before it is assigned throws
        // UninitializedPropertyAccessException.
        return buildConfiguration.isFormLogEnabled()
    }

    suspend fun getFontDownloadUrls(config: ZCFontConfig?): Map<String, String>? {
        // daggerAppComponent must be assigned first, or this throws
        // UninitializedPropertyAccessException.
        return this.daggerAppComponent.getFontInfoRepository().getFontDownloadUrls(config)
    }

    suspend fun getCompanyLogoUrls(owner: String?): URLPair? {
        return ZCURLNew.getCompanyLogoUrl(owner)
    }

    @JvmStatic
    fun setPortalApplicationId(applicationId: String) {
    }

    @JvmStatic
    fun setPortalStatus(portalStatus: String) {
    }

    @JvmStatic
    fun setPortalSubDomian(portalSubDomain: String) {
    }

    @JvmStatic
    fun setPortalselfSignUp(isSignUpEnabled: Boolean) {
    }

    fun getCurrencyGroupingFormat(decimalSeparatorType: Int): String {
        // Type 2 uses the two-digit grouping pattern, so 1234567 shows as 12,34,567. Any other
        // type groups by thousands, giving 1,234,567.
        return if (decimalSeparatorType == 2) "##,##,###" else "#,###,###"
    }

    /**
     * Types 0 to 5 pick the allowed grouping and decimal separators. An unknown type returns an
     * empty string, never null.
     */
    fun getRegexForCurrencyFormat(decimalPlacesType: Int): String? {
        when (decimalPlacesType) {
            0 -> {
                // Digits with an optional sign and at most one dot as the decimal point, with no
                // grouping.
                return "^(\\+|-)?[0-9]*(\\.?[0-9]*)?$"
            }

            1, 2 -> {
                // Comma groups with a dot decimal. Types 1 and 2 accept the same input because the
                // regex does not check group widths.
                return "^(\\+|-)?[0-9]*(,?[0-9]*)*(\\.?[0-9]*)?$"
            }

            3 -> {
                // Optional single spaces as group separators and a comma as the decimal separator.
                return "^(\\+|-)?[0-9]*(\\s?[0-9]*)*(,?[0-9]*)?$"
            }

            4 -> {
                // Dots as group separators and a comma as the decimal separator.
                return "^(\\+|-)?[0-9]*(\\.?[0-9]*)*(,?[0-9]*)?$"
            }

            5 -> {
                // Apostrophes as group separators and a dot as the decimal separator.
                return "^(\\+|-)?[0-9]*('?[0-9]*)*(\\.?[0-9]*)?$"
            }

            else -> {
                // The empty pattern is returned for any other type.
                return ""
            }
        }
    }
}
