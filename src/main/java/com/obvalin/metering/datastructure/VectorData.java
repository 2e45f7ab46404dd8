package com.obvalin.metering.datastructure;

/**
 * A two-dimensional vector, used for velocity and acceleration in m/s and m/s².
 */
public class VectorData {
    private final double vx;
    private final double vy;

    public VectorData(double vx, double vy) {
        this.vx = vx;
        this.vy = vy;
    }

    public double getMagnitude() {
        return Math.sqrt(vx * vx + vy * vy);
    }

    public VectorData sub(VectorData other) {
        return new VectorData(vx - other.vx, vy - other.vy);
    }

    /**
     * A divisor of zero yields infinity or NaN, not an exception, as with any double.
     */
    public VectorData devideBy(double divisor) {
        return new VectorData(vx / divisor, vy / divisor);
    }
}
