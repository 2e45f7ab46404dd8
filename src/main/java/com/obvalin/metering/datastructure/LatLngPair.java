/*
 * Holds a segment's two endpoints and a displacement value. Equality and hashing use only the
 * endpoints, so hash-based collections treat pairs with the same ends as duplicates.
 */
package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

/**
 * A path segment. Two segments are the same when they join the same two points.
 */
public class LatLngPair {
    private final LatLng start;
    private final LatLng end;
    private final double displacement;

    public LatLngPair(LatLng start, LatLng end, double displacement) {
        this.start = start;
        this.end = end;
        this.displacement = displacement;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof LatLngPair)) {
            return false;
        }
        LatLngPair pair = (LatLngPair) other;
        // Direction counts: A to B does not equal B to A, and displacement is ignored.
        return start.equals(pair.start) && end.equals(pair.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }
}
