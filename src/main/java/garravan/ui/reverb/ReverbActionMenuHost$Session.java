/*
 * AutoCloseable handle for one open action-menu popup. It holds the anchor layout, the popup
 * window, a dismiss callback, and an action generation that click handlers compare against; close
 * closes the window.
 */
package garravan.ui.reverb;

import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativePopupMenu;

public final class ReverbActionMenuHost$Session implements AutoCloseable {
    public long actionGeneration;
    public final FrameLayout anchor;
    public Function0 onDismissRequest;
    public final NativePopupMenu window;

    public ReverbActionMenuHost$Session(FrameLayout frameLayout, NativePopupMenu nativePopupMenu) {
        this.anchor = frameLayout;
        this.window = nativePopupMenu;
        this.onDismissRequest = new ExportContent$$ExternalSyntheticLambda0((byte) 28);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        this.window.close();
    }
}
