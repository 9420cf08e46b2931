/*
 * Looks up latitude and longitude for an address string off the main thread and shows the result
 * in an address field's views. onPreExecute swaps the location icon for a progress bar,
 * doInBackground geocodes the address and writes the coordinates into recValue, and onPostExecute
 * restores the icon, shows text and styling for found or missing coordinates, then hands control
 * back to the fragment. The latlng field carries the geocoder result from the background step to
 * the post step, with an empty string meaning nothing was found.
 */
package com.zoho.creator.ui.form

import android.os.AsyncTask
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView

class CaptureGeoCoordinatesTask(private val mActivity: AppCompatActivity?, private val address: String?, private val zcField: ZCField, private val prevRecValue: ZCRecordValue, private val recValue: ZCRecordValue, private val fieldLinearlayout: LinearLayout, private val fragment: FormFragment) : AsyncTask<Any?, Any?, Any?>() {
    private var latlng: String = ""

    protected override fun onPreExecute() {
        // Skips showing the loader when the activity is finishing or the task was cancelled before
        // it started.
        if (!mActivity!!.isFinishing && !isCancelled) {
            super.onPreExecute()
            if (zcField.isAdjustLocation) {
                val bar: ProgressBar = fieldLinearlayout.findViewById(R.id.addressLoader) as ProgressBar
                val locationIcon: ZCCustomTextView = fieldLinearlayout.findViewById(R.id.location_icon) as ZCCustomTextView
                bar.setVisibility(View.VISIBLE)
                locationIcon.visibility = View.GONE
            }
        }
    }

    override fun doInBackground(vararg objects: Any?): Any? {
        if (isCancelled) {
            return null
        }
        // The address-changed flag is cleared before the lookup, so it is reset even when the
        // geocoder finds nothing.
        prevRecValue.setAddressValueChange(false)
        latlng = ZCBaseUtil.getLatLongFromGeocoder(address)
        if (latlng.length != 0) {
            // geocoder result is "latitude, longitude"
            val latlng: Array<String> = latlng.split(", ".toRegex()).toTypedArray()
            // For a result of "12.97, 77.59" the split yields ["12.97", "77.59"], so index 0
            // becomes latitude and index 1 longitude.
            recValue.setLatitude(latlng[0])
            recValue.setLongitude(latlng[1])
        } else {
            // Blank coordinates replace any earlier ones when the geocoder returns an empty
            // string.
            recValue.setLatitude("")
            recValue.setLongitude("")
        }
        return null
    }

    protected override fun onPostExecute(result: Any?) {
        // A cancelled task leaves the loader visible and does not call startPendingOnUserInput.
        if (isCancelled) {
            return
        }
        if (zcField.isAdjustLocation) {
            val fieldValueLatLng: ZCCustomTextView = fieldLinearlayout.findViewById(R.id.fieldValueLatLng) as ZCCustomTextView
            val locationIcon: ZCCustomTextView = fieldLinearlayout.findViewById(R.id.location_icon) as ZCCustomTextView
            val latLngValueInfo: ZCCustomTextView = fieldLinearlayout.findViewById(R.id.latLngValueInfo) as ZCCustomTextView
            val backgroundForLatLong: View = fieldLinearlayout.findViewById(R.id.backgroundForLatLong)
            val addressLoader: ProgressBar = fieldLinearlayout.findViewById(R.id.addressLoader) as ProgressBar
            addressLoader.visibility = View.GONE
            locationIcon.visibility = View.VISIBLE
            if (latlng.length > 0) {
                fieldValueLatLng.text = latlng
                latLngValueInfo.text = mActivity!!.getResources().getString(R.string.form_addressfield_label_adjustlocationtoimproveaccuracy)
                latLngValueInfo.setTextColor(mActivity!!.getResources().getColor(R.color.address_field_lat_lng_info_text_color))
                // A non-empty result still gets the disabled icon color and plain background
                // unless both stored coordinates pass isValidCoordinate.
                if (ZCBaseUtil.isValidCoordinate(recValue.getLatitude())&& ZCBaseUtil.isValidCoordinate(recValue.getLongitude())) {
                    locationIcon.setTextColor(ZCBaseUtil.getThemeColor(mActivity))
                    backgroundForLatLong.background = mActivity!!.getResources().getDrawable(R.drawable.bg_border_address_lat_lng_in_form)
                } else {
                    locationIcon.setTextColor(mActivity!!.getResources().getColor(R.color.address_field_location_icon_disabled_color))
                    backgroundForLatLong.background = mActivity!!.getResources().getDrawable(R.drawable.bg_address_lat_lng_in_form)
                }
            } else {
                fieldValueLatLng.text = ""
                backgroundForLatLong.background = mActivity!!.getResources().getDrawable(R.drawable.bg_address_lat_lng_in_form)
                locationIcon.setTextColor(mActivity!!.getResources().getColor(R.color.address_field_location_icon_disabled_color))
                // With no coordinates, a non-empty address means the lookup failed, while a null
                // or empty address means nothing has been entered yet; each gets its own message.
                if (address != null && address.length > 0) {
                    latLngValueInfo.setText(mActivity!!.getResources().getString(R.string.form_addressfield_label_mapserviceunabletofindaddress))
                    latLngValueInfo.setTextColor(mActivity!!.getResources().getColor(R.color.address_field_location_not_found_text_color))
                    fragment.startPendingOnUserInput()
                    // Returning here keeps startPendingOnUserInput from running a second time at
                    // the end of the method.
                    return
                } else {
                    latLngValueInfo.setText(mActivity!!.getResources().getString(R.string.form_addressfield_label_enteraddresstoplotonmap))
                    latLngValueInfo.setTextColor(mActivity!!.getResources().getColor(R.color.address_field_lat_lng_info_text_color))
                }
            }
        }
        // Reached on every non-cancelled run except the address-not-found branch, which makes the
        // same call itself.
        fragment.startPendingOnUserInput()
    }
}
