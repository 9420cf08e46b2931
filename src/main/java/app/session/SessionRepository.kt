/*
 * Obtains a session token and stores it on the device. buildPayload builds the JSON request in one
 * of two ways: from the sessionToken claim of the current token, or, when that claim is unusable,
 * from stored device details. requestSession sends the payload. storeToken either persists the
 * returned token or calls reset on certain rejections. refreshTokenAndRetry chains these steps and
 * retries once on some statuses. The JwtToken passed in is changed in place and written back
 * through updateAuth, so callers see its new token and time.
 */
package app.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import app.config.FeatureFlags
import app.core.ModuleRegistry
import app.storage.ZennonixDBWrapper
import app.storage.ZennonixResetter
import com.zoho.zennonix.core.f_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiCaller
import network.ApiRequestFactory
import network.ApiResponse
import org.json.JSONArray
import org.json.JSONObject

class SessionRepository(
    private val context: Context,
    private val zennonixDB: ZennonixDBWrapper,
    private val featureFlags: FeatureFlags,
    private val zennonixNetwork: ApiCaller,
    private val preferences: SharedPreferences,
    private val resetManager: ZennonixResetter
) {
    /**
     * Every failure returns the default response from ApiResponse.factory.create() instead of
     * propagating, so callers can only judge the outcome by its status.
     */
    private suspend fun requestSession(requestBody: JSONObject): ApiResponse {
        // When either f_2.D or f_2.R yields null, no request is sent at all.
        val publicKey = f_2.D(preferences)?.run { f_2.R(context, this) }
            ?: return ApiResponse.factory.create()
        return try {
            zennonixNetwork.execute(
                ApiRequestFactory.buildBearerTokenRequest(
                    f_2.x(context),
                    f_2.f(context),
                    publicKey,
                    requestBody.toString().run { f_2.w(context, this) },
                    f_2.L(),
                    f_2.C(),
                    f_2.v(context),
                    f_2.j(context)
                )
            )
        } catch (e: Throwable) {
            return ApiResponse.factory.create()
        }
    }

    /**
     * Any exception here returns null, including a token with no second segment or a claim without
     * sessionToken. A null from the f_2.Q or f_2.R step instead falls through to the stored-device
     * path.
     */
    suspend fun buildPayload(jwt: JwtToken): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val payload = JSONObject().apply {
                put("appversionid", f_2.j(context))
                put("aaid", f_2.d(context))
            }

            if (jwt.token != "") {
                // JWT segments are base64url, so '-' and '_' are turned back into '+' and '/'
                // before Base64.DEFAULT decodes them. For a token "a.b.c", only "b" is decoded.
                JSONObject(
                        String(
                            Base64.decode(
                                jwt.token.split(".")[1].replace('-', '+').replace('_', '/'),
                                Base64.DEFAULT
                            ),
                            Charsets.UTF_8
                        )
                    )
                    .getString("sessionToken")
                    .run { f_2.Q(context, this) }
                    ?.run { payload.put("sessionToken", f_2.R(context, this)) }
                    ?.run {
                        // For anonymous tokens, the deviceid key carries anonDeviceId and the
                        // anondeviceid key carries deviceId, with time added. The fallback path
                        // below uses the same mapping.
                        when (jwt.isAnonymous) {
                            true -> {
                                payload.put("deviceid", jwt.anonDeviceId)
                                payload.put("anondeviceid", jwt.deviceId)
                                payload.put("time", jwt.time)
                            }

                            false -> {
                                payload.put("deviceid", jwt.deviceId)

                                // On this path user ids are sent unchecked, and the userids key is
                                // left out when the list is empty.
                                if (jwt.userIds.isNotEmpty())
                                    JSONArray().apply {
                                        jwt.userIds.forEach { uid -> put(uid) }
                                    }
                                        .run { payload.put("userids", this) }
                            }
                        }
                    }
                        ?.run { return@withContext payload }
            }

            // Without a usable session token the payload is built from the stored device details.
            f_2.S(zennonixDB) {
                    // A null lookup means no stored record for the device, and the whole payload
                    // is abandoned.
                    it.H().findByDeviceId(if(jwt.isAnonymous) jwt.anonDeviceId else jwt.deviceId)
                }
                ?: return@withContext null

            // A missing uuid also abandons the payload. Otherwise the uuid is stored after passing
            // through f_2.R.
            f_2.S(zennonixDB) { it.H().getUuid() }
                ?.run { payload.put("uuid", f_2.R(context, this)) }
                ?: return@withContext null

            when (jwt.isAnonymous) {
                true -> {
                    payload.put("deviceid", jwt.anonDeviceId)
                    payload.put("anondeviceid", jwt.deviceId)
                    payload.put("time", jwt.time)
                }

                false -> {
                    payload.put("deviceid", jwt.deviceId)

                    // Unlike the token path, an id is kept only if fetchUser finds the user and it
                    // is not deleted. With ids ["7","8"] and user 8 deleted, only ["7"] is sent.
                    // If no id survives, userids is omitted.
                    if (jwt.userIds.isNotEmpty())
                        JSONArray().run {
                            jwt.userIds.forEach { uid ->
                                ModuleRegistry.userManager().fetchUser(uid).takeIf {
                                    it != null && it.isDeleted == false
                                }?.run {
                                    put(uid)
                                }
                            }

                            if (length() > 0) payload.put("userids", this)
                        }
                }
            }

            return@withContext payload
        } catch (throwable: Throwable) {
            return@withContext null
        }
    }

    /**
     * The key read depends on the token kind: anon_token for anonymous tokens, token otherwise. A
     * non-empty value updates jwt.time and jwt.token and persists them. An empty value is returned
     * as-is without saving, so a success with no token yields an empty string, not null.
     */
    suspend fun storeToken(response: ApiResponse, jwt: JwtToken): String? =
        withContext(Dispatchers.IO) {
            // Only a successful response carries a token to store.
            if (response.isSuccess) {
                (if (jwt.isAnonymous) response.data.optString("anon_token")
                else response.data.optString("token"))
                    .run {
                        if (length > 0) {
                            jwt.time = f_2.o()
                            jwt.token = this

                            f_2.S(zennonixDB) { it.K().updateAuth(jwt) }
                        }

                        return@withContext this
                    }
            } else {
                // Only INVALID_DATA and INVALID_ATTEMPT trigger a reset; every other failure just
                // returns null.
                when (response.status) {
                    ApiResponse.ResponseStatus.INVALID_DATA,
                    ApiResponse.ResponseStatus.INVALID_ATTEMPT -> resetManager.reset()
                    else -> Unit
                }

                return@withContext null
            }
        }

    suspend fun refreshTokenAndRetry(jwt: JwtToken): String? = withContext(Dispatchers.IO) {
        buildPayload(jwt)?.run {
            // The payload was built before this line, so it still used the old token's claim. From
            // here on, the database holds an empty token even if the request fails.
            jwt.token = ""
            f_2.S(zennonixDB) { it.K().updateAuth(jwt) }

            requestSession(this).run {
                when (status) {
                    ApiResponse.ResponseStatus.REFRESH_TOKEN_EXPIRED -> {
                        // Because jwt.token is now empty, the rebuild always takes the
                        // stored-device path in buildPayload.
                        val firstRetryPayload = buildPayload(jwt) ?: return@withContext null

                        val firstRetryResponse = requestSession(firstRetryPayload)
                        return@withContext storeToken(firstRetryResponse, jwt)
                    }

                    ApiResponse.ResponseStatus.INVALID_DATA -> {
                        var retryRequired = false

                        // Only ids that parse as Long are passed to deleteUser. With ids
                        // ["12","guest"], user 12 is deleted, "guest" is skipped, and a retry
                        // follows.
                        jwt.userIds.forEach { uid ->
                            try {
                                uid.toLong()
                                ModuleRegistry.userManager().deleteUser(uid)
                                retryRequired = true
                            } catch (exception: Exception) {
                                return@forEach
                            }
                        }

                        if (!retryRequired) {
                            // When nothing was deleted, the INVALID_DATA response goes to
                            // storeToken, which calls reset.
                            return@withContext storeToken(this, jwt)
                        } else {
                            val invalidDataRetryPayload =
                                buildPayload(jwt) ?: return@withContext null

                            // Only one retry is made, and its response, whatever its status, goes
                            // straight to storeToken.
                            val invalidDataRetryResponse = requestSession(invalidDataRetryPayload)
                            return@withContext storeToken(invalidDataRetryResponse, jwt)
                        }
                    }

                    else -> return@withContext storeToken(this, jwt)
                }
            }
        } ?: return@withContext null
    }
}
