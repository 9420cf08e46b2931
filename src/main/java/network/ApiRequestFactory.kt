/*
 * Builds ApiRequest objects for the SDK's backend endpoints. Each method follows the same steps:
 * it creates a RequestBuilder with an endpoint path, fills a fresh header map and query-parameter
 * map, optionally sets a text body or a multipart attachment, and returns build(). The object
 * holds no fields, so calls share no state and need no particular order. Most paths start with
 * /sdk/v1 followed by portalId and projectID. The exception request uses /hsdk/v1, and one
 * engagement request uses a fixed path with no portal, project, app-version or framework values.
 * Where an isDebug flag exists, it switches the path to a debug variant.
 */
package network

import app.usersync.DeviceInfo
import network.ApiRequest.Attachment
import network.ApiRequest.RequestBuilder
import java.net.URLEncoder
import java.util.HashMap

object ApiRequestFactory {

    /**
     * Sends the attachment as multipart content rather than a text body. feedId is a Long turned
     * into its decimal string, so 42L is sent as feedid "42".
     */
    fun buildAddAttachmentRequest(
        authToken: String,
        mapid: String,
        apid: String,
        feedId: Long,
        portalId: String,
        projectID: String,
        attachment: Attachment,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {

        // portalId and projectID are inserted into the path unencoded. For example, portalId "p1"
        // and projectID "42" give "/sdk/v1/p1/42/feedback/addattachment". A slash inside either
        // value would add extra path segments.
        val requestBuilder =
            RequestBuilder("/sdk/v1/$portalId/$projectID/feedback/addattachment")
        // A HashMap keeps no iteration order, so the order of the puts below carries no meaning.
        // Each key is written once, so nothing is overwritten.
        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        queryParams["feedid"] = feedId.toString()
        requestBuilder.setQueryParams(queryParams)
        // This is the only method here that calls setMultipart, and it never calls setBody.
        requestBuilder.setMultipart(attachment)
        return requestBuilder.build()
    }

    /**
     * The feedback content travels in the feedinfo query parameter, not in a body; this method
     * never calls setBody. Defaulted parameters are mixed in among required ones, so a caller who
     * skips a default must name the later arguments.
     */
    fun buildAddFeedbackRequest(
        authToken: String,
        mapid: String,
        apid: String,
        guestMam: String? = null,
        encoding: String = "application/gzip",
        deviceId: String? = null,
        anonDeviceId: String? = null,
        customerGroupId: String? = null,
        userId: String? = null,
        feedInfo: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {

        val requestBuilder =
            RequestBuilder("/sdk/v1/$portalId/$projectID/feedback/add")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid

        // When guestMam is null the header is left out entirely, rather than being sent empty.
        if (guestMam != null)
            headers["guestmam"] = guestMam

        // The Content-Encoding header defaults to "application/gzip". It is set even though no
        // body is attached, and nothing in this method compresses any data.
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        // This is the only value in the factory passed through URLEncoder before being stored.
        // Form encoding turns spaces into '+' and '&' into "%26", so "a b&c" is stored as
        // "a+b%26c". Every other parameter is stored exactly as given.
        queryParams["feedinfo"] = URLEncoder.encode(feedInfo)

        // Each optional identifier is added only when it is non-null. Both deviceId and
        // anonDeviceId can be sent together, and if all four are null none of these keys appear.
        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId
        if (userId != null)
            queryParams["userid"] = userId

        requestBuilder.setQueryParams(queryParams)

        return requestBuilder.build()
    }

    /**
     * Unlike every other method in this object, this one sets no Authorization header. It
     * identifies the caller through the mapid, apid and uuid headers and passes requestBody
     * through unchanged.
     */
    fun buildBearerTokenRequest(
        mapid: String,
        apid: String,
        uuid: String,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/app/bearertoken")

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        requestBuilder.setQueryParams(queryParams)

        val headers = HashMap<String, String>()
        headers["mapid"] = mapid
        headers["apid"] = apid
        headers["uuid"] = uuid
        requestBuilder.setHeaders(headers)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * deviceId is required here and always sent. customerGroupId is nullable but has no default,
     * so every caller must pass it explicitly, even as null; a null value leaves customergroupid
     * out.
     */
    fun buildGetUpdatesRequest(
        authToken: String,
        mapid: String,
        apid: String,
        deviceId: String,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String,
        customerGroupId: String?
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/getupdates")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["deviceid"] = deviceId
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId

        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId

        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)

        return requestBuilder.build()
    }

    /**
     * This request has no body. status is always the literal "register", and notificationid
     * travels as a header, not a query parameter.
     */
    fun buildPushDeviceRegistrationRequest(
        authToken: String,
        mapId: String,
        apId: String,
        notificationId: String,
        deviceId: String?,
        anonDeviceId: String?,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/pushnotification/device")

        val queryParams = HashMap<String, String>()
        queryParams["status"] = "register"
        // Both device ids are optional. If both are null, the request carries neither id.
        if (deviceId != null)
            queryParams["deviceid"] = deviceId

        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        queryParams["frameworkid"] = frameworkId
        queryParams["appversionid"] = appVersionId
        requestBuilder.setQueryParams(queryParams)

        val headers = HashMap<String, String>()
        headers["mapid"] = mapId
        headers["apid"] = apId
        headers["notificationid"] = notificationId
        headers["Authorization"] = authToken
        requestBuilder.setHeaders(headers)

        return requestBuilder.build()
    }

    /**
     * isAnonRequired is sent as Boolean.toString(), so it is either "true" or "false".
     * deviceStatus is passed through unchecked.
     */
    fun buildDeviceAddRequest(
        authToken: String,
        mapid: String,
        apid: String,
        uuid: String,
        isAnonRequired: Boolean,
        deviceStatus: String,
        deviceId: String?,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/device/add")

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        queryParams["isanonrequired"] = isAnonRequired.toString()
        queryParams["devicestatus"] = deviceStatus

        // deviceId is optional for device registration and is added only when it is non-null.
        if (deviceId != null)
            queryParams["deviceid"] = deviceId

        requestBuilder.setQueryParams(queryParams)

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        // As in the bearer-token request, a uuid header is sent, but here an Authorization header
        // is sent alongside it.
        headers["uuid"] = uuid
        requestBuilder.setHeaders(headers)

        requestBuilder.setBody(requestBody)

        return requestBuilder.build()
    }

    /**
     * deviceId is required and always sent. userId has a default of null but comes before required
     * parameters, so callers who rely on the default must pass later arguments by name.
     */
    fun buildUserRegisterRequest(
        authToken: String,
        mapid: String,
        apid: String,
        deviceId: String,
        userId: String? = null,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/user/register")

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        queryParams["deviceid"] = deviceId

        if (userId != null)
            queryParams["userid"] = userId
        requestBuilder.setQueryParams(queryParams)

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        requestBuilder.setHeaders(headers)

        requestBuilder.setBody(requestBody)

        return requestBuilder.build()
    }

    fun buildLogAddRequest(
        isDebug: Boolean = false,
        authToken: String,
        mapid: String,
        apid: String,
        encoding: String = "application/gzip",
        deviceId: String? = null,
        anonDeviceId: String? = null,
        customerGroupId: String? = null,
        userId: String? = null,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        // isDebug only changes the path. For example, portalId "p" and projectID "q" give
        // "/sdk/v1/p/q/debug/log/add" when isDebug is true and "/sdk/v1/p/q/log/add" when it is
        // false.
        val requestBuilder =
            RequestBuilder(
                if (isDebug) {
                    "/sdk/v1/$portalId/$projectID/debug/log/add"
                } else {
                    "/sdk/v1/$portalId/$projectID/log/add"
                }
            )

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        // Content-Encoding takes the given encoding, which defaults to "application/gzip".
        // requestBody is passed to setBody as is; this method does not compress it.
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId

        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId
        if (userId != null)
            queryParams["userid"] = userId

        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * Same header and identifier handling as buildLogAddRequest, plus optional retry metadata.
     * attempt, firstAttemptTime and lastSentTime are sent as decimal strings and are omitted when
     * they are null.
     */
    fun buildEngagementAddRequest(
        isDebug: Boolean = false,
        authToken: String,
        mapid: String,
        apid: String,
        encoding: String = "application/gzip",
        deviceId: String? = null,
        anonDeviceId: String? = null,
        customerGroupId: String? = null,
        userId: String? = null,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String,
        attempt: Int? = null,
        firstAttemptTime: Long? = null,
        lastSentTime: Long? = null
    ): ApiRequest {
        // The isDebug choice works as in the log request: true inserts a "debug" segment before
        // "engagement/add".
        val requestBuilder =
            RequestBuilder(
                if (isDebug) {
                    "/sdk/v1/$portalId/$projectID/debug/engagement/add"
                } else {
                    "/sdk/v1/$portalId/$projectID/engagement/add"
                }
            )

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)
        val queryParams = HashMap<String, String>()

        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId

        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId

        if (userId != null)
            queryParams["userid"] = userId
        if (attempt != null)
            queryParams["attempt"] = attempt.toString()
        if (firstAttemptTime != null)
            queryParams["firstattempttime"] = firstAttemptTime.toString()
        // lastSentTime is sent under the short key "lst", not a key spelled out from its name. The
        // server-side name must match this key exactly.
        if (lastSentTime != null)
            queryParams["lst"] = lastSentTime.toString()

        // Only debug requests try to attach a device name. If DeviceInfo.getDeviceName() returns
        // null, devicename is left out and the request is still built.
        if (isDebug) {
            val deviceName = DeviceInfo.getDeviceName()
            if (deviceName != null) {
                queryParams["devicename"] = deviceName
            }
        }

        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * exceptionType becomes the last path segment without encoding, under the /hsdk/v1 prefix
     * rather than /sdk/v1. identifier is required and always sent as a query parameter.
     */
    fun buildExceptionRequest(
        isDebug: Boolean = false,
        exceptionType: String,
        authToken: String,
        mapid: String,
        apid: String,
        encoding: String = "application/gzip",
        identifier: String,
        deviceId: String? = null,
        anonDeviceId: String? = null,
        customerGroupId: String? = null,
        userId: String? = null,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String,
        attempt: Int? = null,
        firstAttemptTime: Long? = null,
        lastSentTime: Long? = null
    ): ApiRequest {
        // For example, with portalId "p", projectID "q" and exceptionType "crash", a non-debug
        // call builds "/hsdk/v1/p/q/exception/crash". A debug call builds
        // "/hsdk/v1/p/q/debug/exception/crash".
        val requestBuilder =
            RequestBuilder(
                if (isDebug) {
                    "/hsdk/v1/$portalId/$projectID/debug/exception/$exceptionType"
                } else {
                    "/hsdk/v1/$portalId/$projectID/exception/$exceptionType"
                }
            )

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["identifier"] = identifier

        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId
        if (userId != null)
            queryParams["userid"] = userId

        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        if (attempt != null)
            queryParams["attempt"] = attempt.toString()
        if (firstAttemptTime != null)
            queryParams["firstattempttime"] = firstAttemptTime.toString()
        if (lastSentTime != null)
            queryParams["lst"] = lastSentTime.toString()

        // The device-name handling mirrors the engagement request: it applies only when isDebug is
        // true and is skipped when the name is null.
        if (isDebug) {
            val deviceName = DeviceInfo.getDeviceName()
            if (deviceName != null) {
                queryParams["devicename"] = deviceName
            }
        }

        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * Uses a fixed path with no portalId or projectID, and sends neither appversionid nor
     * frameworkid. It has no isDebug variant and never adds devicename. Its optional identifiers
     * and retry metadata are handled the same way as in buildEngagementAddRequest, including the
     * "lst" key.
     */
    fun buildZennonixEngagementRequest(
        authToken: String,
        mapid: String,
        apid: String,
        encoding: String = "application/gzip",
        deviceId: String? = null,
        anonDeviceId: String? = null,
        customerGroupId: String? = null,
        userId: String? = null,
        requestBody: String,
        attempt: Int? = null,
        firstAttemptTime: Long? = null,
        lastSentTime: Long? = null,
    ): ApiRequest {
        // The path string is a constant, so every call targets the same endpoint no matter which
        // ids are passed.
        val requestBuilder = RequestBuilder("/sdk/api/zennonix/v1_1/engagement/add")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()

        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        if (customerGroupId != null)
            queryParams["customergroupid"] = customerGroupId
        if (userId != null)
            queryParams["userid"] = userId
        if (attempt != null)
            queryParams["attempt"] = attempt.toString()
        if (firstAttemptTime != null)
            queryParams["firstattempttime"] = firstAttemptTime.toString()
        if (lastSentTime != null)
            queryParams["lst"] = lastSentTime.toString()

        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * encoding is the first parameter and has a default. Positional calls therefore cannot skip
     * it, and callers who want the default must name the arguments that follow.
     */
    fun buildChannelAddRequest(
        encoding: String = "application/gzip",
        authToken: String,
        mapId: String,
        apId: String,
        requestBody: String,
        deviceId: String?=null,
        anonDeviceId: String?=null,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/channel/add")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapId
        headers["apid"] = apId
        headers["Content-Encoding"] = encoding
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        // Either device id may be absent. appversionid and frameworkid are always sent.
        if (deviceId != null)
            queryParams["deviceid"] = deviceId
        if (anonDeviceId != null)
            queryParams["anondeviceid"] = anonDeviceId
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * anonDeviceId is required here and always sent as the anondeviceid query parameter. This
     * differs from the other methods, where it is optional.
     */
    fun buildAnonDeviceUpdateRequest(
        authToken: String,
        mapid: String,
        apid: String,
        anonDeviceId: String,
        requestBody: String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/anondevice/update")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        queryParams["anondeviceid"] = anonDeviceId
        requestBuilder.setQueryParams(queryParams)
        requestBuilder.setBody(requestBody)
        return requestBuilder.build()
    }

    /**
     * This request has no body. deviceid and devicestatus are both required, and deviceStatus goes
     * into the query exactly as given.
     */
    fun buildDeviceConsentUpdateRequest(
        authToken: String,
        mapid: String,
        apid: String,
        deviceId: String,
        deviceStatus:String,
        portalId: String,
        projectID: String,
        frameworkId: String,
        appVersionId: String
    ): ApiRequest {
        val requestBuilder = RequestBuilder("/sdk/v1/$portalId/$projectID/device/updateconsent")

        val headers = HashMap<String, String>()
        headers["Authorization"] = authToken
        headers["mapid"] = mapid
        headers["apid"] = apid
        requestBuilder.setHeaders(headers)

        val queryParams = HashMap<String, String>()
        queryParams["appversionid"] = appVersionId
        queryParams["frameworkid"] = frameworkId
        queryParams["deviceid"] = deviceId
        queryParams["devicestatus"] = deviceStatus
        requestBuilder.setQueryParams(queryParams)
        // The returned request carries only headers, query parameters and the path. Both setBody
        // and setMultipart are left uncalled.
        return requestBuilder.build()
    }
}
