/*
 * Holds a progress value, a fill spring from smoothProgressSpring$default, and an operation id
 * that starts null.
 */
package garravan.ui.components;

import kotlin.ResultKt;

import garravan.ui.animation.SpringValue;

public final class ClearProgressMotion {
    public float progress;
    public final SpringValue fill;
    public Long operationId;

    public ClearProgressMotion() {
        super();
        this.fill = ResultKt.smoothProgressSpring$default();
    }

}
