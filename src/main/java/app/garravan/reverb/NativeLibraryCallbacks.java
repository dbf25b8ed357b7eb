/*
 * Groups the five callbacks that the native library view reports through into one value object.
 * Four NativeMainScreenFunction1 slots cover selection, expansion, visible recordings and undo
 * visibility, and a plain callback covers a parent refresh request. equals, hashCode and
 * toString treat the bundle as a single value.
 */
package app.garravan.reverb;

public final class NativeLibraryCallbacks {
    public final NativeMainScreenFunction1 onSelectionActiveChange;
    public final NativeMainScreenFunction1 onExpandedRecordingActiveChange;
    public final NativeMainScreenFunction1 onVisibleRecordingsChanged;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> onParentRefreshRequested;
    public final NativeMainScreenFunction1 onUndoVisibleChange;

    /**
     * The parameter order here sets the order that equals, hashCode and toString use.
     */
    public NativeLibraryCallbacks(NativeMainScreenFunction1 onSelectionActiveChange, NativeMainScreenFunction1 onExpandedRecordingActiveChange, NativeMainScreenFunction1 onVisibleRecordingsChanged, kotlin.jvm.functions.Function0<kotlin.Unit> onParentRefreshRequested, NativeMainScreenFunction1 onUndoVisibleChange) {
        this.onSelectionActiveChange = onSelectionActiveChange;
        this.onExpandedRecordingActiveChange = onExpandedRecordingActiveChange;
        this.onVisibleRecordingsChanged = onVisibleRecordingsChanged;
        this.onParentRefreshRequested = onParentRefreshRequested;
        this.onUndoVisibleChange = onUndoVisibleChange;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeLibraryCallbacks)) {
            return false;
        }
        NativeLibraryCallbacks nativeLibraryCallbacks = (NativeLibraryCallbacks) obj;
        // The four view callbacks compare by reference, while onParentRefreshRequested uses its
        // equals, so a bundle rebuilt with fresh view callback objects is unequal even when only
        // those references changed.
        return this.onSelectionActiveChange == nativeLibraryCallbacks.onSelectionActiveChange && this.onExpandedRecordingActiveChange == nativeLibraryCallbacks.onExpandedRecordingActiveChange && this.onVisibleRecordingsChanged == nativeLibraryCallbacks.onVisibleRecordingsChanged && this.onParentRefreshRequested.equals(nativeLibraryCallbacks.onParentRefreshRequested) && this.onUndoVisibleChange == nativeLibraryCallbacks.onUndoVisibleChange;
    }

    public final int hashCode() {
        // Folds the hashes in constructor order with a multiplier of 31, from
        // onSelectionActiveChange through onUndoVisibleChange, so all five fields must be
        // non-null.
        return this.onUndoVisibleChange.hashCode() + ((this.onParentRefreshRequested.hashCode() + ((this.onVisibleRecordingsChanged.hashCode() + ((this.onExpandedRecordingActiveChange.hashCode() + (this.onSelectionActiveChange.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NativeLibraryCallbacks(onSelectionActiveChange=" + this.onSelectionActiveChange + ", onExpandedRecordingActiveChange=" + this.onExpandedRecordingActiveChange + ", onVisibleRecordingsChanged=" + this.onVisibleRecordingsChanged + ", onParentRefreshRequested=" + this.onParentRefreshRequested + ", onUndoVisibleChange=" + this.onUndoVisibleChange + ')';
    }
}
