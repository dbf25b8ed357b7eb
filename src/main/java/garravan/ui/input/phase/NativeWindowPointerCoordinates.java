/*
 * Builds, for each pointer event, a matrix from root-view coordinates to screen coordinates, and
 * caches per-view transforms derived from it. begin works out the window's screen offset from the
 * event itself, while beginFromParent takes that offset from a parent. Both clear the per-view
 * cache, so coordinates and rootToScreen reflect the last begin. The position and location arrays
 * are scratch space reused by every method, so calls must not overlap.
 */
package garravan.ui.input.phase;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.util.IdentityHashMap;

import kotlin.jvm.functions.Function0;

import garravan.ui.geometry.Offset;

public final class NativeWindowPointerCoordinates {
    public final Function0<? extends View> root;
    public final Matrix rootToScreenMatrix;
    public final float[] position;
    public final int[] location;
    /**
     * Keyed by identity and cleared at each begin, so each view's transforms are computed at most
     * once per event.
     */
    public final IdentityHashMap<View, NativePointerCoordinates> perView;
    // Packed point: x float bits in the high 32 bits, y float bits in the low 32 bits.
    public long windowPositionInScreen;

    public NativeWindowPointerCoordinates(Function0<? extends View> root) {
        this.root = root;
        this.rootToScreenMatrix = new Matrix();
        this.position = new float[2];
        this.location = new int[2];
        this.perView = new IdentityHashMap<>();
        this.windowPositionInScreen = 0L;
    }

    public final void begin(MotionEvent event) {
        this.perView.clear();
        View view = (View)this.root.invoke();
        Matrix rootToScreen = this.rootToScreenMatrix;
        NativePointerHitTestKt.nativeViewMatrixToWindow(rootToScreen, view, this.location);
        this.position[0] = event.getX();
        this.position[1] = event.getY();
        rootToScreen.mapPoints(this.position);
        // The window's screen offset is the raw position minus the position mapped into the window.
        float offsetX = event.getRawX() - this.position[0];
        float offsetY = event.getRawY() - this.position[1];
        this.windowPositionInScreen = (long) Float.floatToRawIntBits(offsetX) << 32 | Float.floatToRawIntBits(offsetY) & 0xffffffffL;
        // The offset is unpacked from its raw float bits, so it round-trips exactly, and appending
        // it makes the matrix reach screen space.
        rootToScreen.postTranslate(Float.intBitsToFloat((int) (this.windowPositionInScreen >> 32)), Float.intBitsToFloat((int) (this.windowPositionInScreen & 0xffffffffL)));
    }

    /**
     * Skips the event-based offset calculation and uses the caller's packed offset for the window.
     */
    public final void beginFromParent_szfHCVE(long windowPositionInScreen) {
        this.perView.clear();
        this.windowPositionInScreen = windowPositionInScreen;
        View view = (View)this.root.invoke();
        Matrix rootToScreen = this.rootToScreenMatrix;
        NativePointerHitTestKt.nativeViewMatrixToWindow(rootToScreen, view, this.location);
        rootToScreen.postTranslate(Float.intBitsToFloat((int) (windowPositionInScreen >> 32)), Float.intBitsToFloat((int) (windowPositionInScreen & 0xffffffffL)));
    }

    public final NativePointerCoordinates coordinates(View view) {
        NativePointerCoordinates cached = this.perView.get(view);
        if (cached == null) {
            // The view's window matrix plus the window offset gives local-to-screen, and its
            // inverse gives screen-to-local.
            Matrix localToScreen = new Matrix();
            NativePointerHitTestKt.nativeViewMatrixToWindow(localToScreen, view, this.location);
            localToScreen.postTranslate(Float.intBitsToFloat((int) (this.windowPositionInScreen >> 32)), Float.intBitsToFloat((int) (this.windowPositionInScreen & 0xffffffffL)));
            Matrix screenToLocal = new Matrix();
            localToScreen.invert(screenToLocal);
            Matrix rootToLocal = new Matrix();
            // setConcat applies rootToScreen first and then screenToLocal, so root coordinates map
            // straight into the view's local space.
            rootToLocal.setConcat(screenToLocal, this.rootToScreenMatrix);
            this.position[0] = 0.0f;
            this.position[1] = 0.0f;
            // Mapping the local origin (0, 0) gives the view's top-left corner on screen, which is
            // then packed as x and y bits.
            localToScreen.mapPoints(this.position);
            long originInScreen = (long) Float.floatToRawIntBits(this.position[0]) << 32 | Float.floatToRawIntBits(this.position[1]) & 0xffffffffL;
            cached = new NativePointerCoordinates(screenToLocal, rootToLocal, originInScreen);
            this.perView.put(view, cached);
        }
        return cached;
    }

    /**
     * rootToScreen_hQBYu9c for an Offset.
     */
    public final Offset rootToScreen(Offset position) {
        return new Offset(rootToScreen_hQBYu9c(position.packedValue));
    }

    public final long rootToScreen_hQBYu9c(long position) {
        // Maps with the matrix from the last begin and repacks the result in the same x-high,
        // y-low layout.
        this.position[0] = Float.intBitsToFloat((int) (position >> 32));
        this.position[1] = Float.intBitsToFloat((int) (position & 0xffffffffL));
        this.rootToScreenMatrix.mapPoints(this.position);
        return (long) Float.floatToRawIntBits(this.position[0]) << 32 | Float.floatToRawIntBits(this.position[1]) & 0xffffffffL;
    }
}
