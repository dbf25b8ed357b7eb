/*
 * Pairs a root-to-screen matrix with a packed window position, and keeps its own copy of the
 * matrix array.
 */
package garravan.ui.text.view;

import java.util.Arrays;

public final class NativeTextRootToScreen {
    public final float[] matrix;
    public final long windowPosition;

    public NativeTextRootToScreen(float[] matrix, long windowPosition) {
        super();
        this.windowPosition = windowPosition;
        float[] copy = Arrays.copyOf(matrix, matrix.length);
        this.matrix = copy;
    }
}
