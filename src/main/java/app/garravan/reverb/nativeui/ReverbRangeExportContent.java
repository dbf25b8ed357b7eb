/*
 * Subclass of the shared range export content that wires each editor operation of
 * RangeExportEditorState into a ReverbRangeExportActions bundle passed to the superclass, together
 * with scope, view and two callbacks. It also keeps the state and lifecycle, a replaceable
 * onExport action and an exportCurrent action bound to this instance.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LifecycleRegistry;

import app.garravan.reverb.DispatchReference;
import app.garravan.reverb.NativeCaptureContentView$$ExternalSyntheticLambda0;
import app.garravan.reverb.RangeExportEditorState;
import app.garravan.reverb.RangeExportEditorState$$ExternalSyntheticLambda1;
import app.garravan.reverb.ReverbService$$ExternalSyntheticLambda25;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.common.DropdownGroup$$ExternalSyntheticLambda0;
import garravan.ui.components.NativeActionSheet$$ExternalSyntheticLambda4;
import garravan.ui.components.NativeActionSheet$bind$1;
import garravan.ui.components.NativePopupMenu$1;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbRangeDurationActions;
import garravan.ui.reverb.ReverbRangeEditorSnapshot;
import garravan.ui.reverb.ReverbRangeExportActions;
import garravan.ui.reverb.ReverbRangeExportContent$$ExternalSyntheticLambda4;

public final class ReverbRangeExportContent extends garravan.ui.reverb.ReverbRangeExportContent {
    /**
     * The constructor never sets this field, so it stays null until assigned.
     */
    public ReverbRangeEditorSnapshot snapshot;
    public final RangeExportEditorState state;
    /**
     * The same lifecycle is also handed to one of the duration actions inside the actions bundle.
     */
    public final LifecycleRegistry lifecycle;
    public Function0 onExport;
    public final ReverbRangeExportContent$$ExternalSyntheticLambda4 exportCurrent;

    public ReverbRangeExportContent(Context context, ReverbEnvironment environment, RangeExportEditorState state, LifecycleRegistry lifecycle, CoroutineScope scope, View view, NativeCaptureContentView$$ExternalSyntheticLambda0 captureCallback, ReverbService$$ExternalSyntheticLambda25 serviceCallback) {
        // The actions are built from the state parameter because this.state cannot be read before
        // super returns. Each adapter names its target method with a JVM descriptor, e.g.
        // fineAdjust(F)V takes a float and returns void, and
        // selectionDurationWheelLimitExactSeconds(D)D maps a double to a double. The
        // duration-related adapters are grouped into their own ReverbRangeDurationActions.
        super(context, environment, new ReverbRangeExportActions(new RangeExportEditorState$$ExternalSyntheticLambda1(state, (byte) 5), new NativePopupMenu$1(1, state, RangeExportEditorState.class, "beginFineAdjust", "beginFineAdjust(F)V", 0, (byte) 8), new NativePopupMenu$1(1, state, RangeExportEditorState.class, "fineAdjust", "fineAdjust(F)V", 0, (byte) 9), new DispatchReference(2, state, RangeExportEditorState.class, "updateFineAdjustShuttle", "updateFineAdjustShuttle(FF)V", 0, (byte) 20), new FunctionReferenceAdapter(0, state, RangeExportEditorState.class, "endFineAdjust", "endFineAdjust()V", 0, (byte) 28), new FunctionReferenceAdapter(0, state, RangeExportEditorState.class, "pausePreview", "pausePreview()V", 0, (byte) 29), new ReverbRangeExportContentKt$$ExternalSyntheticLambda1(state, (byte) 0), new ReverbRangeDurationActions(new NativeActionSheet$bind$1(0, state, RangeExportEditorState.class, "beginSelectionDurationEdit", "beginSelectionDurationEdit()V", 0, (byte) 1), new NativePopupMenu$1(1, state, RangeExportEditorState.class, "setSelectionDuration", "setSelectionDuration(F)V", 0, (byte) 10), new FunctionReferenceAdapter(0, state, RangeExportEditorState.class, "endSelectionDurationEdit", "endSelectionDurationEdit()V", 0, (byte) 27), new DropdownGroup$$ExternalSyntheticLambda0(lifecycle, state, (byte) 17), new RangeExportEditorState$$ExternalSyntheticLambda1(state, (byte) 6), new NativePopupMenu$1(1, state, RangeExportEditorState.class, "selectionDurationWheelLimitExactSeconds", "selectionDurationWheelLimitExactSeconds(D)D", 0, (byte) 7), new ReverbRangeExportContentKt$$ExternalSyntheticLambda1(state, (byte) 1))), scope, view, captureCallback, serviceCallback);
        this.state = state;
        this.lifecycle = lifecycle;
        // Initial action; the field is not final, so callers may replace it.
        this.onExport = new NativeActionSheet$$ExternalSyntheticLambda4((byte) 8);
        // Created only after super returns, because it captures this.
        this.exportCurrent = new ReverbRangeExportContent$$ExternalSyntheticLambda4(this, (byte) 1);
    }

    public final RangeExportEditorState getState() {
        return this.state;
    }
}
