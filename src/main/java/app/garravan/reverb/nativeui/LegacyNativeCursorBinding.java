/*
 * Builds a cursor drawable from the stroke width and color, wraps the base context's resources
 * together with it, then exposes a context wrapper that serves those wrapped resources. The order
 * matters: CursorResources needs the cursor, and the wrapper reads cursorResources back through
 * this binding.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import java.util.Objects;

import garravan.ui.components.NativeEditableCursorDrawable;

public final class LegacyNativeCursorBinding {
    public final NativeEditableCursorDrawable cursor;
    public final CursorResources cursorResources;
    public final LegacyNativeCursorBinding$context$1 context;

    public LegacyNativeCursorBinding(Context baseContext, float strokeWidth, int color) {
        this.cursor = new NativeEditableCursorDrawable(strokeWidth, color);
        this.cursorResources = new CursorResources(Objects.requireNonNull(baseContext.getResources()), this.cursor);
        this.context = new LegacyNativeCursorBinding$context$1(baseContext, this);
    }
}
