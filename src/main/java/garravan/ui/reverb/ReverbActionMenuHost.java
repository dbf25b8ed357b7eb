/*
 * The action-menu host's state, joined here from the files named after its nested classes. Entry is
 * the menu entry state: the session currently showing the entry, and a vertical scroll state that
 * starts at 0. Session is the AutoCloseable handle for one open action-menu popup. It holds the
 * anchor layout, the popup window, a dismiss callback, and an action generation that click
 * handlers compare against; close closes the window.
 */
package garravan.ui.reverb;

import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativePopupMenu;
import garravan.ui.scroll.NativeVerticalScrollState;

public final class ReverbActionMenuHost {
    public static final class Entry {
        public Session session;
        public final NativeVerticalScrollState scroll = new NativeVerticalScrollState(0);
    }

    public static final class Session implements AutoCloseable {
        public long actionGeneration;
        public final FrameLayout anchor;
        public Function0 onDismissRequest;
        public final NativePopupMenu window;

        public Session(FrameLayout frameLayout, NativePopupMenu nativePopupMenu) {
            this.anchor = frameLayout;
            this.window = nativePopupMenu;
            this.onDismissRequest = new ExportContent$$ExternalSyntheticLambda0((byte) 28);
        }

        @Override // java.lang.AutoCloseable
        public final void close() {
            this.window.close();
        }
    }
}
