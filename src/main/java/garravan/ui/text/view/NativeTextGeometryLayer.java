/*
 * Holds a layer's transform matrix, packed placement and local clip; the matrix is copied, so
 * later writes to the caller's array have no effect here.
 */
package garravan.ui.text.view;

import java.util.Arrays;

import garravan.ui.geometry.Rect;

public final class NativeTextGeometryLayer {
    public final float[] matrix;
    public final long placement;
    public final Rect localClip;

    public NativeTextGeometryLayer(float[] matrix, long placement, Rect localClip) {
        super();
        this.placement = placement;
        this.localClip = localClip;
        float[] copy = Arrays.copyOf(matrix, matrix.length);
        this.matrix = copy;
    }
}
