/*
 * Static helper that passes the given Insets to setStableInsets on the given WindowInsets.Builder.
 */
package app.garravan.reverb;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract /* synthetic */ class NativeMotionEventSubsetKt$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }
}
