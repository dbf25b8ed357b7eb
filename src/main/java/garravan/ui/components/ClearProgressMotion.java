/*
 * Holds a progress value, a fill spring from smoothProgressSpring, and an operation id
 * that starts null.
 */
package garravan.ui.components;


import garravan.ui.animation.SpringValue;

public final class ClearProgressMotion {
    public float progress;
    public final SpringValue fill;
    public Long operationId;

    public ClearProgressMotion() {
        super();
        this.fill = garravan.ui.components.CalibrationActionSurfaceKt.smoothProgressSpring();
    }

}
