/*
 * Shows a map centred on a record's stored latitude and longitude, lets the user pan so that the
 * camera centre becomes the chosen point, and returns that point to the caller. onCreate reads the
 * record from ZCBaseUtil's user objects and requests the map asynchronously. setInitialLoc runs
 * both there and in the map-ready callback, so whichever finishes last finds initialLoc and
 * googleMap both set. Tapping the current-location row goes through a permission check, then
 * MCLocation updates, then a listener that moves the camera and drops a marker. Permission grants
 * and activity results re-enter that same entry point using the stored request mode and flag.
 */
package com.zoho.creator.ui.form

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.utils.JSONParserKt
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.AppPermissionsUtil
import com.zoho.creator.ui.base.MCLocation
import com.zoho.creator.ui.base.ZCBaseActivity
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.base.ZCToast

class AdjustLocationForAddressActivity : ZCBaseActivity() {
    private var mToolbar: Toolbar? = null
    private var mapLayout: RelativeLayout? = null
    private var googleMap: GoogleMap? = null
    var mLocation: MCLocation? = null
        private set
    private var initialLoc: LatLng? = null
    private var current_loc_marker: Marker? = null
    /**
     * Request mode handed to the permission check and stored for retries; the current-location row
     * sets 210, and only in that mode does a location fix move the camera.
     */
    private var locationPermissionRequestMode = 208
    private lateinit var locationListenerInterface: MCLocation.MCLocationListener
    private var lastKnownLocation: LatLng? = null
    /**
     * Keeps the flag from the last request so retries after a permission grant or activity result
     * pass the same value to startLocationUpdates.
     */
    private var isActivityOnLoadBooleanValueForMCLocation = true
    /**
     * Stays false until the first camera-idle event, which is skipped. lastKnownLocation is
     * therefore null until a later idle event, and confirming before then returns no coordinates.
     */
    private var isGetLocation = false
    private var updateLocationView: ZCCustomTextView? = null
    private var latTextView: ZCCustomTextView? = null
    private var lngTextView: ZCCustomTextView? = null
    private var currentLocation: RelativeLayout? = null
    private var latLngLayout: LinearLayout? = null

    override fun onToggleOfflineAndOnlineMode(isOfflineMode: Boolean, isNetworkAvailable: Boolean) {

    }

   /**
    * The theme is applied before super.onCreate so that inflated views pick it up. Either early
    * return leaves the activity without a layout or a map.
    */
   override fun onCreate(savedInstanceState: Bundle?) {
        val creatorApplication = ZOHOCreator.currentApplication
        if (creatorApplication != null) {
            ZCBaseUtil.setTheme(creatorApplication.getThemeColor(), this)
        }
        super.onCreate(savedInstanceState)
        if (!ZCBaseUtil.isGooglePlayServicesAvailable(this, this.getResources().getString(R.string.common_message_unabletoloadmap))) {
            return
        }
        if (ZCBaseUtil.startAppFromSplashIfAppKilled(this)) {
            return
        }

        setContentView(R.layout.activity_mapview_adjust_loation)
        mapLayout = this.findViewById<View>(R.id.layout_for_map) as RelativeLayout
        // The map layout is inflated into the container before initializeMap, which looks the map
        // fragment up by id.
        val mapView = layoutInflater.inflate(R.layout.google_map_layout, null)
        mapLayout!!.addView(mapView)
        mToolbar = findViewById<View>(R.id.toolBar_activity) as Toolbar
        this.setSupportActionBar(mToolbar)
        mToolbar!!.title = ""

        ZCBaseUtil.setTitleBarFromTheme(this, mToolbar!!, 1, "")
        setListenerForToolbarButtons(mToolbar)
        val actionBarTitleTextView = findViewById<View>(R.id.actionBarTitle) as ZCCustomTextView
        actionBarTitleTextView.setText(resources.getString(R.string.mapview_label_selectaddress))
        latLngLayout = findViewById<View>(R.id.latLngLayout) as LinearLayout
        latTextView = findViewById<View>(R.id.latitudeTextView) as ZCCustomTextView
        lngTextView = findViewById<View>(R.id.longitudeTextView) as ZCCustomTextView
        updateLocationView = findViewById<View>(R.id.updateLocationView) as ZCCustomTextView
        currentLocation = findViewById<View>(R.id.currentLocationLayout) as RelativeLayout
        val currentLoccationIcon = findViewById<View>(R.id.current_location_icon) as ZCCustomTextView
        val currentLocationFab = findViewById<View>(R.id.floatingActionBtnCurrentLocation) as FloatingActionButton

        // mutate() gives this view its own drawable state, so recolouring it does not change other
        // views that share the same background resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val shape = updateLocationView!!.background as GradientDrawable
            shape.mutate()
            shape.setColor(ZCBaseUtil.getThemeColor(this))
        }
        // Instance reference of the Mapview Fragment and set default values
        initializeMap()

        // Each callback detaches this listener from MCLocation, so a request yields at most one
        // fix. On stop or connection failure, MCLocation is also destroyed.
        locationListenerInterface = object : MCLocation.MCLocationListener {
            override fun onLocationChanged(location: Location) {
                if (mLocation != null) {
                    mLocation!!.removeLocationListener(this)
                    // A fix only moves the camera when the request came from the current-location
                    // row (mode 210).
                    if (locationPermissionRequestMode == 210) {
                        goToCurrentLocation(location)
                    }
                }
            }

            override fun onStopLocationUpdates() {
                removeListener()
                destroyMCLocation(false)
            }

            override fun onConnectionFailed() {
                removeListener()
                destroyMCLocation(false)
            }

            override fun onMockLocationEnabled() {
                removeListener()
                MCLocation.showAlertDialogForDisablingMockLocation(this@AdjustLocationForAddressActivity, -1)
            }


            override fun onLocationRequestStart() {

            }

            override fun onLocationUnAvailable() {
                // Offers a retry. The positive button restarts updates with this same listener and
                // false as the on-load flag; the negative button just detaches the listener.
                val alertDialog = ZCBaseUtil.showAlertDialogWithPositiveAndNegativeButtons(this@AdjustLocationForAddressActivity, "", this@AdjustLocationForAddressActivity.getString(R.string.mapview_message_retrylocationupdates), this@AdjustLocationForAddressActivity.getString(R.string.ui_label_tryagain))

                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setOnClickListener {
                    mLocation!!.startLocationUpdates(this, false)
                    alertDialog.dismiss()
                }
                val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton.setOnClickListener {
                    removeListener()
                    alertDialog.dismiss()
                }
            }

            override fun onGPSEnableRequestCanceled() {
                this@AdjustLocationForAddressActivity.mLocation!!.removeLocationListener(this)
            }

            private fun removeListener() {
                this@AdjustLocationForAddressActivity.mLocation?.removeLocationListener(this)
            }
        }
        // Each tap starts a fresh permission check and location request in mode 210, not treated
        // as an on-load request.
        currentLocation!!.setOnClickListener {
            showPermissionDialogIfGeolocationEnabled(210, false)
        }

        // The record value is passed from the calling screen through ZCBaseUtil's user-object
        // store. Its latitude and longitude are parsed with 0.0 given as the fallback argument.
        val choiceValue = ZCBaseUtil.getUserObject("choiceValue") as ZCRecordValue
        initialLoc = LatLng(JSONParserKt.parseDoubleValue(choiceValue.getLatitude(),0.0), JSONParserKt.parseDoubleValue(choiceValue.getLongitude(),0.0))
        // If the map is not ready yet, this call does nothing, and setMapboxMap repeats it once
        // the map arrives.
        setInitialLoc()
    }

    private fun initializeMap() {
        //get Map from the Fragment
        val mapFragment = this.supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        // googleMap is assigned from the callback, so until it fires every googleMap-dependent
        // method is guarded by a null check or unreachable.
        mapFragment.getMapAsync(OnMapReadyCallback { map ->
            googleMap = map
            if (googleMap == null) {
                ZCToast.makeText(applicationContext, this.resources.getString(R.string.mapview_message_unabletocreatemaps), Toast.LENGTH_SHORT).show()
            } else {
                // Set map default UI config
                setMapboxMap()
            }
        })
    }


    /**
     * Animates over 1000 ms to initialLoc at zoom 16, facing north with no tilt, and fills the
     * lat/lng text. It then sets a minimum zoom of 13.5 so the user cannot zoom out past that
     * level.
     */
    private fun setInitialLoc() {
        if (initialLoc != null && googleMap != null) {
            val cameraPosition = CameraPosition.Builder().target(initialLoc!!).zoom(16f).bearing(0f).tilt(0f).build()

            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null)
            latLngLayout!!.visibility = View.VISIBLE
            setLatLng(initialLoc!!)
            googleMap!!.setMinZoomPreference(13.5f)
        }
    }

    private fun setMapboxMap() {
        setInitialLoc()
        // Returning true consumes marker taps, so the map's default marker-click handling does not
        // run.
        googleMap!!.setOnMarkerClickListener {
            true
        }

        // After the first (skipped) idle event, every pan ends by storing the raw camera centre
        // and showing its rounded latitude and longitude.
        googleMap!!.setOnCameraIdleListener {
            if (isGetLocation) {
                lastKnownLocation = googleMap!!.cameraPosition.target
                val lat = ZCBaseUtil.roundOffValue(lastKnownLocation!!.latitude)
                val lng = ZCBaseUtil.roundOffValue(lastKnownLocation!!.longitude)
                setLatLng(LatLng(lat, lng))
            } else {
                isGetLocation = true
            }
        }

        // Always finishes with RESULT_OK. The LAT_LONG extra is added only when lastKnownLocation
        // is set, formatted as the rounded latitude, a comma and a space, then the rounded
        // longitude.
        updateLocationView!!.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            if(lastKnownLocation!=null) {
                val lat = ZCBaseUtil.roundOffValue(lastKnownLocation!!.latitude)
                val lng = ZCBaseUtil.roundOffValue(lastKnownLocation!!.longitude)
                intent.putExtra("LAT_LONG", "$lat, $lng")
            }
            setResult(RESULT_OK, intent)

            finish()

        })
    }

    private fun setLatLng(latLng: LatLng) {
        latTextView!!.setText("" + latLng.latitude);
        lngTextView!!.setText("" + latLng.longitude);
    }

    /**
     * Saves the mode and flag first, because a permission grant or activity result later replays
     * this call with the stored values. Updates start here only when checkAppPermission returns
     * true.
     */
    private fun showPermissionDialogIfGeolocationEnabled(requestMode: Int, isActivityOnLoadBooleanValue: Boolean) {
        locationPermissionRequestMode = requestMode
        isActivityOnLoadBooleanValueForMCLocation = isActivityOnLoadBooleanValue
        if (AppPermissionsUtil.checkAppPermission(this, null, 102, requestMode, true)) {
            mLocation = initializeMCLocation()
            if (mLocation != null) {
                mLocation!!.startLocationUpdates(locationListenerInterface, isActivityOnLoadBooleanValue)
            }
        }
    }

    /**
     * Plots a marker at the fix, then animates the camera there at zoom 16, facing north with no
     * tilt, over 1000 ms. Nothing happens if either the map or the fix is null.
     */
    private fun goToCurrentLocation(currentLocation: Location?) {
        if (googleMap != null && currentLocation != null) {
            plotLocationOnMap(currentLocation.latitude, currentLocation.longitude)
            val cameraPosition = CameraPosition.Builder().target(LatLng(currentLocation.latitude, currentLocation.longitude)) // Sets the center of the map to location user
                    .zoom(16f) // Sets the zoom
                    .bearing(0f) // Sets the orientation of the camera to north
                    .tilt(0f) // Sets the tilt of the camera to 0 degrees
                    .build() // Creates a CameraPosition from the builder
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null)
        }
    }

    /**
     * Any previous marker is removed first, so at most one current-location marker is on the map.
     * It is anchored at the icon's centre.
     */
    private fun plotLocationOnMap(latitude: Double, longitude: Double) {
        if (googleMap != null) {
            if (current_loc_marker != null) {
                current_loc_marker!!.remove()
            }
            current_loc_marker = googleMap!!.addMarker(MarkerOptions()
                    .position(LatLng(latitude,
                            longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location))
                    .anchor(0.5f, 0.5f).visible(true))
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On request code 9339 with RESULT_OK, the location request is retried with the stored
        // mode and on-load flag.
        if (requestCode == 9339) {
            if (resultCode == Activity.RESULT_OK) {
                showPermissionDialogIfGeolocationEnabled(locationPermissionRequestMode, isActivityOnLoadBooleanValueForMCLocation)
            }
        }
    }

    /**
     * A permission counts as allowed only if every entry in grantResults is PERMISSION_GRANTED; an
     * empty array leaves the result true. Only request code 210 triggers a retry.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var permissionAllowedResult = true
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionAllowedResult = false
                break
            }
        }
        if (requestCode == 210 && permissionAllowedResult) {
            showPermissionDialogIfGeolocationEnabled(210, isActivityOnLoadBooleanValueForMCLocation)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    fun getLocationPermissionRequestMode(): Int {
        return locationPermissionRequestMode
    }

    // Makes the toolbar's back/cancel action close the screen
    fun setListenerForToolbarButtons(mToolbar: Toolbar?) {
        if (mToolbar != null) {
            val mTolBackCancelActionLayout = mToolbar.findViewById<View>(R.id.backCancelActionLayout) as RelativeLayout
            mTolBackCancelActionLayout.setOnClickListener { onBackPressed() }
        }
    }
}
