/*
 * Returns the scroll distance that puts an item's leading edge at 30% of the container; if the
 * item is taller than 70% of the container but still fits, its end is aligned with the container's
 * end instead.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.foundation.gestures.BringIntoViewSpec;

public final class NativeVerticalAccessibilityKt$nativeBringIntoViewSpec$1 implements BringIntoViewSpec {
    @Override // garravan.ui.foundation.gestures.BringIntoViewSpec
    public final float calculateScrollDistance(float offset, float size, float containerSize) {
        float abs = Math.abs(offset - (offset + size));
        float target = (0.3f * containerSize) - (0.0f * abs);
        if (abs <= containerSize && containerSize - target < abs) {
            target = containerSize - abs;
        }
        return offset - target;
    }
}
