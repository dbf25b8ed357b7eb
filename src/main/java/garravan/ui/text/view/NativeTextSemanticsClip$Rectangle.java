/*
 * A semantics clip limited to a rectangle, with equality and hashing based solely on its bounds.
 */
package garravan.ui.text.view;

import garravan.ui.geometry.Rect;

public final class NativeTextSemanticsClip$Rectangle implements NativeTextSemanticsClip {
    public final Rect bounds;

    public NativeTextSemanticsClip$Rectangle(Rect bounds) {
        super();
        this.bounds = bounds;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof NativeTextSemanticsClip$Rectangle)) {
            return false;
        }

        // Equality delegates to Rect.equals, so two clips with equal bounds match even when they
        // are different objects.
        if(!this.bounds.equals(((NativeTextSemanticsClip$Rectangle)other).bounds)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return this.bounds.hashCode();
    }

    @Override
    public String toString() {
        return "Rectangle(bounds=" + this.bounds + ')';
    }
}
