/*
 * Adds a success callback to the shared request base: the base class turns each network reply into
 * an IAMResponse and calls deliverIAMResponse, which forwards it to the SuccessListener given at
 * construction, while failures go to the Volley error listener.
 */
package com.zoho.accounts.zohoaccounts.networking;

import com.android.volley.Response;

import java.util.Map;

public class IAMAsyncRequest extends IAMRequest {

    private SuccessListener successListener = null;

    IAMAsyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                    byte[] body, Response.ErrorListener errorListener,
                    SuccessListener successListener) {
        super(method, url, params, headers, body, errorListener);
        this.successListener = successListener;
    }

    IAMAsyncRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                    Response.ErrorListener errorListener, SuccessListener
                            successListener) {
        // Without a body argument the body stays null, so the base class falls back to Volley's
        // default body.
        this(method, url, params, headers, null, errorListener, successListener);
    }


    @Override
    void deliverIAMResponse(IAMResponse iamResponse) {
        if (successListener != null) {
            successListener.onSuccess(iamResponse);
        }
    }
}
