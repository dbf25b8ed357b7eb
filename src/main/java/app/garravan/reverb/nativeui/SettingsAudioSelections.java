/*
 * Immutable value that records one chosen option for each of five audio settings: channel, sample
 * format, sample rate, source and route. Equality, hashing and the text form all walk the same
 * five fields in the same order. Two instances therefore count as equal and share a hash when they
 * hold the same five options.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.SettingsChannelOption;
import app.garravan.reverb.SettingsSampleFormatOption;
import app.garravan.reverb.SettingsSampleRateOption;
import app.garravan.reverb.SettingsSourceOption;
import app.garravan.reverb.SettingsRouteOption;

public final class SettingsAudioSelections {
    public final SettingsChannelOption channel;

    public final SettingsSampleFormatOption sampleFormat;

    public final SettingsSampleRateOption sampleRate;

    public final SettingsSourceOption source;

    public final SettingsRouteOption route;

    public SettingsAudioSelections(
        SettingsChannelOption channel,
        SettingsSampleFormatOption sampleFormat,
        SettingsSampleRateOption sampleRate,
        SettingsSourceOption source,
        SettingsRouteOption route) {

        this.channel = channel;

        this.sampleFormat = sampleFormat;

        this.sampleRate = sampleRate;

        this.source = source;

        this.route = route;
    }

    @Override()
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof SettingsAudioSelections))
            return false;

        SettingsAudioSelections settingsAudioSelections = (SettingsAudioSelections) other;

        // Each field is compared with != , that is by reference, so a match needs both sides to
        // hold the very same option instance.
        if (channel != settingsAudioSelections.channel)
            return false;

        if (sampleFormat != settingsAudioSelections.sampleFormat)
            return false;

        if (sampleRate != settingsAudioSelections.sampleRate)
            return false;

        if (source != settingsAudioSelections.source)
            return false;

        if (route != settingsAudioSelections.route)
            return false;

        return true;
    }

    @Override()
    public int hashCode() {
        // Starts from the channel hash and folds in each later field as result * 31 + hash. A null
        // field throws NullPointerException here, even though equals treats two nulls as matching.
        int result = channel.hashCode();

        result = result * 31 + sampleFormat.hashCode();

        result = result * 31 + sampleRate.hashCode();

        result = result * 31 + source.hashCode();

        result = result * 31 + route.hashCode();

        return result;
    }

    @Override()
    public String toString() {
        // Lists the fields in declaration order, as SettingsAudioSelections(channel=...,
        // sampleFormat=..., sampleRate=..., source=..., route=...).
        return "SettingsAudioSelections(channel=" + channel + ", " + "sampleFormat=" + sampleFormat + ", " + "sampleRate=" + sampleRate + ", " + "source=" + source + ", " + "route=" + route + ")";
    }
}
