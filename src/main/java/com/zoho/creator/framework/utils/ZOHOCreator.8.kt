package com.zoho.creator.framework.utils

import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.interfaces.BuildConfiguration
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.form.ZCActionResult
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.network.CustomSocketFactory
import com.zoho.creator.framework.network.NetworkUtil
import java.io.File
import java.math.BigDecimal
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking

object ZOHOCreator{

    private lateinit var buildConfiguration: BuildConfiguration
    private lateinit var defaultCreatorDomain : String
    private lateinit var defaultAccountsDomain : String

    fun splitUrl(url: String?):Array<String> {
        if(url == null || url.isEmpty()){
            // Null or empty input yields a one-element array holding an empty string, never an
            // empty array, so callers can read index 0.
            return arrayOf("")
        }
        var index = url.indexOf("?")
        val equalSymbol = url.indexOf("=")
        if (index == -1 && equalSymbol == -1) {
            // Trailing empty segments are dropped, so "a/b/" gives ["a", "b"], while a leading "/"
            // still yields an empty first element.
            return url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        } else {
            index = if (index == -1) {
                equalSymbol
            } else {
                index
            }
            // The part after the first '?' or '=' is kept whole and appended to the last path segment
            val additionalData = url.substring(index + 1)
            // The '?' or '=' itself is kept at the end of the last segment, so "a/b?x=1" gives
            // ["a", "b?x=1"].
            val stringArray =
                url.substring(0, index + 1).split("/".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            // Guards the case where the query marker is at the start and splitting leaves no
            // segments to append to.
            if (stringArray.isNotEmpty()) {
                stringArray[stringArray.size - 1] = stringArray[stringArray.size - 1] + additionalData
            }
            return stringArray
        }
    }
    @Throws(ZCException::class, InterruptedException::class)
    fun getZCResponseForAppInviteSync(zcForm: ZCForm, referralCode: String): ZCActionResult
    {
        // Blocks the calling thread until the suspend call finishes, so it must not be called from
        // a coroutine or the main thread.
        return runBlocking{
            getZCResponseForAppInvite(zcForm,referralCode)
        }
    }

    @Throws(ZCException::class)
    suspend  fun getZCResponseForAppInvite(zcForm: ZCForm, referralCode: String): ZCActionResult {

        val params = ArrayList<BasicNameValuePair>()

        params.add(
            BasicNameValuePair(
                "Referral_Code", referralCode
            )
        )

        var response = FormAPI.V1.buttonOnClick(
            getPortalAppLinkName()!!,
            "zc_app_invite_form",
            "apply_referral_code",
            getPortalSharedBy()!!,
            params
        )

        var actionResult =
            ZOHOCreatorFormUtil.parseResponseDocumentForJSONString(response, zcForm)
        return actionResult
    }

    fun setCustomSocketFactoryIfRequired() {
        setCustomSocketFactoryIfRequired(false)
    }

    fun setCustomSocketFactoryIfRequired(setForcefully: Boolean) {
        try {
            // Without forcing, the factory is replaced only when the current default is not
            // already a CustomSocketFactory, so repeated calls do not reinstall it.
            if (setForcefully || HttpsURLConnection.getDefaultSSLSocketFactory() !is CustomSocketFactory) {
                HttpsURLConnection.setDefaultSSLSocketFactory(CustomSocketFactory())
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        }

    }

    fun interceptHttpConnectionObject(urlConnection:URLConnection)
    {
        // Applies only to HTTPS connections and only when the build configuration allows bypassing
        // SSL errors with consent; the factory is given the target host.
        if(buildConfiguration.getBypassSSLErrorWithConsent() && urlConnection is HttpsURLConnection) {
            urlConnection.sslSocketFactory = CustomSocketFactory(urlConnection.getURL().getHost())
        }
    }

    @JvmStatic
    fun toggleCreatorDomainForCNServer(enable : Boolean)
    {
        if (enable)
        {
            // The contains check keeps the toggle idempotent: enabling twice never appends ".cn" a
            // second time.
            if (!defaultCreatorDomain.contains(".cn")) {
                setDefaultCreatorDomain(defaultCreatorDomain+ ".cn")
                // Creator and accounts domains are always changed together, so both carry the
                // suffix or neither does.
                setDefaultAccountsDomain(defaultAccountsDomain + ".cn")
            }
        }
        else
        {
            if (defaultCreatorDomain.contains(".cn"))
            {
                // Assumes the domain ends with the ".cn" suffix added above; dropping the last 3
                // characters removes exactly those characters, so a domain that only contains
                // ".cn" elsewhere is cut wrongly.
                setDefaultCreatorDomain(defaultCreatorDomain.substring(0, defaultCreatorDomain.length - 3))
                setDefaultAccountsDomain(defaultAccountsDomain.substring(0, defaultAccountsDomain.length - 3))
            }
        }
    }

    @Throws(ZCException::class)
    suspend fun getAppDetailsForBookingsService(useCachedResponse: Boolean): ZCApplication {
        var bookingsAppDetailsFile: File = ZCFileUtil.getBookingsAppDetailsFile()
        var appDetailsURL: URLPair = ZCURL.getUserInfoForAppServiceUrl(true)
        var appDetailsResponse: String

        // The network is used when the cache is not wanted or no cached file exists; otherwise the
        // saved response is parsed below.
        if (!useCachedResponse || !bookingsAppDetailsFile.exists()) {

            appDetailsResponse = NetworkUtil.postURLUsingGETMethod(
                appDetailsURL,
                "Bookings appdetails api"
            ) as String
            var zcApp: ZCApplication? = JSONParserKt.parseAppDetailsForAppService(appDetailsResponse)
            zcApp?.setThemeColor(10)

            if (zcApp == null) {
                // An HTML body means the server returned a page instead of JSON, reported with
                // error code 11; any other unparseable body uses code 2.
                if (appDetailsResponse.contains("<html") || appDetailsResponse.contains("<HTML")) {
                    var zcException: ZCException = ZCException(
                        getResourceString().getString("an_error_has_occured"),
                        11,
                        "Error occured while fetching app details for bookings service."
                    )
                    zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                    throw zcException
                } else {
                    var zcException = ZCException(
                        getResourceString().getString("an_error_has_occured"),
                        2,
                        "Error occured while fetching app details for bookings service."
                    )
                    zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                    throw zcException
                }
            }

            // The old file is deleted before writing so a stale cache is never mixed with the new
            // response, and only a response that parsed successfully is cached.
            if (bookingsAppDetailsFile.exists()) {
                bookingsAppDetailsFile.delete()
            }

            writeResponseToFile(appDetailsResponse, bookingsAppDetailsFile)

            return zcApp
        } else {
            // A cached response that no longer parses raises the same errors as a fresh one.
            appDetailsResponse = readResponseFromFile(bookingsAppDetailsFile)
        }

        var zcApp: ZCApplication? = JSONParserKt.parseAppDetailsForAppService(appDetailsResponse)
        zcApp?.setThemeColor(10)

        if (zcApp == null) {
            if (appDetailsResponse.contains("<html") || appDetailsResponse.contains("<HTML")) {
                var zcException: ZCException = ZCException(
                    getResourceString().getString("an_error_has_occured"),
                    11,
                    "Error occured while fetching app details for bookings service."
                )
                zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                throw zcException
            } else {
                var zcException = ZCException(
                    getResourceString().getString("an_error_has_occured"),
                    2,
                    "Error occured while fetching app details for bookings service."
                )
                zcException.setApiDetails("Fetch app details", appDetailsURL.zcApi)
                throw zcException
            }

        }

        return zcApp
    }

    internal fun getPortalDomainFromPortalURL(url : String) : String
    {
        var portalURL = url
        var patternString: String

        if(portalURL.startsWith("https://") || portalURL.startsWith("http://"))
        {
            if (portalURL.startsWith("https://") && portalURL.length > 8)
            {
                portalURL = portalURL.substring(8)
            }
            else if (!portalURL.startsWith("http://") || portalURL.length <= 7)
            {
                return ""
            }
            else
            {
                portalURL = portalURL.substring(7)
            }
        }

        // "host/portal/x" gives "host"; without "/portal/", everything after the first "/" is
        // dropped, so "host/app" also gives "host".
        if (portalURL.contains("/portal/"))
        {
            portalURL = portalURL.substring(0, portalURL.indexOf("/portal/"))
        }
        else if (portalURL != "/")
        {
            patternString = "/"
            // A path starting with "/" leaves an empty first token, so the result is empty.
            val tokens = portalURL.split(patternString.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            portalURL = tokens[0]
        }

        return portalURL
    }

    //------------------------------------------------------------------------------------------------------------------------
    //                                        Currency Helpers
    //------------------------------------------------------------------------------------------------------------------------

    fun anyFormatToRawData(currencyValue: String?, initialCurrencyFormat: Int): String {

        if (currencyValue == null || currencyValue.length == 0) {
            return ""
        }

        // 1 not matter what the format is if the value matches expected raw data pattern then no change.
        if (currencyValue.matches(getRegexForCurrencyFormat(0).toRegex())) {
            return currencyValue
        } else if (initialCurrencyFormat != 0 && currencyValue.matches(getRegexForCurrencyFormat(initialCurrencyFormat).toRegex())) {
            // Thousand separators are removed before the decimal separator becomes '.', so
            // "1.234,5" in a dot-grouping format becomes "1234.5".
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(initialCurrencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(initialCurrencyFormat), ".")
        } else if (initialCurrencyFormat != 1 && currencyValue.matches(getRegexForCurrencyFormat(1).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(1), "").replace(ZCField.getDecimalSeparatorForFormat(1), ".")
        } else if (initialCurrencyFormat != 3 && currencyValue.matches(getRegexForCurrencyFormat(3).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(3), "").replace(ZCField.getDecimalSeparatorForFormat(3), ".")
        } else if (initialCurrencyFormat != 5 && currencyValue.matches(getRegexForCurrencyFormat(5).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(5), "").replace(ZCField.getDecimalSeparatorForFormat(5), ".")
        } else if (initialCurrencyFormat != 4 && currencyValue.matches(getRegexForCurrencyFormat(4).toRegex())) {
            return currencyValue.replace(ZCField.getThousandSeparatorForFormat(4), "").replace(ZCField.getDecimalSeparatorForFormat(4), ".")
        }else{
            // A value that matches none of the known patterns yields an empty string, not the
            // input.
            return ""
        }
    }

    fun anyFormatToGivenFormat(currencyValue: String?, initialCurrencyFormat: Int): String {

        // 1 not matter what the format is if the value matches expected raw data pattern then it is formatted directly.
        if(currencyValue == null || currencyValue.isEmpty()){
            return ""
        }
        if (currencyValue.matches(getRegexForCurrencyFormat(0).toRegex())) {
            return rawDataToGivenFormat(currencyValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 0 && currencyValue.matches(getRegexForCurrencyFormat(initialCurrencyFormat).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(initialCurrencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(initialCurrencyFormat), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 1 && currencyValue.matches(getRegexForCurrencyFormat(1).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(1), "").replace(ZCField.getDecimalSeparatorForFormat(1), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 3 && currencyValue.matches(getRegexForCurrencyFormat(3).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(3), "").replace(ZCField.getDecimalSeparatorForFormat(3), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 5 && currencyValue.matches(getRegexForCurrencyFormat(5).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(5), "").replace(ZCField.getDecimalSeparatorForFormat(5), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        } else if (initialCurrencyFormat != 4 && currencyValue.matches(getRegexForCurrencyFormat(4).toRegex())) {
            val unformattedValue = currencyValue.replace(ZCField.getThousandSeparatorForFormat(4), "").replace(ZCField.getDecimalSeparatorForFormat(4), ".")
            return rawDataToGivenFormat(unformattedValue, initialCurrencyFormat)
        }else{
            return ""
        }
    }

    fun givenFormatToRawData(currencyValue: String?, currencyFormat: Int): String? {

        if (currencyValue == null || currencyValue.length == 0) {
            return currencyValue
        }
        // Values that do not match the given format are returned unchanged instead of failing.
        if (currencyValue.matches(getRegexForCurrencyFormat(currencyFormat).toRegex())) {
            if (currencyFormat != 0){
                return currencyValue.replace(ZCField.getThousandSeparatorForFormat(currencyFormat), "").replace(ZCField.getDecimalSeparatorForFormat(currencyFormat), ".")
            }
        }
        return currencyValue
    }

    fun validateCurrencyValue(currencyValue: String?, currencyFormat: Int): String? {
        if (currencyValue == null || currencyValue.length == 0) {
            return currencyValue
        }
        if (currencyValue.matches(getRegexForCurrencyFormat(currencyFormat).toRegex())) {
            var rawData = currencyValue
            if (currencyFormat != 0) {
                rawData = currencyValue.replace(
                    ZCField.getThousandSeparatorForFormat(currencyFormat),
                    ""
                ).replace(ZCField.getDecimalSeparatorForFormat(currencyFormat), ".")
            }
            return rawDataToGivenFormat(rawData, currencyFormat)
        }
        // Null signals a value that does not fit the format; null or empty input is passed back as
        // is.
        return null
    }

    fun rawDataToGivenFormat(currencyValue: String?, currencyFormat: Int): String {
        var currencyValue = currencyValue

        if (currencyValue == null || currencyValue.length == 0) {
            return ""
        }
        // Format 0 is the raw form and needs no grouping.
        if (currencyFormat == 0) {
            return currencyValue
        }
        var currencyFractionValue = ""
        // Only the integer part is grouped; the fraction is reattached verbatim, so "1234.50" in a
        // format with ',' grouping and '.' decimal becomes "1,234.50" with trailing zeros kept.
        val indexOfDecimalPoint = currencyValue!!.indexOf('.')
        if (indexOfDecimalPoint != -1) {
            currencyFractionValue = currencyValue.substring(indexOfDecimalPoint + 1)
            currencyValue = currencyValue.substring(0, indexOfDecimalPoint)
        }
        var currencyValueInRequiredFormat = formatIntegerValue(currencyValue, currencyFormat)
        // An input ending in "." loses the point, since an empty fraction is not appended.
        if (currencyFractionValue.length != 0) {
            currencyValueInRequiredFormat = currencyValueInRequiredFormat.toString() + ZCField.getDecimalSeparatorForFormat(currencyFormat).toString() + currencyFractionValue
        }
        return currencyValueInRequiredFormat
    }

    fun formatIntegerValue(currencyValue: String, currencyFormat: Int): String {
        try {
            val bigDecimal = BigDecimal(currencyValue)
            val decimalFormatSymbols = DecimalFormatSymbols(Locale.US)
            // Only the first character of each separator string is used; US symbols are the base
            // so no other locale setting leaks in.
            decimalFormatSymbols.setGroupingSeparator(ZCField.getThousandSeparatorForFormat(currencyFormat)[0])
            decimalFormatSymbols.setDecimalSeparator(ZCField.getDecimalSeparatorForFormat(currencyFormat)[0])
            return DecimalFormat(getCurrencyGroupingFormat(currencyFormat), decimalFormatSymbols).format(bigDecimal)
        } catch (ex: Exception) {
            // Unparseable values are returned unformatted
        }

        // Unparseable input such as "abc" is returned unchanged rather than throwing.
        return currencyValue
    }
}
