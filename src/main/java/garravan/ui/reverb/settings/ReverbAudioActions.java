/*
 * Holds the five settings callbacks for channels, format, rate, source and route as one immutable
 * group. equals compares the callbacks by reference, so two groups match only when they hold the
 * very same five instances. A group rebuilt with fresh callback objects is unequal even if the
 * callbacks behave alike. hashCode and toString delegate to each callback's own methods.
 */
package garravan.ui.reverb.settings;

import androidx.annotation.NonNull;

import app.garravan.reverb.NativeSettingsSectionsRecordingExternalSyntheticLambda1;

public final class ReverbAudioActions {

    @NonNull
    public final NativeSettingsSectionsRecordingExternalSyntheticLambda1 channels;

    @NonNull
    public final NativeSettingsSectionsRecordingExternalSyntheticLambda1 format;

    @NonNull
    public final NativeSettingsSectionsRecordingExternalSyntheticLambda1 rate;

    @NonNull
    public final NativeSettingsSectionsRecordingExternalSyntheticLambda1 source;

    @NonNull
    public final NativeSettingsSectionsRecordingExternalSyntheticLambda1 route;

    /**
     * Arguments arrive in field order, the same order ReverbAudioOptions uses for its fields.
     */
    public ReverbAudioActions(
        @NonNull final NativeSettingsSectionsRecordingExternalSyntheticLambda1 channels,
        @NonNull final NativeSettingsSectionsRecordingExternalSyntheticLambda1 format,
        @NonNull final NativeSettingsSectionsRecordingExternalSyntheticLambda1 rate,
        @NonNull final NativeSettingsSectionsRecordingExternalSyntheticLambda1 source,
        @NonNull final NativeSettingsSectionsRecordingExternalSyntheticLambda1 route
    ) {
        this.channels = channels;
        this.format = format;
        this.rate = rate;
        this.source = source;
        this.route = route;
    }

    @Override
    public boolean equals(
        final Object o
    ) {
        if (this == o) return true;
        if (!(o instanceof ReverbAudioActions)) return false;
        final ReverbAudioActions actions = (ReverbAudioActions) o;
        // != tests identity, not equals, for every callback.
        if (this.channels != actions.channels) return false;
        if (this.format != actions.format) return false;
        if (this.rate != actions.rate) return false;
        if (this.source != actions.source) return false;
        return this.route == actions.route;
    }

    @Override
    public int hashCode() {
        // Calls hashCode on every field without a null check, relying on the @NonNull contract; a
        // null field would throw NullPointerException here.
        int result = this.channels.hashCode();
        result = 31 * result + this.format.hashCode();
        result = 31 * result + this.rate.hashCode();
        result = 31 * result + this.source.hashCode();
        return 31 * result + this.route.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(160);
        sb.append("ReverbAudioActions");
        sb.append('(');
        sb.append("channels");
        // Each callback is appended through its own toString.
        sb.append('=').append(this.channels).append(", ");
        sb.append("format");
        sb.append('=').append(this.format).append(", ");
        sb.append("rate");
        sb.append('=').append(this.rate).append(", ");
        sb.append("source");
        sb.append('=').append(this.source).append(", ");
        sb.append("route");
        sb.append('=').append(this.route);
        sb.append(')');
        return sb.toString();
    }
}
