/*
 * Mutable holder for one saved list position, which can be replaced after construction.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.scroll.NativeListSavedPosition;

public final class NativePendingListPosition {
    public NativeListSavedPosition pending;

    public NativePendingListPosition(NativeListSavedPosition pending) {
        this.pending = pending;
    }
}
