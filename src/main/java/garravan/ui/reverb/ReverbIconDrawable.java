/*
 * Drawable for a ReverbIcon that uses the icon's mirroring flag and fetches the icon's cached mask
 * lazily; a nativeui ReverbIcon is drawn through nativeui's ReverbIconPaths instead.
 */
package garravan.ui.reverb;

import garravan.ui.components.CachedPathIconDrawable;

public final class ReverbIconDrawable extends CachedPathIconDrawable {
    public ReverbIconDrawable(ReverbIcon icon, float f, int i) {
        super(f, i, icon.autoMirrored, null, new ReverbIcon$$ExternalSyntheticLambda0(icon, (byte) 1));
    }

    // The nativeui screens' icon set, drawn from its own paths (it has the theme icons).
    public ReverbIconDrawable(app.garravan.reverb.nativeui.ReverbIcon icon, float f, int i) {
        super(f, i, icon.autoMirrored, (canvas, paint) -> {
            app.garravan.reverb.nativeui.ReverbIconPaths.drawMask(icon, canvas, paint);
            return kotlin.Unit.INSTANCE;
        }, null);
    }
}
