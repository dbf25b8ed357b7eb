/*
 * Pairs a nullable Integer with an optional saved list position.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.scroll.NativeListSavedPosition;

public final class NativeLibraryScrollRestoration {
    public Integer empty;
    public NativeListSavedPosition list;
}
