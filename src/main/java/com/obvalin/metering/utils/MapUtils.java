/*
 * Helpers for map coordinates: the straight-line distance between two points, and the list of
 * points encoded in a route polyline string.
 */
package com.obvalin.metering.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapUtils {

    public static double distanceInMeters(LatLng start, LatLng end) {
        float[] results = new float[1];
        // Location.distanceBetween writes the distance in meters into index 0, which is the only
        // value this method reads.
        Location.distanceBetween(start.latitude, start.longitude, end.latitude, end.longitude, results);
        return results[0];
    }

    /**
     * The points of a route in the encoded polyline format that directions answers use.
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int coordinate = 0; coordinate < 2; coordinate++) {
                int result = 0;
                int shift = 0;
                int chunk;
                do {
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // A set low bit means the value is negative. Trace "@A": '@' gives chunk 1 and
                // result 1, which is odd, so the value is ~0 = -1; 'A' gives chunk 2 and value 1;
                // the point is (-0.00001, 0.00001).
                value[coordinate] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Each pair is the change from the previous point, so these running sums give absolute
            // coordinates in units of 1e-5 degrees; an empty string gives an empty list.
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
