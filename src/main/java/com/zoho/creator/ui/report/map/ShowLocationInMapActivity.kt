/*
 * Shows one location on a Google map along with its address text. onCreate applies the theme and
 * stops early when Google Play services are unavailable. Otherwise it builds the layout and
 * toolbar and parses the coordinate extra into the latLng field. initializeMap then requests the
 * map asynchronously; once it arrives, setAddress runs after a one second delay, animates the
 * camera to the point over 1500 ms and adds the marker after another 1500 ms. When the coordinate
 * extra is null or blank, neither the address text nor the map is set up.
 */
package com.zoho.creator.ui.report.map

import android.os.Bundle
import android.os.Handler
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast

class ShowLocationInMapActivity : ZCBaseActivity() {

    /**
     * Stays null until the getMapAsync callback assigns it; setAddress checks it before using it.
     */
    private var mGoogleMap: GoogleMap? = null
    private lateinit var mapViewContainer: LinearLayout
    /**
     * Parsed coordinates, read later by the delayed setAddress callback.
     */
    private var latLng: LatLng? = null
    private lateinit var mapAddressTextView: ZCCustomTextView
    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {
    }
    override fun onCreate(savedInstanceState: Bundle?) {

        ZOHOCreator.currentApplication?.let { ZCBaseUtil.setTheme(it.themeColor, this) }
        super.onCreate(savedInstanceState)
        val errorMessage = resources.getString(R.string.common_message_unabletoloadmap)
        // When services are missing the method returns before setContentView, so no views or map
        // are created.
        if (!ZCBaseUtil.isGooglePlayServicesAvailable(this@ShowLocationInMapActivity, errorMessage)) {
            return
        }
        setContentView(R.layout.activity_mapview_plot_address)
        mapViewContainer = findViewById(R.id.mapviewContainer)
        mapAddressTextView = findViewById(R.id.mapAddressText)
        val mapLayout = layoutInflater.inflate(R.layout.google_map_layout, null)
        mapViewContainer.addView(mapLayout)
        val mToolbar: Toolbar = findViewById(R.id.toolBarStartScreen)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar, 1, resources.getString(R.string.mapview_label_selectaddress))
        setListenerForToolbarButtons(mToolbar)
        val intent = intent
        val address = intent.getStringExtra("DISPLAY_ADDRESS")
        val latLng: String? = intent.getStringExtra("ADDRESS_LAT_LNG")
        if (latLng != null && !latLng.isBlank()) {
            mapAddressTextView.text = address ?: ""
            // The extra holds latitude and longitude joined by "--zc--", so "12.5--zc--77.25"
            // gives LatLng(12.5, 77.25); a missing separator or a non-numeric part throws here.
            val addresLatLng = latLng.split("--zc--")
            this.latLng = LatLng(addresLatLng[0].toDouble(), addresLatLng[1].toDouble())
            initializeMap()
        }
    }


    private fun initializeMap() {
        // The cast assumes R.id.mapView is a SupportMapFragment in the current layout; any other
        // fragment type, or none, makes it throw.
        val map = supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        map.getMapAsync { googleMap ->
            mGoogleMap = googleMap
            if (mGoogleMap == null) {
                ZCToast.makeText(applicationContext, resources.getString(R.string.mapview_message_unabletocreatemaps), Toast.LENGTH_SHORT).show()
            } else {
                Handler().postDelayed({ setAddress() }, 1000)
            }
        }
    }

    private fun setAddress() {
        if (mGoogleMap != null) {
            // The local copy lets the nullable field be used as a non-null value inside the
            // delayed marker lambda.
            val latLng = latLng
            latLng ?: return
            val cameraPositionBuilder = CameraPosition.Builder()
            cameraPositionBuilder.target(latLng)
            cameraPositionBuilder.zoom(17f)
            cameraPositionBuilder.bearing(0f)
            cameraPositionBuilder.tilt(0f)
            mGoogleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 1500, null)
            val handler = Handler()
            // The 1500 ms delay matches the camera animation length, so the marker appears once
            // the camera reaches the point.
            handler.postDelayed( {
                val markerOptions = MarkerOptions()
                markerOptions.position(latLng)
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_record_location))
                mGoogleMap?.addMarker(markerOptions)
            }, 1500)
        }
    }

    fun setListenerForToolbarButtons(mToolbar: Toolbar) {
        val cancelContainer = mToolbar.findViewById<RelativeLayout>(R.id.backCancelActionLayout)
        cancelContainer.setOnClickListener { onBackPressed() }
    }
}
