/*
 * Holds a function that maps root offsets to screen offsets, an insertion-ordered map from Integer
 * keys to Previous entries, and an admission object built from the global-mouse-pressed flag.
 */
package app.garravan.reverb;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;

public final class NativeMotionPointerSource {

    public final Function1<Offset, Offset> rootToScreen;

    public final LinkedHashMap<Integer, NativeMotionPointerSource$Previous> previous;

    public final NativePressedPointerAdmission admission;

    /**
     * The constructor does not set it, so it starts at 0.
     */
    public long nextId;

    public NativeMotionPointerSource(Function1<Offset, Offset> mapPoint, boolean admitGlobalMousePressed) {
        this.rootToScreen = mapPoint;
        this.previous = new LinkedHashMap<>();
        this.admission = new NativePressedPointerAdmission(admitGlobalMousePressed);
    }
}
