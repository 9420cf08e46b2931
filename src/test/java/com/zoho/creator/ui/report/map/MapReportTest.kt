/*
 * Tests the Google map report screen and the single-location screen under Robolectric. The
 * GoogleApiAvailability shadow reports Play services as present, so the screen's availability
 * check sees SUCCESS. The fine location permission is granted before each test. The report test
 * waits for the records-found text and the slide-up list to fill. The location test builds
 * ShowLocationInMapActivity from an intent carrying an address and its coordinates.
 */
package com.zoho.creator.ui.report.map

import android.Manifest
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.zoho.creator.customviews.customrecyclerview.CustomRecyclerView
import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.ui.report.base.RecordListingItemView
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.report.ReportScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The map report of the customers: the records around its centre are counted and listed in the
 * panel under the map; the location screen shows one address (the maps themselves need Google
 * Play services, which a test has not).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp", shadows = [MapReportTest.ShadowPlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
class MapReportTest {

    /** Tells the screen that Google Play services are on the device. */
    @Implements(value = GoogleApiAvailability::class, isInAndroidSdk = false)
    class ShadowPlayServicesPresent {
        /**
         * Always answers SUCCESS; the instrumentedPackages entry in Config is what lets
         * Robolectric apply this shadow to a class outside the Android SDK.
         */
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
    }

    @get:Rule
    val local = LocalServerRule()

    @Before
    fun helpers() {
        ReportScreens.registerHelpers()
        // Granting the permission up front means any location permission check made while opening
        // passes without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun listsTheRecordsAroundItsCentre() {
        val activity = ReportScreens.open(ReportScreens.component("Customer_Map")).get()
        val map = ReportScreens.waitFor("the map report") { ReportScreens.findChild<GoogleMapReportFragment>(activity.supportFragmentManager) }
        val found = map.requireView().findViewById<ZCCustomTextView>(R.id.recordsFoundTextView)
        // The count text stays empty until records arrive, so the wait lasts until it has any
        // text.
        ReportScreens.waitFor("the records found") { found.text.toString().takeIf { it.isNotEmpty() } }
        // Only Ann Lee's record lies within the default radius, as MapReportRecordsTest also
        // shows.
        assertEquals("1 record found", found.text.toString())
        val list = map.requireView().findViewById<CustomRecyclerView>(R.id.listview_slideupLayout)
        // Item views appear only after the adapter binds, hence the wait for a non-empty list.
        val shown = ReportScreens.waitFor("the listed record") { ReportScreens.views(list).filterIsInstance<RecordListingItemView>().takeIf { it.isNotEmpty() } }
        assertEquals(1, shown.size)
    }

    @Test
    fun showLocationScreenShowsTheAddress() {
        // DISPLAY_ADDRESS is the text shown; ADDRESS_LAT_LNG carries the same London point as
        // MapReportRecordsTest, 51.51 and -0.13, in one string.
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowLocationInMapActivity::class.java)
            .putExtra("DISPLAY_ADDRESS", "1 High St, London").putExtra("ADDRESS_LAT_LNG", "51.51--zc---0.13")
        val screen = Robolectric.buildActivity(ShowLocationInMapActivity::class.java, intent).setup().get()
        // The address text comes straight from the intent extra.
        assertEquals("1 High St, London", screen.findViewById<ZCCustomTextView>(R.id.mapAddressText).text.toString())
    }
}
