/*
 * Scale and fade settings for an anchored menu overlay: a collapsed scale factor plus one spring
 * for scale and one for alpha. A single shared Default instance exists, and every instance is
 * built with the same values, so all of them compare equal.
 */
package garravan.ui.components;

import garravan.ui.animation.core.SpringSpec;

/**
 * The overlay's elastic scale and quick alpha fade.
 */
public final class NativeAnchoredMenuMotionStyle {
    /**
     * Created during class initialization; the menu recipe points its motion field at this
     * instance.
     */
    public static final NativeAnchoredMenuMotionStyle Default = new NativeAnchoredMenuMotionStyle();
    /**
     * This field initializer runs before the constructor body, so the finiteness check below sees
     * 0.8.
     */
    public final float collapsedScale = 0.8f;
    public final SpringSpec scaleSpring;
    public final SpringSpec alphaSpring;

    public NativeAnchoredMenuMotionStyle() {
        // The alpha spring differs from the scale spring only in its first two arguments, with a
        // larger second value.
        this.scaleSpring = new SpringSpec(0.9f, 1400.0f, null);
        this.alphaSpring = new SpringSpec(1.0f, 3800.0f, null);
        // Math.abs(x) <= Float.MAX_VALUE is false only for NaN and the infinities, so the check
        // requires a finite scale.
        if (!(Math.abs(this.collapsedScale) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeAnchoredMenuMotionStyle)) return false;
        NativeAnchoredMenuMotionStyle style = (NativeAnchoredMenuMotionStyle) o;
        if (Float.compare(this.collapsedScale, style.collapsedScale) != 0) return false;
        // Springs are compared through SpringSpec.equals, so equality depends on that class's own
        // definition.
        if (!this.scaleSpring.equals(style.scaleSpring)) return false;
        return this.alphaSpring.equals(style.alphaSpring);
    }

    @Override public int hashCode() {
        int result = Float.hashCode(this.collapsedScale);
        result = 31 * result + this.scaleSpring.hashCode();
        result = 31 * result + this.alphaSpring.hashCode();
        return result;
    }

    @Override public String toString() {
        return "NativeAnchoredMenuMotionStyle(collapsedScale=" + this.collapsedScale + ", scaleSpring=" + this.scaleSpring + ", alphaSpring=" + this.alphaSpring + ")";
    }
}
