/*
 * Captures one step of a line-by-line focus sweep so it can run later as a Function0. If the
 * host's current view has changed, it stops and reports true. Otherwise it asks host.textGeometry
 * for the views of lineIndex and tries each with move$accept against edge. If none accepts, it
 * recurses through move$generate one level deeper, passing along the same candidate list.
 */
package garravan.ui.reverb.onboarding;

import app.garravan.reverb.NativeOnboardingScreenViewExternalSyntheticLambda8;
import android.view.View;

import app.garravan.reverb.RangeExportOwnerCallback;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.ReverbSheetButtonHost;

public final class NativePagerBeyondBoundsSweepAction implements Function0 {
    public final ReverbSheetButtonHost host;
    public final View view;
    public final int lineIndex;
    public final boolean reversed;
    public final int depth;
    public final int edge;
    public final ArrayList candidates;

    public NativePagerBeyondBoundsSweepAction(ReverbSheetButtonHost host, View view, int lineIndex, boolean reversed, int depth, int edge, ArrayList candidates) {
        this.host = host;
        this.view = view;
        this.lineIndex = lineIndex;
        this.reversed = reversed;
        this.depth = depth;
        this.edge = edge;
        this.candidates = candidates;
    }

    @Override
    public final Object invoke() {
        // Returns true without searching once the host's current view is no longer this one.
        if (((RangeExportOwnerCallback) this.host.theme).invoke() != view) {
            return true;
        }
        // Tries the views of the line first, then continues one level deeper.
        List lineOrder = (List) ((NativeOnboardingScreenViewExternalSyntheticLambda8) this.host.textGeometry).invoke(lineIndex);
        if (!reversed) {
            // When not reversed the views are walked from the end; asReversed gives a reversed
            // view of the same list, not a copy.
            lineOrder = CollectionsKt.asReversed(lineOrder);
        }
        for (Object candidate : lineOrder) {
            // The first view that move$accept approves for this edge ends the sweep with true, and
            // later views are not tried.
            if (ReverbSheetButtonHost.move$accept((View) candidate, edge)) {
                return true;
            }
        }
        // Only reached when no view in the line was accepted; depth goes up by one for the nested
        // step.
        boolean moved = ReverbSheetButtonHost.move$generate(candidates, host, view, reversed, edge, depth + 1);
        return moved;
    }
}
