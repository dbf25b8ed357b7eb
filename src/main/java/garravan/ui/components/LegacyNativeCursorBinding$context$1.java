/*
 * A context whose getResources returns marker.view as CursorResources, bringing its configuration
 * up to date on every call.
 */
package garravan.ui.components;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public final class LegacyNativeCursorBinding$context$1 extends ContextWrapper {
    public final NativeDetailCardMarker marker;

    public LegacyNativeCursorBinding$context$1(Context base, NativeDetailCardMarker marker) {
        super(base);
        this.marker = marker;
    }

    @Override
    public final Resources getResources() {
        // marker.view must be a CursorResources, or the cast throws.
        CursorResources delegate = (CursorResources) this.marker.view;
        delegate.syncConfiguration();
        return delegate;
    }
}
