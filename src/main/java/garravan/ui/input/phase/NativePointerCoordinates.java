/*
 * Maps packed screen positions into local space with the screenToLocal matrix. One two-float
 * scratch array per instance is reused, so a call allocates nothing, but calls on one instance
 * must not overlap across threads.
 */
package garravan.ui.input.phase;

import android.graphics.Matrix;

import garravan.ui.geometry.Offset;

public final class NativePointerCoordinates {
    public final float[] point;
    public final long originOnScreen;
    public final Matrix rootToLocal;
    public final Matrix screenToLocal;

    public NativePointerCoordinates(Matrix screenToLocal, Matrix rootToLocal, long originOnScreen) {
        this.screenToLocal = screenToLocal;
        this.rootToLocal = rootToLocal;
        this.originOnScreen = originOnScreen;
        this.point = new float[2];
    }

    // Typed form for Kotlin callers.
    public final Offset local(Offset position) {
        return new Offset(local_hQBYu9c(position.packedValue));
    }

    // Maps a packed screen position into local coordinates.
    public final long local_hQBYu9c(long position) {
        float[] point = this.point;
        point[0] = Float.intBitsToFloat((int) (position >> 32));
        point[1] = Float.intBitsToFloat((int) (position & 4294967295L));
        this.screenToLocal.mapPoints(point);
        // Repacks x into the high 32 bits and y into the low 32, masking y so its sign bits do not
        // spill into x.
        return (Float.floatToRawIntBits(point[1]) & 4294967295L) | ((long) Float.floatToRawIntBits(point[0]) << 32);
    }
}
