/*
 * Checks the map report's record fetch with no screen. It reads the Customer_Map component of the
 * Orders application from the local server and loads its records. It then moves the centre,
 * narrows and widens the radius, and reloads, asserting which customers fall inside each time.
 */
package com.zoho.creator.ui.report.map

import com.zoho.creator.framework.LocalServerRule
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.ZOHOCreatorReportUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A map report holds the records whose address lies within its radius of its centre, placed at
 * the address's coordinates; moving the centre ("search this area") fetches those around it.
 */
@RunWith(RobolectricTestRunner::class)
class MapReportRecordsTest {

    @get:Rule
    val local = LocalServerRule()

    @Test
    fun recordsWithinTheRadiusArePlacedAtTheirAddress() = runBlocking {
        val orders = ZCApplication("demo", "Orders", "orders", false, null)
        val component = ZOHOCreator.getComponentDetails(orders, listOf("Customer_Map"))[0]
        // The first load uses the report's own centre and radius, which take in the London record.
        val report = ZOHOCreatorReportUtil.getReport(true, component)
        // Ben Ode has no address, so only Ann Lee (London) is on the map.
        assertEquals(listOf("101"), report.records.map { it.recordId })
        assertEquals(51.51, report.records[0].latitude, 1e-9)
        // getLongitude is nullable while latitude is read directly; a delta of 1e-9 makes the
        // comparisons effectively exact.
        assertEquals(-0.13, report.records[0].getLongitude()!!, 1e-9)

        // Paris is about 340 km from London.
        report.latitude = 48.85
        // Centre, radius and unit are set on the report itself and used by reloadRecords; the
        // radius is held as a string.
        report.longitude = 2.35
        report.mapRadius = "100"
        report.distanceUnit = 2
        report.reloadRecords(true, false, component)
        // With a radius of 100, London, about 340 km from the new centre, lies outside, so nothing
        // comes back.
        assertTrue(report.records.isEmpty())
        report.mapRadius = "400"
        report.reloadRecords(true, false, component)
        // Widened to 400, the radius reaches London again and brings back record 101.
        assertEquals(listOf("101"), report.records.map { it.recordId })
    }
}
