/*
 * Context wrapper whose getResources returns the owning binding's CursorResources, syncing their
 * configuration on every call first. Callers of this context therefore receive those resources
 * instead of the base context's own.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public final class LegacyNativeCursorBinding$context$1 extends ContextWrapper {
    public final LegacyNativeCursorBinding this$0;

    public LegacyNativeCursorBinding$context$1(Context baseContext, LegacyNativeCursorBinding binding) {
        super(baseContext);
        this.this$0 = binding;
    }

    @Override
    public final Resources getResources() {
        CursorResources cursorResources = this.this$0.cursorResources;
        cursorResources.syncConfiguration();
        return cursorResources;
    }
}
