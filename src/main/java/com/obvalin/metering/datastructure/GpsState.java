package com.obvalin.metering.datastructure;

/**
 * The GPS state saved when metering stops.
 */
public enum GpsState {
    ZERO_TWO(0);

    /**
     * A stored number of its own, independent of the enum's ordinal().
     */
    private final int ordinal;

    GpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
