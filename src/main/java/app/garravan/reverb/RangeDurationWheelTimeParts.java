/*
 * Immutable hours, minutes and seconds, compared by value.
 */
package app.garravan.reverb;

public final class RangeDurationWheelTimeParts {
    public final int hours;
    public final int minutes;
    public final int seconds;

    public RangeDurationWheelTimeParts(int hours, int minutes, int seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    /**
     * Two instances are equal only when all three fields match, which lets them serve as keys and
     * lets unchanged results be detected.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RangeDurationWheelTimeParts)) return false;
        RangeDurationWheelTimeParts rangeDurationWheelTimeParts = (RangeDurationWheelTimeParts) other;
        if (this.hours != rangeDurationWheelTimeParts.hours) return false;
        if (this.minutes != rangeDurationWheelTimeParts.minutes) return false;
        if (this.seconds != rangeDurationWheelTimeParts.seconds) return false;
        return true;
    }

    public int hashCode() {
        // This hash uses the same three fields as equals, so equal instances always hash alike.
        return (((Integer.hashCode(this.hours) * 31) + Integer.hashCode(this.minutes)) * 31) + Integer.hashCode(this.seconds);
    }

    public String toString() {
        return "RangeDurationWheelTimeParts(hours=" + this.hours + ", minutes=" + this.minutes + ", seconds=" + this.seconds + ")";
    }
}
