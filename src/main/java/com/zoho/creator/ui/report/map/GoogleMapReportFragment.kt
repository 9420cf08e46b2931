/*
 * Shows report records as Google Maps markers and keeps track of which marker is selected. Records
 * come from zcRecords into addMarkers, which groups them by exact coordinates into a
 * "lat--zc--lng" string key. Three maps link that key, the marker and the record group. The click
 * listener rebuilds the same key from a clicked marker's position to find its group and hand it to
 * markerClickAction. Most methods do nothing until the getMapAsync callback in initializeMap has
 * stored googleMap, while showAllMarkersInScreen, getZoomForSelectedMarker and calculateRadius
 * require it to be set.
 */
package com.zoho.creator.ui.report.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.report.ZCRecord
import com.zoho.creator.ui.base.FontIconDrawable
import com.zoho.creator.ui.base.ZCBaseUtilKt
import com.zoho.creator.ui.base.ZCToast

class GoogleMapReportFragment: MapReportFragment() {
    private var googleMap: GoogleMap? = null
    /**
     * Markers currently drawn for record groups, in the order they were added; the
     * current-location marker is kept separately and never stored here.
     */
    private var markers = mutableListOf<Marker>()
    /**
     * Maps each coordinate key to the single marker drawn for it.
     */
    private var latLngOfMarkers = HashMap<String,Marker>()
    /**
     * Maps each record marker to every record sharing its coordinates.
     */
    private var markerHaspMap = HashMap<Marker,MutableList<ZCRecord>>()
    private var selectedMarker:Marker? = null
    /**
     * Recognised in the click listener by its "current_loc" snippet, so tapping it never selects
     * anything.
     */
    private var currentLoactionMarker:Marker? = null
    /**
     * Remembered separately from the map so a type chosen before the map loads is applied once
     * initializeMap receives it.
     */
    private var mGoogleMapType = GoogleMap.MAP_TYPE_NORMAL
    private var mapView:View? = null
    /**
     * Coordinate key to the records at that spot, rebuilt on every addMarkers call.
     */
    private var recordsHaspMap = HashMap<String,MutableList<ZCRecord>>()

    override fun getMapView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mapView = inflater.inflate(R.layout.google_map_layout, container, false)
        return mapView!!
    }

    /**
     * Takes the markers off the map but leaves the lists and maps filled; addMarkers replaces them
     * on its next run.
     */
    override fun removeMarkers() {
        for(marker in markers){
            marker.remove()
        }
    }

    override fun addMarkers() {
        val map = googleMap
        if(map!=null){
            // All collections are replaced before zcRecords is read, so a null record list leaves
            // them empty rather than stale.
            markerHaspMap = HashMap<Marker, MutableList<ZCRecord>>()
            recordsHaspMap = HashMap<String, MutableList<ZCRecord>>()
            latLngOfMarkers = HashMap<String, Marker>()
            markers = mutableListOf<Marker>()
            val recordsArrayList = zcRecords?:return
            var index = 0
            val size = recordsArrayList.size
            // Records sharing the same coordinates are grouped under one marker
            while (index<size){
                val zcRecord = recordsArrayList[index]
                val lattitude = zcRecord.latitude
                val longitude = zcRecord.getLongitude()!!
                // For example, records at (12.5, 80.1), (12.5, 80.1) and (13.0, 77.6) yield two
                // keys, so two markers are drawn.
                val position = "$lattitude--zc--$longitude"
                if(!recordsHaspMap.containsKey(position)){
                    val zcRecords = mutableListOf<ZCRecord>()
                    zcRecords.add(zcRecord)
                    recordsHaspMap[position] = zcRecords
                } else {
                    val zcRecords = recordsHaspMap.get(position)!!
                    zcRecords.add(zcRecord)
                    recordsHaspMap[position] = zcRecords
                }
                ++index
            }
            val entrySet = recordsHaspMap.entries
            for(entry in entrySet){
                val position = entry.key
                val zcRecords = entry.value
                // The key is split back into numbers; Double's string form parses to the same
                // value, so the marker sits exactly on the records' coordinates.
                val latLongSplitRecord = position.split("--zc--").toTypedArray()

                val recordLatitude = latLongSplitRecord[0].toDouble()
                val recordLongitude = latLongSplitRecord[1].toDouble()
                val latLng = LatLng(recordLatitude, recordLongitude)
                // The last record of the group decides the marker icon.
                val zcRecord = zcRecords.get(zcRecords.size-1)
                val marker = map.addMarker(MarkerOptions().position(latLng).icon(getBitmapDescriptorForRecord(zcRecord)))!!
                // Re-applies the selected icon when this key matches the remembered selection, so
                // a redraw keeps the highlight on the same spot.
                if(selectedMarkerLoc!=null&&selectedMarkerLoc.equals(position)){
                    marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_selected_marker))
                    selectedMarker = marker
                }
                // Raises record markers above the default z-index of 0 that the current-location
                // marker keeps.
                marker.zIndex = marker.zIndex + 1f
                markers.add(marker)
                markerHaspMap[marker] = zcRecords
                latLngOfMarkers[position] = marker
            }
        }
    }

    /**
     * Falls back to 0.0 when the map or camera target is not available.
     */
    override val mapLatitude: Double get() {
        googleMap?.let {
            return it.cameraPosition?.target?.latitude?:0.0
        }
        return 0.0
    }

    override val mapLongitude: Double get() {
        googleMap?.let {
            return it.cameraPosition?.target?.longitude?:0.0
        }
        return 0.0
    }

    /**
     * Restores the normal icon from the group's last record; nothing happens if the selected
     * marker is no longer a key in markerHaspMap.
     */
    override fun revertMarkerIcon() {
        selectedMarker?.let {
            markerHaspMap[it]?.let {
                selectedMarker!!.setIcon(getBitmapDescriptorForRecord(it[it.size-1]))
            }
        }
    }

    /**
     * Only one current-location marker exists at a time: the previous one is removed before a new
     * one is centred on the point.
     */
    override fun plotLocationOnMap(latitude: Double, longitude: Double, isLocationEnabled: Boolean) {
        if(googleMap!=null&&isLocationEnabled){
            currentLoactionMarker?.remove()
            val markerOptions = MarkerOptions()
            markerOptions.position(LatLng(latitude, longitude))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location))
            markerOptions.anchor(0.5f, 0.5f)
            currentLoactionMarker = googleMap!!.addMarker(markerOptions)
            currentLoactionMarker?.snippet =  "current_loc"
        }
    }

    /**
     * Bearing and tilt are always reset to 0; for example, a zoom of -1.0 while the camera is at
     * zoom 12 animates to zoom 12.
     */
    override fun animateCameraToPosition(latitude: Double, longitude: Double, zoom: Double, duration: Int) {
        googleMap?.let {
            var mapZoom = zoom
            // A negative zoom keeps the current zoom level
            if(mapZoom<0){
                mapZoom = it.cameraPosition.zoom.toDouble()
            }
            val position = CameraPosition.Builder().target(LatLng(latitude, longitude)).zoom(mapZoom.toFloat()).bearing(0f).tilt(0f).build()
            googleMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position),duration,null)
        }
    }

    override fun showAllMarkersInScreen() {
        // Flags the coming camera move as programmatic before it starts.
        setDoNotConsiderMapMovement(true)
        if(markers.size>0){
            if(markers.size>1){
                val builder = LatLngBounds.Builder()
                var index = 0
                val size = markers.size
                while (index<size){
                    builder.include(markers[index].position)
                    ++index
                }
                val bounds = builder.build()
                slideupLayout.measure(0, 0)
                // Bounds are fitted into a screenWidth-by-screenWidth area with 60dp padding; at
                // density 2 that padding is 120 pixels.
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, screenWidth, screenWidth, (60* resources.displayMetrics.density).toInt()), 600, null)
            } else {
                // A single marker cannot form useful bounds, so the camera just centres on it at
                // the current zoom.
                animateCameraToPosition(markers[0].position.latitude, markers[0].position.longitude, -1.0, 300)
            }
        }
    }

    /**
     * Projects the selected marker to the screen, moves 35dp up and converts back, giving the map
     * distance that 35dp covers. If another marker is nearer than that, the zoom is derived from
     * the nearest such distance; otherwise the current zoom is kept.
     */
    override fun getZoomForSelectedMarker(): Float {
        val projection = googleMap!!.projection
        val markerLocation = projection.toScreenLocation(selectedMarker!!.position)
        val point = Point(markerLocation.x, markerLocation.y - (35*resources.displayMetrics.density).toInt())
        val currentLatLng = googleMap!!.projection.fromScreenLocation(point)
        val latLng = selectedMarker!!.position
        val calculatedDistance = getShortestLatLngDistance(currentLatLng, latLng)
        val zoomLevel: Float
        if(calculatedDistance==0.0){
            zoomLevel = googleMap!!.cameraPosition.zoom
        } else {
            // 6371 is the earth's radius in kilometres
            zoomLevel = getZoomLevel(calculatedDistance * 6371)
        }
        return zoomLevel
    }

    /**
     * Skips markers at exactly the given position, including the selected one, and uses 0.0 to
     * mean no distance recorded yet. For example, with newDistance 0.002 and other markers at
     * 0.001 and 0.005, it returns 0.001; if every other marker is farther than 0.002, it returns
     * 0.0.
     */
    private fun getShortestLatLngDistance(currentLatLng: LatLng, latLng: LatLng): Double {
        val newDistance = CalculationByDistance(currentLatLng.latitude, currentLatLng.longitude, latLng.latitude, latLng.longitude)
        var isShortestDistanceFound = false
        var shortestDistance = 0.0
        for(marker:Marker in markers){
            val distance = CalculationByDistance(latLng.latitude, latLng.longitude, marker.position.latitude, marker.position.longitude)
            if((marker.position.latitude!=latLng.latitude)||(marker.position.longitude!=latLng.longitude)){
                if((shortestDistance==0.0)||(shortestDistance>distance)){
                    shortestDistance = distance
                }
                if(distance<newDistance){
                    isShortestDistanceFound = true
                }
            }
        }
        return if(isShortestDistanceFound){
            shortestDistance
        } else {
            0.0
        }
    }

    override fun setMapListeners() {
        // Listeners are only attached once the map exists, so this must run after the
        // initializeMap callback.
        if(googleMap!=null){
            googleMap!!.setOnMarkerClickListener {
                hideKeyboard()
                if(currentLoactionMarker!=null){
                    if(currentLoactionMarker!!.snippet.equals(it.snippet)){
                        // Returning true consumes the click, so the map's default marker behaviour
                        // does not run.
                        return@setOnMarkerClickListener true
                    }
                }
                markerClicked = true
                setDoNotConsiderMapMovement(true)
                revertMarkerIcon()
                it.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_selected_marker))
                // Built the same way as the key in addMarkers, so lookups find the group; an
                // unknown marker passes null to markerClickAction.
                val position = "${it.position.latitude}--zc--${it.position.longitude}"
                selectedMarker = it
                selectedMarkerLoc = position
                markerClickAction(latLngOfMarkers[position]?.let { storedMarker -> markerHaspMap[storedMarker] })
                true
            }
            googleMap!!.setOnMapClickListener {
                mapClickAction()
            }
            googleMap!!.setOnCameraIdleListener {
                cameraIdleListenerAction()
            }
        }
    }

    /**
     * The map arrives asynchronously from the child SupportMapFragment; if it is null, a toast is
     * shown and googleMap stays unset.
     */
    override fun initializeMap() {
        val f = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment?
        f?.getMapAsync {
            if (it == null) {
                ZCToast.makeText(mActivity!!.applicationContext, resources.getString(R.string.mapview_message_unabletocreatemaps), Toast.LENGTH_SHORT).show()
            } else {
                googleMap = it
                googleMap!!.setMapType(mGoogleMapType)
                if (ZCBaseUtilKt.isDarkModeApplied(mActivity)) {
                    googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.map_dark_mode_style))
                }
                val zcComponent: ZCComponent? = viewModel.zcComponent
                if (null != zcComponent && zcComponent.isCustomLocation) {
                    // When the component uses a custom location, loadMap runs on the main looper
                    // one second after the map is ready.
                    Handler().postDelayed({ loadMap() }, 1000)
                }
            }
        }
    }

    /**
     * Uses 100.0 when no camera position is available.
     */
    override val radius: Double get() {
        val cameraPosition: CameraPosition? = googleMap?.cameraPosition
        return if (cameraPosition != null) {
            calculateRadius(
                Point(0, mapViewContainer.top),
                cameraPosition.target.latitude, cameraPosition.target.longitude
            )
        } else 100.0
    }

    /**
     * Measures from the given coordinates to the point on the left screen edge at the same height,
     * which is half the visible width when the coordinates are the camera target.
     */
    fun calculateRadius(screenPoint: Point, latitude: Double, longitude: Double): Double {
        val point = googleMap!!.projection.toScreenLocation(LatLng(latitude, longitude))
        val leftEdgePoint = Point(0, point.y)
        val latLng = googleMap!!.projection.fromScreenLocation(leftEdgePoint)
        return CalculationByDistance(latLng.latitude, latLng.longitude, latitude, longitude)
    }

    override fun getMarkersSize(): Int {
        return markers.size
    }

    /**
     * Clearing the key as well stops the next addMarkers from re-highlighting the old spot.
     */
    override fun setSelectedMarkerAsNull() {
        this.selectedMarker = null
        selectedMarkerLoc = null
    }

    /**
     * An icon name such as "a-b" is looked up as the string resource "zc_li_solid_a_b". An id of 0
     * means no such resource, so the plain marker drawable is used instead.
     */
    private fun getBitmapDescriptorForRecord(zcRecord: ZCRecord) : BitmapDescriptor{
        var bd:BitmapDescriptor? = null
        if(zcRecord.mapIconName!=null){
            val scale = mActivity!!.resources.displayMetrics.density
            val id = resources.getIdentifier("zc_li_solid_"+zcRecord.mapIconName!!.replace("-", "_"), "string", mActivity!!.packageName)
            if(id!=0){
                // Draws the record's icon glyph on top of a tinted marker shape
                val normalWidth = (42*scale).toInt()
                val bitmap = Bitmap.createBitmap(normalWidth, normalWidth, Bitmap.Config.ARGB_4444)
                bitmap.eraseColor(Color.TRANSPARENT)
                val canvas = Canvas(bitmap)
                val vectorDrawable = ContextCompat.getDrawable(mActivity!!, R.drawable.ic_record_marker)!!
                // mutate keeps the tint from changing other users of the same drawable.
                val wrappedDrawable = vectorDrawable.mutate()
                wrappedDrawable.setColorFilter(zcRecord.mapMarkerColor, PorterDuff.Mode.SRC_ATOP)
                wrappedDrawable.setBounds(0, 0, normalWidth, normalWidth)
                wrappedDrawable.draw(canvas)
                val iconDrawable = FontIconDrawable(
                    mActivity!!,
                    "zclive-solid.ttf",
                    resources.getString(id),
                    15,
                    zcRecord.mapIconColor
                )
                // The glyph is drawn in the band from 1dp to 32dp down the 42dp-square bitmap.
                iconDrawable.setBounds(0, scale.toInt(), normalWidth, (32*scale).toInt())
                iconDrawable.draw(canvas)
                bd = BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }
        if(bd==null){
            bd = BitmapDescriptorFactory.fromResource(R.drawable.ic_record_marker)
        }
        return bd!!
    }

    /**
     * Only codes 100, 101 and 103 change the stored type; any other code keeps the previous one.
     * The map is updated only when it exists and its type differs, and the method always returns
     * true.
     */
    override fun setMapType(mapType: Int): Boolean {
        when (mapType) {
            100 -> mGoogleMapType = GoogleMap.MAP_TYPE_NORMAL
            101 -> mGoogleMapType = GoogleMap.MAP_TYPE_HYBRID
            103 -> mGoogleMapType = GoogleMap.MAP_TYPE_TERRAIN
        }

        if(googleMap!=null&&googleMap!!.mapType!=mGoogleMapType){
            googleMap?.mapType = mGoogleMapType
        }
        return true
    }
}
