/*
 * Holds three strings, one each for the filled, active and ready states, and compares by value.
 * equals and hashCode use all three fields in the same order, so equal objects get equal hashes.
 * Both dereference every field, so none may be null.
 */
package garravan.ui.components.blob;

public final class NativeAudioBlobDescriptions {
    public final String filled;
    public final String active;
    public final String ready;

    public NativeAudioBlobDescriptions(String filled, String active, String ready) {
        this.filled = filled;
        this.active = active;
        this.ready = ready;
    }

    @Override
    public final String toString() {
        String filledText = this.filled;
        String activeText = this.active;
        String readyText = this.ready;
        return "NativeAudioBlobDescriptions(filled=" + filledText + ", active=" + activeText + ", ready=" + readyText + ")";
    }

    @Override
    public final int hashCode() {
        int result = this.filled.hashCode();
        // The hash is (filled × 31 + active) × 31 + ready, using each string's own hashCode.
        return (((result * 31) + this.active.hashCode()) * 31) + this.ready.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeAudioBlobDescriptions)) {
            return false;
        }
        NativeAudioBlobDescriptions nativeAudioBlobDescriptions = (NativeAudioBlobDescriptions) other;
        if (!this.filled.equals(nativeAudioBlobDescriptions.filled) || !this.active.equals(nativeAudioBlobDescriptions.active) || !this.ready.equals(nativeAudioBlobDescriptions.ready)) {
            return false;
        }
        return true;
    }
}
