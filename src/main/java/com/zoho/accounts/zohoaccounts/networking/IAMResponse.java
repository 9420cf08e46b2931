/*
 * Holds a reply's raw body bytes and headers; getStringResponse decodes the bytes with the
 * platform default charset on each call.
 */
package com.zoho.accounts.zohoaccounts.networking;

import java.util.Map;

public final class IAMResponse {
    private byte[] data;
    private Map<String, String> header;

    public String getStringResponse() {
        return new String(data);
    }

    public Map<String, String> getHeader() {
        return header;
    }

    IAMResponse(byte[] data, Map<String, String> header) {
        this.data = data;
        this.header = header;
    }
}
