/*
 * Derives the colors for a selection control from a palette: the field, selected fill, indication,
 * and selected and idle ink. It precomputes the relative luminance of each ink, which of the two
 * is lighter and which darker, and the luminance at which contrast against either ink would be
 * equal. The static helpers composite a color over a background one channel at a time and compute
 * a contrast ratio against either ink using the stored luminances.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import androidx.core.graphics.ColorUtils;

public final class SettingsSelectionInk {
   public final int field;
   public final int selectedFill;
   public final int idleIndication;
   public final int selected;
   public final int idle;
   public final double selectedLuminance;
   public final double idleLuminance;
   public final double crossover;
   public final int lighter;
   public final int darker;
   /**
    * Starts as the palette's onSurface color; it is the only mutable color field.
    */
   public int indicationColor;
   public static final double NEUTRAL_CROSSOVER = Math.sqrt(0.052500000000000005) - 0.05;

   public SettingsSelectionInk(NativeColorScheme palette) {
      this.field = palette.surfaceContainerLow;
      this.selectedFill = palette.primary;
      this.idleIndication = palette.onSurface;
      this.selected = palette.onPrimary;
      this.idle = palette.onSurfaceVariant;
      this.selectedLuminance = ColorUtils.calculateLuminance(this.selected);
      this.idleLuminance = ColorUtils.calculateLuminance(this.idle);
      // The geometric mean of the offset luminances gives equal contrast against both inks. For
      // example, idle 0.2 and selected 0.8 give sqrt(0.25 * 0.85) - 0.05 ≈ 0.411.
      this.crossover = Math.sqrt((this.idleLuminance + 0.05) * (this.selectedLuminance + 0.05)) - 0.05;
      // On equal luminance the selected ink counts as lighter and the idle ink as darker.
      this.lighter = this.selectedLuminance >= this.idleLuminance ? this.selected : this.idle;
      this.darker = this.selectedLuminance >= this.idleLuminance ? this.idle : this.selected;
      this.indicationColor = this.idleIndication;
   }

   // Blends one 8-bit channel with rounding and returns it already shifted into place.
   public static final int channel(int foreground, int alpha, int background, int shift) {
      // For example, foreground 255 over background 0 at alpha 128 gives (0 + 32640 + 127) / 255 =
      // 128.
      return ((255 - alpha) * (background >>> shift & 255) + (foreground >>> shift & 255) * alpha + 127) / 255 << shift;
   }

   // Opaque result of drawing foreground over background with the given alpha (0..255).
   public static int composite(int foreground, int background, int alpha) {
      // The value -16777216 is 0xFF000000, which forces full opacity; the alpha of the inputs is
      // ignored.
      return -16777216 | channel(foreground, alpha, background, 16) | channel(foreground, alpha, background, 8) | channel(foreground, alpha, background, 0);
   }

   // Contrast ratio between a luminance and the luminance of the selected or idle color.
   public static final double contrast(SettingsSelectionInk ink, double luminance, int color) {
      // Any color other than the selected ink is treated as the idle ink.
      double colorLuminance = color == ink.selected ? ink.selectedLuminance : ink.idleLuminance;
      // The ratio is always at least 1 whichever side is brighter; luminance 1.0 against 0.0 gives
      // 1.05 / 0.05 = 21.
      return luminance >= colorLuminance ? (luminance + 0.05) / (colorLuminance + 0.05) : (colorLuminance + 0.05) / (luminance + 0.05);
   }
}
