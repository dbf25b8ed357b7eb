/*
 * Immutable group of five DropdownContent values, one each for channels, format, rate, source and
 * route, in the same order as ReverbAudioActions. Unlike that class, equals here calls
 * DropdownContent.equals, so equality is whatever DropdownContent defines rather than identity.
 * hashCode and toString also delegate per field.
 */
package garravan.ui.reverb.settings;

import androidx.annotation.NonNull;

import garravan.ui.common.DropdownContent;

public final class ReverbAudioOptions {

    @NonNull
    public final DropdownContent channels;

    @NonNull
    public final DropdownContent format;

    @NonNull
    public final DropdownContent rate;

    @NonNull
    public final DropdownContent source;

    @NonNull
    public final DropdownContent route;

    public ReverbAudioOptions(
        @NonNull final DropdownContent channels,
        @NonNull final DropdownContent format,
        @NonNull final DropdownContent rate,
        @NonNull final DropdownContent source,
        @NonNull final DropdownContent route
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
        if (!(o instanceof ReverbAudioOptions)) return false;
        final ReverbAudioOptions options = (ReverbAudioOptions) o;
        // Compares field by field and stops at the first mismatch. Each call runs on this object's
        // field, so a null there would throw rather than return false.
        if (!this.channels.equals(options.channels)) return false;
        if (!this.format.equals(options.format)) return false;
        if (!this.rate.equals(options.rate)) return false;
        if (!this.source.equals(options.source)) return false;
        return this.route.equals(options.route);
    }

    @Override
    public int hashCode() {
        // The same multiply-by-31 fold as the other holders, starting from channels.
        int result = this.channels.hashCode();
        result = 31 * result + this.format.hashCode();
        result = 31 * result + this.rate.hashCode();
        result = 31 * result + this.source.hashCode();
        return 31 * result + this.route.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // 160 is an initial capacity only.
        final StringBuilder sb = new StringBuilder(160);
        sb.append("ReverbAudioOptions");
        sb.append('(');
        sb.append("channels");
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
