/*
 * Drawable for a ReverbIcon that uses the icon's mirroring flag and fetches the icon's cached mask
 * lazily.
 */
package garravan.ui.reverb;

import garravan.ui.components.CachedPathIconDrawable;

public final class ReverbIconDrawable extends CachedPathIconDrawable {
    public ReverbIconDrawable(ReverbIcon icon, float f, int i) {
        super(f, i, icon.autoMirrored, null, new ReverbIcon$$ExternalSyntheticLambda0(icon, (byte) 1));
    }
}
