/*
 * Immutable value naming the input route and sample format a silence calibration ran with.
 * Equality and hashing cover all five fields, so two calibrations of the same setup compare equal.
 */
package app.garravan.reverb;

/** Input path and format identity of one silence calibration. */
public final class SilenceCalibrationInput {
    public final int sampleRate;
    public final PcmSampleFormat sampleFormat;
    public final ChannelMode channelMode;
    public final AudioSourceMode source;
    public final InputRouteMode route;

    public SilenceCalibrationInput(int sampleRate, AudioSourceMode source, ChannelMode channelMode,
            InputRouteMode route, PcmSampleFormat sampleFormat) {
        this.sampleRate = sampleRate;
        this.sampleFormat = sampleFormat;
        this.channelMode = channelMode;
        this.source = source;
        this.route = route;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SilenceCalibrationInput)) return false;
        SilenceCalibrationInput other = (SilenceCalibrationInput) o;
        // The mode and format fields are compared with ==, so they match only when they are the
        // same instance.
        return sampleRate == other.sampleRate
                && sampleFormat == other.sampleFormat
                && channelMode == other.channelMode
                && source == other.source
                && route == other.route;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(sampleRate);
        result = result * 31 + sampleFormat.hashCode();
        // channelMode, source and route may be null and then contribute 0, while sampleFormat is
        // hashed directly.
        result = result * 31 + (channelMode == null ? 0 : channelMode.hashCode());
        result = result * 31 + (source == null ? 0 : source.hashCode());
        return result * 31 + (route == null ? 0 : route.hashCode());
    }

    @Override
    public String toString() {
        return "SilenceCalibrationInput(sampleRate=" + sampleRate + ", sampleFormat=" + sampleFormat + ", channelMode="
                + channelMode + ", source=" + source + ", route=" + route + ")";
    }
}
