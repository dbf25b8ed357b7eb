/*
 * Builds the two button recipes for a trim screen's action row from one text style: a plain cancel
 * button and a save button wrapped in a progress recipe. Equality, hashing and printing are
 * written by hand, and hashing and printing also include a constant 14dp corner radius.
 */
package garravan.ui.components;

import garravan.ui.text.TextStyle;

public final class NativeTrimActionRecipes {
    public final NativeButtonRecipe cancel;
    public final NativeProgressButtonRecipe save;

    public NativeTrimActionRecipes(TextStyle textStyle) {
        // Fails fast with a NullPointerException when no text style is given.
        textStyle.getClass();
        // The cancel recipe uses this one paint object for both of its paint arguments.
        NativeButtonPaint nativeButtonPaint = new NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.CONTENT, null);
        NativeButtonRecipe nativeButtonRecipe = new NativeButtonRecipe(NativeButtonRecipesKt.joinedActionSurface, nativeButtonPaint, nativeButtonPaint, null, false, textStyle, (byte) 48, NativeButtonColorRole.TRANSPARENT, null, null);
        NativeButtonRecipe nativeButtonRecipe2 = new NativeButtonRecipe(NativeButtonRecipesKt.joinedActionSurface, NativeButtonRecipesKt.accentText, new NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.MUTED, null), null, false, textStyle, (byte) 48, NativeButtonColorRole.TRANSPARENT, null, NativeButtonRecipesKt.accentText);
        // The save action is the accent recipe built on the line above, wrapped so it can show
        // progress.
        NativeProgressButtonRecipe nativeProgressButtonRecipe = new NativeProgressButtonRecipe(nativeButtonRecipe2, NativeButtonColorRole.ACCENT, null);
        this.cancel = nativeButtonRecipe;
        this.save = nativeProgressButtonRecipe;
    }

    // The corner radius is fixed at 14dp, so only the recipes take part in equality.
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeTrimActionRecipes)) {
            return false;
        }
        NativeTrimActionRecipes nativeTrimActionRecipes = (NativeTrimActionRecipes) obj;
        return this.cancel.equals(nativeTrimActionRecipes.cancel) && this.save.equals(nativeTrimActionRecipes.save);
    }

    @Override
    public final int hashCode() {
        // Hashes the fixed radius first, then cancel, then save, multiplying by 31 at each step;
        // the radius never changes, so equal objects still hash alike.
        return this.save.hashCode() + ((this.cancel.hashCode() + (Float.hashCode(14.0f) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NativeTrimActionRecipes(cornerRadiusDp=14.0, cancel=" + this.cancel + ", save=" + this.save + ")";
    }
}
