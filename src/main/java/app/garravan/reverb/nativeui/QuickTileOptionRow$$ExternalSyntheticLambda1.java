/*
 * A Function0 dispatched on classId. With 0 it invokes the captured row's delete callback with
 * that row's option, with 1 it builds a NativeAccessibilityScrollRange from the viewport state's
 * value and maxValue, and with any other value it returns the scale factor of the captured scope's
 * MotionDurationScale.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.NativeAccessibilityScrollRange;
import garravan.ui.scroll.NativeVerticalScrollAccessibilityBinding;
import garravan.ui.scroll.NativeVerticalViewport;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.MotionDurationScale;

public final /* synthetic */ class QuickTileOptionRow$$ExternalSyntheticLambda1 implements Function0 {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ Object captured;

    public /* synthetic */ QuickTileOptionRow$$ExternalSyntheticLambda1(Object obj, byte b) {
        this.classId = b;
        this.captured = obj;
    }

    public final Object invoke() {
        switch (this.classId) {
            case 0:
                QuickTileOptionRow row = (QuickTileOptionRow) this.captured;
                row.delete.invoke(row.option);
                return Unit.INSTANCE;
            case 1:
                NativeVerticalScrollAccessibilityBinding binding = (NativeVerticalScrollAccessibilityBinding) this.captured;
                NativeVerticalViewport viewport;
                // The viewport is fetched once, so value and maxValue are read from the same
                // object.
                return new NativeAccessibilityScrollRange((viewport = binding.getViewport()).getState().value, viewport.getState().maxValue);
            default:
                MotionDurationScale scale = (MotionDurationScale) ((CoroutineScope) this.captured).getCoroutineContext().get(MotionDurationScale.Key);
                // When the scope's context holds no MotionDurationScale, the factor defaults to
                // 1.0.
                return scale != null ? scale.getScaleFactor() : 1.0f;
        }
    }
}
