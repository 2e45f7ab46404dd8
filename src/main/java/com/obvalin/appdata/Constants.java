package com.obvalin.appdata;

public class Constants {

    /**
     * A slot's availability. The _SELECTED states are slots toggled while editing; saving turns
     * them into the opposite plain state.
     */
    public enum AvailableStatus {
        AVAILABLE(0),
        UNAVAILABLE(1),
        BUSY(2),
        AVAILABLE_SELECTED(3),
        UNAVAILABLE_SELECTED(4);

        private final int status;

        AvailableStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Gives the same value as the instance getStatus(); a null argument throws
         * NullPointerException.
         */
        public static int getStatus(AvailableStatus availableStatus) {
            return availableStatus.status;
        }

        /**
         * Returns null for an unknown code.
         */
        public static AvailableStatus getStatusByCode(int status) {
            // Codes 0 to 4 map to exactly one constant each; any other code, negative ones
            // included, gives null.
            for (AvailableStatus availableStatus : values()) {
                if (availableStatus.status == status) {
                    return availableStatus;
                }
            }
            return null;
        }
    }

    /**
     * Where a task stands in a chain of linked tasks, as the task list draws the line between
     * them.
     */
    public enum TASK_LINKING_STATUS {
        ONLY_TASK(0),
        FIRST_TASK(1),
        LAST_TASK(2),
        NONE(3);

        public final int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }
    }

    public static class TaskType {
        public static final int DELIVERY = 1;
    }

    public enum TaskStatus {
        NONE(-1);

        public final int value;

        TaskStatus(int value) {
            this.value = value;
        }
    }

    /**
     * In foreground mode location is used only while the app is open: metering stops, and the
     * current position is sent with task actions. Background mode meters rides.
     */
    public enum LocationMode {
        /**
         * Background mode refreshes twice as often as foreground mode: 5000 against 10000, with a
         * minimum of 2000 against 5000.
         */
        FOREGROUND_MODE(10000, 5000),
        BACKGROUND_MODE(5000, 2000);

        private final long locationRefreshFrequency;
        private final long minRefreshRate;

        LocationMode(long locationRefreshFrequency, long minRefreshRate) {
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.minRefreshRate = minRefreshRate;
        }

        public long getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public long getMinRefreshRate() {
            return minRefreshRate;
        }
    }
}
