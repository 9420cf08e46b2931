/*
 * Turns an incoming deep-link Uri into a CreatorDeepLinkingUrlDataModel. It first strips a
 * "zohocreator_local:" authority prefix, then chooses the browser or app scheme. Next it tries a
 * fixed series of path checks: confirm or reset password, showapp.jsp, the userhome dashboard,
 * confirmuser.do, and then start paths it does not handle. If none of these matches, the whole URL
 * is passed to DefaultOpenUrlParser with the current application.
 */
package com.zoho.creator.a.deeplinking

import android.net.Uri
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.ui.base.DefaultOpenUrlParser
import com.zoho.creator.ui.base.OpenUrlUtil

class CreatorDeepLinkingUrlParser(private val currentApplication: ZCApplication?) {
    companion object{
        /**
         * First path segments that produce UnSupportedUrl once every earlier check has failed.
         * "jsp" and "userhome" end up here when they are not showapp.jsp or a dashboard path.
         */
        private val UN_HANDLED_START_PATH = mutableListOf<String>("signup-thankyou",
            "userhome",
            "jsp",
            "appbuilder",
            "downloadiosfiles",
            "m",
            "mobile",
            "shared"
             )
    }

    private val openUrlParser = DefaultOpenUrlParser()

    /**
     * Only the scheme choice and the parse result are passed on. The scheme comes from the
     * stripped Uri.
     */
    fun parse(uri: Uri): CreatorDeepLinkingUrlDataModel {
        var uriPlainUri = removeZohoCreatorLocal(uri)
        val scheme : URLScheme
        if(DeepLinkingUrlParser.BROWSER_SCHEME.contains(uriPlainUri.scheme)){
            scheme = URLScheme.BROWSER_SCHEME
        }else{
            scheme = URLScheme.APP_SCHEME
        }
        return CreatorDeepLinkingUrlDataModel(
            scheme,
            internalParseUrl(uriPlainUri)
        )
    }

    /**
     * Cuts the prefix off the encoded authority, so "zohocreator_local:abc" becomes "abc". An
     * authority that is exactly the prefix becomes null.
     */
    private fun removeZohoCreatorLocal(uri: Uri): Uri {
        val host = uri.host
        if (host != null && host.startsWith("zohocreator_local:")) {
            val builder : Uri.Builder = uri.buildUpon()
            var encodedAuthority = uri.encodedAuthority!!
            // 18 is the length of the "zohocreator_local:" prefix
            if(18 < encodedAuthority.length){
                builder.encodedAuthority(encodedAuthority.substring(18))
            }else{
                builder.encodedAuthority(null)
            }
            return builder.build()
        }
        return uri
    }

    /**
     * A specific match from checkAndParseUrl wins. Otherwise the generic parser gets the full URL
     * along with currentApplication.
     */
    private fun internalParseUrl(uri : Uri): OpenUrlUtil.BaseUrlInfo {
        var urlInfo = checkAndParseUrl(uri)
        if(urlInfo != null){
            return urlInfo
        }
        return openUrlParser.parse(uri.toString(), ZCOpenUrl.WindowType.NEW_WINDOW, currentApplication)
    }

    /**
     * The order of the checks matters: for example, /jsp/showapp.jsp must be tested before the
     * "jsp" entry in UN_HANDLED_START_PATH turns it into UnSupportedUrl. A Uri with no path
     * segments always returns null.
     */
    private fun checkAndParseUrl(uri: Uri): OpenUrlUtil.BaseUrlInfo? {
        val pathSegments = uri.pathSegments
        if(1 <= pathSegments.size){
            var firstSegment = pathSegments[0]
            var secondSegment = pathSegments.getOrNull(1)
            var inf = checkAndGetConfirmOrResetPasswordUrl(uri)
            if(inf != null){
                return inf
            }
            // For appurl "app1/form" and zc_component "x", the path becomes "/app1/form#x". This
            // path is parsed without an application.
            if(firstSegment == "jsp" && secondSegment == "showapp.jsp"){
                var path = uri.getQueryParameter("appurl")
                var component = uri.getQueryParameter("zc_component")
                if(!path.isNullOrEmpty()){
                    if(!path.startsWith("/")){
                        path = "/$path"
                    }
                    if(!component.isNullOrEmpty()){
                        path = path + "#$component"
                    }
                    return openUrlParser.parse(path, ZCOpenUrl.WindowType.NEW_WINDOW, null)
                }
            }
            // "/userhome/dashboard" yields a null second argument, while
            // "/userhome/owner/dashboard" passes "owner".
            if(firstSegment == "userhome"){
                if(secondSegment == "dashboard"){
                    return CreatorDashboardUrl(uri.toString(), null)
                }else if(pathSegments.size >= 3){
                    if(pathSegments[2] == "dashboard"){
                        return CreatorDashboardUrl(uri.toString(), pathSegments[1])
                    }
                }
            }
            // The segment match ignores case, so "ConfirmUser.do" also matches.
            if(firstSegment.equals("confirmuser.do", true)){
                var params = uri.getQueryParameter("redirectUrl")
                if(params != null){
                    // A confirmuser.do link with a redirectUrl is parsed from that parameter
                    // alone.
                    return openUrlParser.parse(params, ZCOpenUrl.WindowType.NEW_WINDOW, null)
                }
            }
            if(UN_HANDLED_START_PATH.contains(firstSegment)){
                return UnSupportedUrl(uri.toString(), ZCOpenUrl.WindowType.NEW_WINDOW)
            }
        }
        return null
    }

    /**
     * Returns null if the path or the authority is missing.
     */
    private fun checkAndGetConfirmOrResetPasswordUrl(uri: Uri): ConfirmOrResetPasswordUrlInfo? {
        var uriPath = uri.path ?: return null
        var authority = uri.authority ?: return null
        val pathSegments = uri.pathSegments
        val authorityContainsZohoCreator = authority.contains(".zohocreator.")
        if (authorityContainsZohoCreator || authority.contains(".localzohocreator.")) {
            // An authority "a.zohocreator.b" with segments [p, q] becomes
            // "a.zohocreator.b/portal/q". With one segment or fewer, the authority stays as it is.
            if (pathSegments.size > 1) {
                authority = authority + "/portal" + "/" + pathSegments[1]
            }
        }
        // A confirmPassword link counts only when its emailid query parameter is non-empty. A
        // reset link needs no parameters.
        if (uriPath.endsWith("/confirmPassword")) {
            val emailid = uri.getQueryParameter("emailid")
            if (!emailid.isNullOrEmpty()) {
                return ConfirmOrResetPasswordUrlInfo(authority, uri.toString())
            }
        }

        if(uriPath.endsWith("accounts/password/reset")){
            return ConfirmOrResetPasswordUrlInfo(authority, uri.toString())
        }

        return null
    }
}
