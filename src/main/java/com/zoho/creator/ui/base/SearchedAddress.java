/*
 * Holds one immutable result and converts it to and from the JSON object kept on disk.
 * getJSONValueOfAddress writes the keys displayAddress, lat and lon, and fromJSON reads the same
 * keys, so the two must change together. fromJSON is package-private and is used by
 * ZCBaseUtil.parseForSearchedAddress.
 */
package com.zoho.creator.ui.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An address found by the geocoder, with its coordinates; kept in the map's recent searches as JSON.
 */
public class SearchedAddress {

    private final String displayAddress;
    private final double lat;
    private final double lon;

    public SearchedAddress(String displayAddress, double lat, double lon) {
        this.displayAddress = displayAddress;
        this.lat = lat;
        this.lon = lon;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public JSONObject getJSONValueOfAddress() {
        JSONObject object = new JSONObject();
        try {
            object.put("displayAddress", displayAddress);
            object.put("lat", lat);
            object.put("lon", lon);
        } catch (JSONException e) {
            // Finite coordinates and a string always go into a JSONObject.
        }
        return object;
    }

    static SearchedAddress fromJSON(JSONObject object) {
        // optString gives "" and optDouble gives NaN for a missing key, so an incomplete entry
        // still builds an address instead of throwing.
        return new SearchedAddress(object.optString("displayAddress"), object.optDouble("lat"), object.optDouble("lon"));
    }

    /**
     * Lets a list or text view that shows objects through toString show the address.
     */
    @Override
    public String toString() {
        return displayAddress;
    }
}
