/*
 * Immutable value describing one library list change: whether the catalog changed, whether every
 * visible row is affected, and which recording ids are involved, with value equality over all
 * three.
 */
package app.garravan.reverb.nativeui;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.LinkedHashSet;

public final class NativeLibraryListUpdate {
    public final boolean catalogChanged;
    public final boolean allVisibleRows;
    public final LinkedHashSet recordingIds;

    public NativeLibraryListUpdate(boolean catalogChanged, boolean allVisibleRows, LinkedHashSet recordingIds) {
        this.catalogChanged = catalogChanged;
        this.allVisibleRows = allVisibleRows;
        this.recordingIds = recordingIds;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeLibraryListUpdate)) {
            return false;
        }
        NativeLibraryListUpdate nativeLibraryListUpdate = (NativeLibraryListUpdate) obj;
        // The id sets compare as sets, so two updates holding the same ids in a different
        // insertion order are equal.
        return this.catalogChanged == nativeLibraryListUpdate.catalogChanged && this.allVisibleRows == nativeLibraryListUpdate.allVisibleRows && this.recordingIds.equals(nativeLibraryListUpdate.recordingIds);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A set's hash is the sum of its element hashes, so it is order-independent as well and
        // stays consistent with equals.
        return this.recordingIds.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.catalogChanged) * 31, 31, this.allVisibleRows);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "NativeLibraryListUpdate(catalogChanged=" + this.catalogChanged + ", allVisibleRows=" + this.allVisibleRows + ", recordingIds=" + this.recordingIds + ")";
    }
}
