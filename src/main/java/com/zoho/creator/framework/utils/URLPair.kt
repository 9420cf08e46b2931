/*
 * Holds a request URL together with its optional name-value parameters, API object and headers,
 * and lets Android pass it between components as a Parcelable. writeToParcel writes the url, the
 * parameter list, the ZCAPI and a header Bundle in that order, and the Parcel constructor, reached
 * through CREATOR, reads them back in the same order. Every construction, including one rebuilt
 * from a parcel, records its zcApi in ZOHOCreator.lastAccessedZCAPI. toURLString hands the whole
 * pair to ZCURL to build the encoded URL.
 */
package com.zoho.creator.framework.utils

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

class URLPair(val url: String, val nvPair: List<BasicNameValuePair>?, val zcApi: ZCAPI? = null, val headers: Map<String, String>? = null) : Parcelable {

    /**
     * This flag is not written to the parcel, so a restored instance always starts at false.
     */
    var isParsingFromString: Boolean = false

    init {
        // This also runs for the Parcel constructor, so unparcelling overwrites the global with
        // the restored value, even when that value is null.
        ZOHOCreator.lastAccessedZCAPI = zcApi
    }

    constructor(`in`: Parcel) : this(
        `in`.readString()!!,
        `in`.createTypedArrayList(BasicNameValuePair.CREATOR),
        `in`.readParcelable(ZCAPI::class.java.classLoader),
        readHeaders(`in`.readBundle())
    )

    fun toURLString(): String {
        return ZCURL.getEncodedURLString(this)
    }

    fun addParamsToParamList(params: List<BasicNameValuePair>) {
        // Parameters are only added when the backing list is mutable; on the JVM a read-only list
        // such as listOf(a, b) passes the type check too and refuses the add
        if (nvPair is MutableList<BasicNameValuePair>) {
            try {
                nvPair.addAll(params)
            } catch (e: UnsupportedOperationException) {
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeTypedList(nvPair)
        dest.writeParcelable(zcApi, flags)

        // A null header map is written as a null Bundle so that readHeaders can return null rather
        // than an empty map.
        if (headers == null) {
            dest.writeBundle(null)
        } else {
            val bundle = Bundle()
            for (entry in headers.entries) {
                bundle.putString(entry.key, entry.value)
            }
            dest.writeBundle(bundle)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<URLPair> {
        override fun createFromParcel(parcel: Parcel): URLPair {
            return URLPair(parcel)
        }

        override fun newArray(size: Int): Array<URLPair?> {
            return arrayOfNulls(size)
        }

        private fun readHeaders(bundle: Bundle?): Map<String, String>? {
            if (bundle == null) return null
            // Because writeToParcel puts only strings into the Bundle, every key should map to a
            // string here; the LinkedHashMap keeps the order that keySet yields.
            val headers = LinkedHashMap<String, String>()
            val keySet = bundle.keySet()
            for (key in keySet) {
                val string = bundle.getString(key)
                headers[key] = string!!
            }
            return headers;
        }
    }


}
