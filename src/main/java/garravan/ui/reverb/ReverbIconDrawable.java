/*
 * Drawable for a ReverbIcon that uses the icon's mirroring flag and fetches the icon's cached mask
 * lazily; a nativeui ReverbIcon is drawn with the mask of the icon of the same name.
 */
package garravan.ui.reverb;

import garravan.ui.components.CachedPathIconDrawable;
import garravan.ui.components.NativePathIconMask;
import garravan.ui.icons.MaterialRoundedIcon;

public final class ReverbIconDrawable extends CachedPathIconDrawable {
    public ReverbIconDrawable(ReverbIcon icon, float f, int i) {
        super(f, i, icon.autoMirrored, null, new ReverbIcon$$ExternalSyntheticLambda0(icon, (byte) 1));
    }

    // The nativeui screens' icon set: each icon takes the mask of this set's icon of the same name;
    // the three theme icons, which only the nativeui set has, take their Material icons.
    public ReverbIconDrawable(app.garravan.reverb.nativeui.ReverbIcon icon, float f, int i) {
        super(f, i, icon.autoMirrored, null, () -> {
            switch (icon) {
                case ThemeSystem: return MaterialRoundedIcon.Devices.getMask();
                case ThemeLight: return MaterialRoundedIcon.LightMode.getMask();
                case ThemeDark: return MaterialRoundedIcon.DarkMode.getMask();
                default: return (NativePathIconMask) ReverbIcon.valueOf(icon.name()).mask$delegate.getValue();
            }
        });
    }
}
