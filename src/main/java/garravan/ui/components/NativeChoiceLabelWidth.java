/*
 * Declares two constants whose ordinals follow declaration order, GlyphMinimum first.
 */
package garravan.ui.components;

/** Label width policy for choice controls. */
public enum NativeChoiceLabelWidth {
    GlyphMinimum,
    WholeLabel,
}
