/*
 * A Function0 whose behaviour is chosen by classId. With 0 it calls the captured row's add
 * callback with that row's option, with 1 it returns the captured scroll binding's viewport, and
 * with any other value it may trigger export on the captured range-export controls.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.scroll.NativeVerticalScrollAccessibilityBinding;
import app.garravan.reverb.RangeExportEditorState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final /* synthetic */ class QuickTileOptionRow$$ExternalSyntheticLambda0 implements Function0 {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ Object captured;

    public /* synthetic */ QuickTileOptionRow$$ExternalSyntheticLambda0(Object obj, byte b) {
        this.classId = b;
        this.captured = obj;
    }

    public final Object invoke() {
        switch (this.classId) {
            case 0:
                QuickTileOptionRow row = (QuickTileOptionRow) this.captured;
                row.getAdd().invoke(row.getOption());
                return Unit.INSTANCE;
            case 1:
                return ((NativeVerticalScrollAccessibilityBinding) this.captured).getViewport();
            default:
                ReverbRangeExportControls controls = (ReverbRangeExportControls) this.captured;
                RangeExportEditorState state = controls.getState();
                if (state != null) {
                    double selectionDurationExactSeconds = state.getSelectionDurationExactSeconds();
                    // Export fires only when no selection-duration interaction target is set and
                    // the exact duration is finite and positive. The abs <= MAX_VALUE test is
                    // false for NaN and for infinity, so a duration of 0.0 or NaN does nothing,
                    // and a null state does nothing either.
                    if (state.getSelectionDurationInteraction().target == null && Math.abs(selectionDurationExactSeconds) <= Double.MAX_VALUE && selectionDurationExactSeconds > 0.0d) {
                        controls.getOnExport().invoke();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
