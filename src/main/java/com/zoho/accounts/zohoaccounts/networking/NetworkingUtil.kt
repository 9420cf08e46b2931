/*
 * Sends the SDK's HTTP calls through two clients: GET goes asynchronously through a Volley request
 * queue, while POST runs synchronously on OkHttp and returns an IAMNetworkResponse. One shared
 * instance lives in the companion object. Each getInstance call with a context rebuilds a
 * user-agent map, and both paths merge that map into the caller's headers. On API 16 to 21 both
 * clients get TLS 1.2 socket factories; other levels use the defaults.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zoho.accounts.zohoaccounts.networking

import android.content.Context
import android.os.Build
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.HttpStack
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.zoho.accounts.zohoaccounts.IAMErrorCodes
import com.zoho.accounts.zohoaccounts.IAMOAuth2SDKImpl
import com.zoho.accounts.zohoaccounts.Log
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.ConnectionSpec
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject

/**
 * The context is used only to build the Volley queue and is not kept.
 */
class NetworkingUtil(context: Context?) {

    private var client:OkHttpClient = getNewHttpClient()
    /**
     * Stays null when the instance is built with a null context; get then drops requests silently
     * because it adds through a safe call.
     */
    private var requestQueue:RequestQueue? = null

    init {
        MediaType.parse("application/json; charset=utf-8")
        client = getNewHttpClient()
        var stack:HurlStack
        try {
            // JELLY_BEAN is 16 and LOLLIPOP_MR1 is 22, so only API 16 to 21 gets
            // CustomSocketFactory; both other branches use the default stack.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
                stack = HurlStack(null, CustomSocketFactory())
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                stack = HurlStack()
            }else{
                stack = HurlStack()
            }
        }catch (e:Exception){
            // If the custom factory throws, the default stack is used and only a log line records
            // it.
            stack = HurlStack()
            Log.i("Cannot create custom socket factory")
        }
        context?.let {
            // HurlStack as a BaseHttpStack: the HttpStack overload needs the Apache HTTP classes.
            requestQueue = Volley.newRequestQueue(context, stack)
        }
    }

    companion object{
        var networkingUtil:NetworkingUtil? = null
        private var userAgent:HashMap<String, String>? = null

        /**
         * The constructor runs only on the first call, so the queue depends on that call's
         * context. Every call with a non-null context recomputes the user agent and picks up the
         * current user; a null context keeps the previous map.
         */
        fun getInstance(context: Context?):NetworkingUtil?{
            if(networkingUtil == null){
                networkingUtil = NetworkingUtil(context)
            }
            context?.let {
                userAgent = getUserAgent(context)
            }
            return networkingUtil
        }

        /**
         * Builds a one-entry map under the key User-agent, holding app ID, encoded manufacturer
         * and model, SDK level, language-country, package name, version and account marker.
         */
        private fun getUserAgent(context: Context):HashMap<String, String>{
            val userAgentMap = HashMap<String, String>()

            var appID = ""
            var packageName = context.packageName
            var versionCode:String? = null
            var deviceLanguage:String? = null
            // If getPackageInfo throws, versionCode and deviceLanguage both stay null, and
            // String.format writes them as null.
            try {
                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                // For example, versionCode 42 with versionName 1.2 gives 42(1.2), and locale en_US
                // gives en-US.
                versionCode = packageInfo.versionCode.toString() + "(" + packageInfo.versionName + ")"
                val language = Locale.getDefault().language
                val country = Locale.getDefault().country
                deviceLanguage = language + "-" + country
            }catch (e:Exception){}

            val userManager = IAMOAuth2SDKImpl.getInstance(context).currentUser
            // For example, an SSO user with zuid 123 gives SSO/123, any other signed-in user gives
            // GUEST/123, and no current user gives NONE.
            val userId = if(userManager != null){
                (if(userManager.isSSOAccount) "SSO" else "GUEST")+"/"+userManager.zuid
            }else
                "NONE"

            var manufacturer = ""
            var model = ""
            try {
                // URL encoding turns spaces into + and escapes characters such as ; and
                // parentheses, so device names cannot break the header's format.
                manufacturer = URLEncoder.encode(Build.MANUFACTURER, "UTF-8")
                model = URLEncoder.encode(Build.MODEL, "UTF-8")
            } catch (e: UnsupportedEncodingException) {
            }

            val  userAgentString = String.format("ZSSOkit/%s (%s; %s; Android %s; %s) %s/%s (%s)",
                    appID,
                    manufacturer,
                    model,
                    Build.VERSION.SDK_INT,
                    deviceLanguage,
                    packageName,
                    versionCode,
                    userId)
            userAgentMap["User-agent"] = userAgentString
            return userAgentMap
        }

    }


    private fun getNewHttpClient(): OkHttpClient {
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS)
        val okHttpClientBuilder = OkHttpClient.Builder()
        // Redirects are followed, including hops between http and https.
        okHttpClientBuilder.followRedirects(true)
        okHttpClientBuilder.followSslRedirects(true)
        enableTls12OnPreLollipop(okHttpClientBuilder)
        return okHttpClientBuilder.build()
    }

    private fun enableTls12OnPreLollipop(okHttpClientBuilder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                val sc = SSLContext.getInstance("TLSv1.2")

                // With a trust manager, the two-argument sslSocketFactory is used. Otherwise the
                // context gets platform defaults and the one-argument form is used.
                if(Tls12SocketFactory.getTrustManager() != null) {
                    sc.init(null, arrayOf<TrustManager>(Tls12SocketFactory.getTrustManager()!!), null)

                    okHttpClientBuilder.sslSocketFactory(Tls12SocketFactory(sc.socketFactory), Tls12SocketFactory.getTrustManager())
                }else{
                    sc.init(null, null, null)

                    okHttpClientBuilder.sslSocketFactory(Tls12SocketFactory(sc.socketFactory))
                }

                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()

                // CLEARTEXT has to be listed, or OkHttp refuses plain http URLs. COMPATIBLE_TLS
                // covers servers that the TLS 1.2-only spec cannot reach.
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)

                okHttpClientBuilder.connectionSpecs(specs)
            } catch (exc: Exception) {
                android.util.Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc)
            }

        }
        return okHttpClientBuilder
    }

    /**
     * Once a user agent exists, its entry is written into the caller's own map, replacing any
     * User-agent key, or into a new copy when the map is null. Before that, headers pass through
     * unchanged, null included.
     */
    private fun injectUserAgentInto(headerMap: MutableMap<String, String>?):MutableMap<String, String>?{
        val userAgentMap = userAgent
        userAgentMap?.let {
            if(headerMap != null){
                headerMap.putAll(it)
                return headerMap
            }
            return HashMap(it)
        }
        return headerMap
    }

    /**
     * Returns at once; the request runs on Volley's queue and results reach the listeners through
     * IAMAsyncRequest.
     */
    fun get(
            url: String?,
            query: HashMap<String, String>?,
            headerMap: MutableMap<String, String>?,
            successListener: SuccessListener?,
            errorListener: Response.ErrorListener?
    ) {
        var headerMap = headerMap
        headerMap = injectUserAgentInto(headerMap)
        requestQueue?.add(IAMAsyncRequest(com.android.volley.Request.Method.GET, url, query,
                headerMap, errorListener, successListener))
    }

    fun post(
            url: String?,
            headerMap: MutableMap<String, String>?
    ): IAMNetworkResponse {
        val formBody = FormBody.Builder()
        val body = formBody.build()
        // A null url throws NullPointerException here, before postWithRequest can turn errors into
        // a response.
        return postWithRequest(url!!, body, headerMap)
    }

    /**
     * Query entries become form fields in map iteration order; a null query posts an empty form.
     */
    fun post(
            url: String?,
            query: HashMap<String, String>?,
            headerMap: MutableMap<String, String>?
    ): IAMNetworkResponse {
        val formBody = FormBody.Builder()
        query?.let {
            for ((key, value) in query){
                formBody.add(key, value)
            }
        }
        val body = formBody.build()
        return postWithRequest(url!!, body, headerMap)
    }

    /**
     * Blocks the calling thread. On the Android main thread the call fails with
     * NetworkOnMainThreadException, which ends up in the NETWORK_ERROR branch.
     */
    private fun postWithRequest(
            url: String,
            body: RequestBody,
            headerMap: MutableMap<String, String>?
    ): IAMNetworkResponse {
        val injectedHeaders = injectUserAgentInto(headerMap)
        val headerBuilder = Headers.Builder()
        val iamNetworkResponse = IAMNetworkResponse()
        // Headers.Builder.add rejects names or values with illegal characters; that returns
        // general_error before any request is made.
        try {
            injectedHeaders?.let {
                for ((key, value) in injectedHeaders) {
                    headerBuilder.add(key, value)
                }
            }
        }catch (e:Exception){
            iamNetworkResponse.success = false
            val iamErrorCodes = IAMErrorCodes.general_error
            iamErrorCodes.setTrace(Exception(e.localizedMessage))
            iamNetworkResponse.iamErrorCodes = iamErrorCodes
            iamNetworkResponse.exception = e
            return iamNetworkResponse
        }
        val request = Request.Builder()
        // A malformed url throws here, outside both try blocks, so it reaches the caller.
        request.url(url)
        request.headers(headerBuilder.build())
        request.post(body)
        val postRequest = request.build()
        try {
            // Success means the body parsed as a JSON object, not a 2xx status: a 401 with a JSON
            // body still returns success true and OK.
            val response = client?.newCall(postRequest)?.execute()
            val respString = response?.body()!!.string()
            // A missing body, HTML or a JSON array throws here and ends as NETWORK_ERROR.
            val resJson = JSONObject(respString)
            iamNetworkResponse.headers = response?.headers()
            iamNetworkResponse.success = true
            iamNetworkResponse.response = resJson
            iamNetworkResponse.iamErrorCodes = IAMErrorCodes.OK
        } catch (e: javax.net.ssl.SSLException) {
            iamNetworkResponse.success = false
            iamNetworkResponse.exception = e
            val err = IAMErrorCodes.SSL_ERROR
            err.setTrace(e)
            iamNetworkResponse.iamErrorCodes = err
        } catch (e: Exception){
            iamNetworkResponse.success = false
            val err = IAMErrorCodes.NETWORK_ERROR
            err.setTrace(e)
            iamNetworkResponse.iamErrorCodes = err
            iamNetworkResponse.exception = e
        }
        return iamNetworkResponse
    }

}
