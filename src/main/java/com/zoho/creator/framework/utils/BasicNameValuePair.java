/*
 * Immutable request parameter that Android can pass through a Parcel: the Parcel constructor must
 * read name then value, the same order writeToParcel writes them, or the two strings come back
 * swapped.
 */
package com.zoho.creator.framework.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request parameter: a name and its value, kept in the order the builders add them.
 */
public class BasicNameValuePair implements Parcelable {

    private final String name;
    private final String value;

    public BasicNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    protected BasicNameValuePair(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints only the name, e.g. ("flag", null) gives "flag" and ("q", "a b")
        // gives "q=a b"; nothing is encoded here.
        return value == null ? name : name + "=" + value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR by name to rebuild single pairs and arrays of pairs.
     */
    public static final Creator<BasicNameValuePair> CREATOR = new Creator<BasicNameValuePair>() {
        @Override
        public BasicNameValuePair createFromParcel(Parcel in) {
            return new BasicNameValuePair(in);
        }

        @Override
        public BasicNameValuePair[] newArray(int size) {
            return new BasicNameValuePair[size];
        }
    };
}
