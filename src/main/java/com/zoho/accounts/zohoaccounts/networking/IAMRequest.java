/*
 * Wraps Volley's Request so every IAM call builds its URL, headers, form params and body from
 * values fixed at construction, logs each of them, and hands replies to a subclass. The
 * constructor puts GET params into the query string and installs a no-retry policy.
 * parseNetworkResponse wraps the raw bytes and headers in an IAMResponse, and deliverResponse
 * passes it to the abstract deliverIAMResponse or turns a null into an error.
 */
package com.zoho.accounts.zohoaccounts.networking;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.zoho.accounts.zohoaccounts.IAMErrorCodes;
import com.zoho.accounts.zohoaccounts.Log;
import com.zoho.accounts.zohoaccounts.URLUtils;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
abstract class IAMRequest extends Request<IAMResponse> {

    private Map<String, String> headers, params;
    private byte[] body;

    /**
     * Static because it runs inside the super(...) call, before the instance exists. Only GET
     * requests carry params in the URL; other methods leave them for getParams, which Volley uses
     * to build a form body.
     */
    private static String buildUrl(int method, String url, Map<String, String> params) {
        Uri uri = Uri.parse(url);
        if (method == Method.GET && (params != null && !params.isEmpty())) {
            uri = URLUtils.appendParamMap(uri, params);
        }
        Log.networkLog(getMethodAsString(method) + " - " + uri.toString());
        return uri.toString();
    }

    /**
     * Used only for the log line; an unknown method code prints as its number after a marker.
     */
    private static String getMethodAsString(int method) {
        switch (method) {
            case Method.GET:
                return "GET";
            case Method.PUT:
                return "PUT";
            case Method.DELETE:
                return "DELETE";
            case Method.POST:
                return "POST";
            default:
                return "???? " + method;
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> params = new HashMap<>(super.getHeaders());
        if (this.params != null && !this.params.isEmpty()) {
            Log.networkLog("PARAMS:\n" + this.params.toString());
            params.putAll(this.params);
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headerParams = new HashMap<>(super.getHeaders());
        // Caller headers overwrite same-named base entries, and the merged map is logged only when
        // caller headers exist.
        if (this.headers != null && !this.headers.isEmpty()) {
            headerParams.putAll(this.headers);
            Log.networkLog("REQUEST HEADERS:\n" + headerParams.toString());
        }
        return headerParams;
    }

    IAMRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
               byte[] body, Response.ErrorListener listener) {
        super(method, buildUrl(method, url, params), listener);
        this.headers = headers;
        this.params = params;
        this.body = body;
        setPolicies();
    }

    private void setPolicies() {
        // A 60 second timeout with a retry count of zero, so a failed or slow call is reported
        // once instead of being resent.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setShouldRetryServerErrors(false);
    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body != null) {
            // A supplied body is sent Base64-encoded without line breaks rather than as raw bytes;
            // with no body, Volley's default (built from getParams) is used.
            byte[] encode = Base64.encode(body, Base64.NO_WRAP);
            Log.networkLog(new String(encode));
            return encode;
        }
        return super.getBody();
    }

    @Override
    protected Response<IAMResponse> parseNetworkResponse(NetworkResponse response) {
        // The reply is passed on with the request's cache entry and is not parsed here, so a
        // malformed payload only shows up when callers read the string.
        return Response.success(new IAMResponse(response.data, response.headers), getCacheEntry());

    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
        error.printStackTrace();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return super.getRetryPolicy();
    }

    abstract void deliverIAMResponse(IAMResponse iamResponse);


    @Override
    protected void deliverResponse(IAMResponse iamResponse) {
        if (iamResponse != null) {
            Log.networkLog("RESPONSE " + iamResponse.getStringResponse());
            Log.networkLog("RESPONSE HEADER:\n" + iamResponse.getHeader());
            deliverIAMResponse(iamResponse);
        } else {
            // A null response goes down the error path, named after the invalid JSON error code.
            deliverError(new VolleyError(IAMErrorCodes.invalid_json_response.name()));
        }
    }
}
