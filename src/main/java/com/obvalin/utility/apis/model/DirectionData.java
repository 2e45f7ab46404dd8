package com.obvalin.utility.apis.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A directions answer: the routes found between two points, best first.
 */
public class DirectionData {
    /**
     * Gson leaves this null when "paths" is absent, so callers must check for null as well as for
     * an empty list.
     */
    @SerializedName("paths")
    private List<Path> paths;

    public List<Path> getPaths() {
        return paths;
    }

    public static class Path {
        /**
         * The route's points in the encoded polyline format.
         */
        @SerializedName("points")
        private String points;
        /**
         * The route's length in metres.
         */
        @SerializedName("distance")
        private double distance;

        public String getPoints() {
            return points;
        }

        /**
         * This is 0 when the answer carries no "distance".
         */
        public double getDistance() {
            return distance;
        }
    }
}
