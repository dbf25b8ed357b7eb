/*
 * Holds a fixed mouseButtons flag and a mutable admittedMouseStream flag, false initially.
 */
package app.garravan.reverb;

public final class NativePressedPointerAdmission {
    public boolean admittedMouseStream;
    public final boolean mouseButtons;

    public NativePressedPointerAdmission(boolean mouseButtons) {
        this.mouseButtons = mouseButtons;
    }
}
