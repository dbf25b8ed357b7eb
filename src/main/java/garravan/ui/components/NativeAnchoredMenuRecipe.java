/*
 * Fixed dp measurements for an anchored menu, paired with the shared motion style. The constructor
 * checks that each measurement is finite, and the shared Default instance is built when the class
 * loads, which also loads NativeAnchoredMenuMotionStyle to fill the motion field.
 */
package garravan.ui.components;

/**
 * Anchored menu recipe: an 18 dp corner radius, 8 dp of vertical padding,
 * a 3 dp shadow and an 8 dp window shadow inset.
 */
public final class NativeAnchoredMenuRecipe {
    /**
     * Built during class initialization; the panel reads this recipe's motion field to set up its
     * transition.
     */
    public static final NativeAnchoredMenuRecipe Default = new NativeAnchoredMenuRecipe();
    public final float cornerRadiusDp = 18.0f;
    public final float verticalPaddingDp = 8.0f;
    public final float shadowDp = 3.0f;
    public final float windowShadowInsetDp = 8.0f;
    /**
     * Every instance points at the same motion object, so the panel's springs are shared settings
     * rather than per-recipe copies.
     */
    public final NativeAnchoredMenuMotionStyle motion = NativeAnchoredMenuMotionStyle.Default;

    /**
     * The field initializers have already run, so these checks see the dp values above.
     */
    public NativeAnchoredMenuRecipe() {
        // Each check fails with IllegalArgumentException only for NaN or infinity, since abs of
        // such a value is never <= Float.MAX_VALUE; a negative or zero size would pass.
        if (!(Math.abs(this.cornerRadiusDp) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
        if (!(Math.abs(this.verticalPaddingDp) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
        if (!(Math.abs(this.shadowDp) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
        if (!(Math.abs(this.windowShadowInsetDp) <= Float.MAX_VALUE)) throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * The four dp values use Float.compare; motion then goes to
     * NativeAnchoredMenuMotionStyle.equals, which compares the scale and both springs.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeAnchoredMenuRecipe)) return false;
        NativeAnchoredMenuRecipe recipe = (NativeAnchoredMenuRecipe) o;
        if (Float.compare(this.cornerRadiusDp, recipe.cornerRadiusDp) != 0) return false;
        if (Float.compare(this.verticalPaddingDp, recipe.verticalPaddingDp) != 0) return false;
        if (Float.compare(this.shadowDp, recipe.shadowDp) != 0) return false;
        if (Float.compare(this.windowShadowInsetDp, recipe.windowShadowInsetDp) != 0) return false;
        return this.motion.equals(recipe.motion);
    }

    /**
     * The motion style's hash goes in last, so recipes can differ in hash through their springs as
     * well as their sizes.
     */
    @Override public int hashCode() {
        int result = Float.hashCode(this.cornerRadiusDp);
        result = 31 * result + Float.hashCode(this.verticalPaddingDp);
        result = 31 * result + Float.hashCode(this.shadowDp);
        result = 31 * result + Float.hashCode(this.windowShadowInsetDp);
        result = 31 * result + this.motion.hashCode();
        return result;
    }

    /**
     * The output includes the nested motion style's own toString, springs and all.
     */
    @Override public String toString() {
        return "NativeAnchoredMenuRecipe(cornerRadiusDp=" + this.cornerRadiusDp + ", verticalPaddingDp=" + this.verticalPaddingDp + ", shadowDp=" + this.shadowDp + ", windowShadowInsetDp=" + this.windowShadowInsetDp + ", motion=" + this.motion + ")";
    }
}
