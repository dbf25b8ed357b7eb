/*
 * Holds a value with its display label and treats two options as equal only when both match.
 */
package garravan.ui.common;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class SegmentOption<T> {
    public final T value;
    public final String label;

    public SegmentOption(T value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegmentOption)) return false;
        SegmentOption<?> other = (SegmentOption<?>) o;
        // Both value and label must be non-null, because equals and hashCode call methods on them.
        return value.equals(other.value) && label.equals(other.label);
    }

    @Override
    public final int hashCode() {
        return FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(label,
                value.hashCode() * 31, 31), 31, true);
    }

    @Override
    public final String toString() {
        return "SegmentOption(value=" + value + ", label=" + label + ", enabled=true, disabledReason=null)";
    }
}
