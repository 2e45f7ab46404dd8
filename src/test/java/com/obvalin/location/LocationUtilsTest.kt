/*
 * Tests that LocationUtils stores the last fix and the last good fix, and reads both back. It also
 * checks that a fix flagged as mock is not stored. location() builds a fused-provider fix at the
 * given coordinates.
 */
package com.obvalin.location

import android.location.Location
import com.obvalin.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest : AppTest() {

    private fun location(lat: Double, lng: Double, mock: Boolean = false) = Location("fused").apply {
        latitude = lat
        longitude = lng
        isMock = mock
    }

    @Test
    fun lastAndLastGoodFixesAreStoredAndReadBack() {
        LocationUtils.saveLocation(context, location(28.61, 77.2))
        LocationUtils.saveGoodLocation(context, location(28.62, 77.21))
        // LATITUDE is zeroed so the check after init() shows it was reloaded from storage, as
        // 28.61 from the last fix and not the good one.
        LocationUtils.LATITUDE = 0.0
        LocationUtils.init(context)

        assertEquals(28.61, LocationUtils.LATITUDE, 0.0)
        assertEquals(77.2, LocationUtils.getLastLocation(context).longitude, 0.0)
        // getLastLatitude returns the stored latitude as a String.
        assertEquals("28.61", LocationUtils.getLastLatitude(context))
        assertEquals(28.62, LocationUtils.getLastGoodLatLng(context).latitude, 0.0)
        assertEquals(77.21, LocationUtils.getLastGoodLocation(context).longitude, 0.0)
    }

    @Test
    fun aMockFixIsNotStored() {
        LocationUtils.saveLocation(context, location(28.61, 77.2))
        // The mock fix is ignored, so the last fix still reads 28.61.
        LocationUtils.saveLocation(context, location(10.0, 10.0, mock = true))
        assertEquals(28.61, LocationUtils.getLastLatLng(context).latitude, 0.0)
    }
}
