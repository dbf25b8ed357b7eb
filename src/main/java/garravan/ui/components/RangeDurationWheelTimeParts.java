/*
 * An immutable triple of hours, minutes and seconds with value equality, hashing and printing.
 */
package garravan.ui.components;

public final class RangeDurationWheelTimeParts {
    public final int hours;
    public final int minutes;
    public final int seconds;

    /**
     * There is no range check, so negative values, or minutes and seconds of 60 or more, are
     * stored as given.
     */
    public RangeDurationWheelTimeParts(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RangeDurationWheelTimeParts)) {
            return false;
        }
        RangeDurationWheelTimeParts rangeDurationWheelTimeParts = (RangeDurationWheelTimeParts) obj;
        return this.hours == rangeDurationWheelTimeParts.hours && this.minutes == rangeDurationWheelTimeParts.minutes && this.seconds == rangeDurationWheelTimeParts.seconds;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (hours*31 + minutes)*31 + seconds; for 1h 2m 3s that gives
        // (31+2)*31+3 = 1026.
        return Integer.hashCode(this.seconds) + ((Integer.hashCode(this.minutes) + (Integer.hashCode(this.hours) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "RangeDurationWheelTimeParts(hours=" + this.hours + ", minutes=" + this.minutes + ", seconds=" + this.seconds + ")";
    }
}
