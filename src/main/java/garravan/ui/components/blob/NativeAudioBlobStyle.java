/*
 * Holds an immutable set of color ints and two text styles for an audio blob component, and gives
 * it value equality. equals, hashCode and toString all cover the same ten fields. They also fold
 * in a fixed pressed scale of 0.96 and a press duration of 100 ms, which exist only as literals.
 * Two instances with equal fields are therefore equal and hash alike.
 */
package garravan.ui.components.blob;

import garravan.ui.text.TextStyle;

public final class NativeAudioBlobStyle {
  public final int primary;
  public final int tertiary;
  public final int resting;
  public final int filledResting;
  public final int readoutBackground;
  public final int idleInk;
  public final int filledInk;
  public final int focusInk;
  public final TextStyle primaryTextStyle;
  public final TextStyle secondaryTextStyle;

  /**
   * Stores every argument as given, without checks. Both text styles must be non-null, because
   * equals and hashCode call methods on them directly.
   */
  public NativeAudioBlobStyle(final int primary, final int tertiary, final int resting, final int filledResting, final int readoutBackground, final int idleInk, final int filledInk, final int focusInk, final TextStyle primaryTextStyle, final TextStyle secondaryTextStyle) {
    this.primary = primary;
    this.tertiary = tertiary;
    this.resting = resting;
    this.filledResting = filledResting;
    this.readoutBackground = readoutBackground;
    this.idleInk = idleInk;
    this.filledInk = filledInk;
    this.focusInk = focusInk;
    this.primaryTextStyle = primaryTextStyle;
    this.secondaryTextStyle = secondaryTextStyle;
  }

  @Override
  public final boolean equals(final Object other) {
    if (this == other) return true;
    if (other instanceof NativeAudioBlobStyle) {
      NativeAudioBlobStyle that = (NativeAudioBlobStyle) other;
      // The eight colors are compared as raw ints, so two colors that differ only in alpha make
      // the styles unequal. The text styles are then compared through their own equals.
      if (this.primary != that.primary) return false;
      if (this.tertiary != that.tertiary) return false;
      if (this.resting != that.resting) return false;
      if (this.filledResting != that.filledResting) return false;
      if (this.readoutBackground != that.readoutBackground) return false;
      if (this.idleInk != that.idleInk) return false;
      if (this.filledInk != that.filledInk) return false;
      if (this.focusInk != that.focusInk) return false;
      if (!this.primaryTextStyle.equals(that.primaryTextStyle)) return false;
      if (!this.secondaryTextStyle.equals(that.secondaryTextStyle)) return false;
      // The pressed scale is the same constant on every instance
      if (!(Float.compare(0.96F, 0.96F) == 0)) return false;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public final int hashCode() {
    // Folds the fields in declaration order with the multiplier 31. For example, primary=1 and
    // tertiary=2 give 1*31+2=33 after the second step.
    int result = this.primary;
    result = result * 31 + this.tertiary;
    result = result * 31 + this.resting;
    result = result * 31 + this.filledResting;
    result = result * 31 + this.readoutBackground;
    result = result * 31 + this.idleInk;
    result = result * 31 + this.filledInk;
    result = result * 31 + this.focusInk;
    result = result * 31 + this.primaryTextStyle.hashCode();
    result = result * 31 + this.secondaryTextStyle.hashCode();
    // Constant pressed scale and press duration
    result = result * 31 + Float.hashCode(0.96F);
    result = result * 31 + Integer.hashCode(100);
    return result;
  }

  @Override
  public final String toString() {
    // The pressed scale and duration are printed as literals that match the constants folded into
    // hashCode.
    return "NativeAudioBlobStyle(primary=" + this.primary + ", tertiary=" + this.tertiary + ", resting=" + this.resting + ", filledResting=" + this.filledResting + ", readoutBackground=" + this.readoutBackground + ", idleInk=" + this.idleInk + ", filledInk=" + this.filledInk + ", focusInk=" + this.focusInk + ", primaryTextStyle=" + this.primaryTextStyle + ", secondaryTextStyle=" + this.secondaryTextStyle + ", pressedScale=0.96, pressDurationMillis=100)";
  }
}
