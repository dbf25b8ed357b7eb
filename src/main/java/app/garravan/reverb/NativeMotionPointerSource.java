package app.garravan.reverb;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;

/**
 * Maps root coordinates to the screen and keeps previous pointers in insertion order.
 */
public final class NativeMotionPointerSource {

    public final Function1 rootToScreen;

    public final LinkedHashMap previous;

    public final NativePressedPointerAdmission admission;

    /**
     * Counter for pointer ids, starting at 0.
     */
    public long nextId;

    public NativeMotionPointerSource(Function1 mapPoint, boolean admitGlobalMousePressed) {
        this.rootToScreen = mapPoint;
        this.previous = new LinkedHashMap<>();
        this.admission = new NativePressedPointerAdmission(admitGlobalMousePressed);
    }
}
