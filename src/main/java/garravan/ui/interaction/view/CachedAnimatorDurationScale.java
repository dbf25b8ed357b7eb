/*
 * Holds an animator duration scale read through readSetting and normalized by Matrix at
 * construction. If the read throws SecurityException, the scale falls back to 1.0 so animations
 * still run.
 */
package garravan.ui.interaction.view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.graphics.Matrix;

public final class CachedAnimatorDurationScale {
    public final Function0<Unit> beforeRefresh;
    public final Function0<Float> readSetting;
    public volatile float value;
    public long retryDelayMillis;

    public CachedAnimatorDurationScale(Function0<Unit> beforeRefresh, Function0<Float> readSetting) {
        this.beforeRefresh = beforeRefresh;
        this.readSetting = readSetting;
        // The initial retry delay is one second.
        this.retryDelayMillis = 1000L;
        try {
            this.value = Matrix.normalizeAnimatorDurationScale(readSetting.invoke());
        } catch (SecurityException ignored) {
            this.value = 1.0F;
        }
    }
}
