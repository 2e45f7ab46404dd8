package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stored path segment, as DatabaseMM reads it back for upload.
 */
public class CurrentPathItem {
    /**
     * The row id that marks this segment as acknowledged.
     */
    public long id;
    public LatLng sLatLng;
    public LatLng dLatLng;
    public int googlePath;
    public long colTimestamp;
    public double colAccuracy;
    public double colAltitude;
    public int colSpeed;
    public int colIsMock;
    /**
     * Holds the table's gps column.
     */
    public int colIsHighAccuracy;
    public int colInternetAvailable;
    public int colBatteryLevels;
    public float colBearings;
}
