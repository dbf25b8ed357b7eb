/*
 * Value holder for a layered mark: the drawn art size as floats, plus the integer size and offset
 * of its cached bitmap. Equality, hashing and text form cover all six fields. Instances are
 * immutable, so they can act as cache keys by value.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

/** Drawn art size plus the size and offset of the cached bitmap. */
public final class NativeLayeredMarkBounds {
    /**
     * Size of the art itself, which can be fractional.
     */
    public final float drawWidth;
    public final float drawHeight;
    /**
     * Whole-pixel dimensions of the cached bitmap.
     */
    public final int cacheWidth;
    public final int cacheHeight;
    /**
     * Offset of the cached bitmap, stored as whole numbers.
     */
    public final int left;
    public final int top;

    public NativeLayeredMarkBounds(
            float drawWidth,
            float drawHeight,
            int cacheWidth,
            int cacheHeight,
            int left,
            int top) {
        this.drawWidth = drawWidth;
        this.drawHeight = drawHeight;
        this.cacheWidth = cacheWidth;
        this.cacheHeight = cacheHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeLayeredMarkBounds)) return false;
        NativeLayeredMarkBounds that = (NativeLayeredMarkBounds) other;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching how
        // Float.hashCode treats them.
        return Float.compare(drawWidth, that.drawWidth) == 0
                && Float.compare(drawHeight, that.drawHeight) == 0
                && cacheWidth == that.cacheWidth
                && cacheHeight == that.cacheHeight
                && left == that.left
                && top == that.top;
    }

    @Override
    public final int hashCode() {
        // Starts from drawWidth times 31, folds in the middle four fields through the shared
        // helper, and adds top last.
        int result = Float.hashCode(drawWidth) * 31;
        result = FileProvider$$ExternalSyntheticOutline0.m(drawHeight, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(cacheWidth, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(cacheHeight, result, 31);
        result = FileProvider$$ExternalSyntheticOutline0.m(left, result, 31);
        return Integer.hashCode(top) + result;
    }

    @Override
    public final String toString() {
        // Produces every field as name=value pairs in declaration order.
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("NativeLayeredMarkBounds(drawWidth=",
                drawWidth, ", drawHeight=", drawHeight, ", cacheWidth=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, cacheWidth, ", cacheHeight=", cacheHeight, ", left=");
        return builder.append(left).append(", top=").append(top).append(")").toString();
    }
}
