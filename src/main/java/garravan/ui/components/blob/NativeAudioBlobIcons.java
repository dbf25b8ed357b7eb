/*
 * Holds three icon drawables, one each for the filled, active and ready states. toString and
 * hashCode use the drawables' own methods, while equals compares them by reference. hashCode
 * dereferences every field, so none may be null.
 */
package garravan.ui.components.blob;

import garravan.ui.reverb.ReverbIconDrawable;

public final class NativeAudioBlobIcons {
    public final ReverbIconDrawable filled;
    public final ReverbIconDrawable active;
    public final ReverbIconDrawable ready;

    public NativeAudioBlobIcons(ReverbIconDrawable filled, ReverbIconDrawable active, ReverbIconDrawable ready) {
        this.filled = filled;
        this.active = active;
        this.ready = ready;
    }

    @Override
    public final String toString() {
        return "NativeAudioBlobIcons(filled=" + this.filled + ", active=" + this.active + ", ready=" + this.ready + ")";
    }

    @Override
    public final int hashCode() {
        int result = this.filled.hashCode();
        return (((result * 31) + this.active.hashCode()) * 31) + this.ready.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeAudioBlobIcons)) {
            return false;
        }
        NativeAudioBlobIcons nativeAudioBlobIcons = (NativeAudioBlobIcons) other;
        // Drawables are compared by reference, so two holders are equal only when they share the
        // same three instances.
        if (this.filled != nativeAudioBlobIcons.filled) {
            return false;
        }
        if (this.active != nativeAudioBlobIcons.active) {
            return false;
        }
        if (this.ready != nativeAudioBlobIcons.ready) {
            return false;
        }
        return true;
    }
}
