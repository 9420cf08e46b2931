/*
 * Builds and sends the get-updates call. A JSON body holds the app and OS version ids, the stored
 * flag time, the API level, the language and the module ids. That body is passed as a string to
 * the context's createJwt, and the result goes with the bearer token and device values to
 * ApiRequestFactory. The built request is executed through the given ApiCaller.
 */
package zennonix.updates

import android.os.Build
import app.zennonix.user.UserData
import app.session2.DeviceInfo
import com.zoho.zennonix.core.createJwt
import com.zoho.zennonix.core.getProcessorInfo
import com.zoho.zennonix.core.getSessionId
import network.ApiCaller
import network.ApiRequestFactory
import network.ApiResponse
import org.json.JSONArray
import org.json.JSONObject

class UpdatesFetchRequest(
    private val manager: UpdatesManager,
    private val userData: UserData?,
    private val language: String,
    private val moduleIds: List<Int>
) {
    suspend fun buildRequest(scope: ApiCaller, accessToken: String, appInfo: DeviceInfo): ApiResponse {
        val json = JSONObject().apply {
            put("appversionid", appInfo.getAppVersionId())
            put("osversionid", appInfo.getOsVersionId())
            // Read when the body is built, so any flag-time reset the manager makes before
            // creating this request is what gets sent.
            put("flagtime", manager.readFlagTime())
            put("apilevel", Build.VERSION.SDK_INT)
            put("languagecode", language)
            put("moduleids", JSONArray(moduleIds))
        }
        val request = ApiRequestFactory.buildGetUpdatesRequest(
            "Bearer $accessToken",
            appInfo.getDeviceId(),
            appInfo.getAppKey(),
            appInfo.getOrgId(),
            manager.context.createJwt(json.toString()),
            getSessionId(),
            getProcessorInfo(),
            appInfo.getDeviceType(),
            appInfo.getAppVersionId(),
            userData?.getUserId()
        )
        return scope.call(request = request)
    }
}
