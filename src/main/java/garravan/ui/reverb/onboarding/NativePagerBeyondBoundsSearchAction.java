/*
 * Captures one step of a directional focus search so it can run later as a Function0. It stores
 * the host, the starting view, the direction, the current depth, the search rect, the dx and dy
 * offsets, and the list of candidates. When invoked, it hands these to the host's static search
 * helpers, and any step that succeeds ends the search.
 */
package garravan.ui.reverb.onboarding;

import android.view.View;

import app.garravan.reverb.RangeExportOwnerCallback;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import garravan.ui.geometry.Rect;
import garravan.ui.reverb.ReverbSheetButtonHost;

public final class NativePagerBeyondBoundsSearchAction implements Function0 {
    public final ReverbSheetButtonHost host;
    public final View view;
    public final int focusDirection;
    /**
     * Passed on as depth + 1, so each deferred step goes exactly one level deeper than the one
     * that created it.
     */
    public final int depth;
    public final Rect rect;
    public final int dx;
    public final int dy;
    /**
     * The same list instance is passed to generate, so nested steps share one candidate list.
     */
    public final ArrayList candidates;

    public NativePagerBeyondBoundsSearchAction(ReverbSheetButtonHost host, View view, int direction, int depth, Rect rect, int dx, int dy, ArrayList candidates) {
        this.host = host;
        this.view = view;
        this.focusDirection = direction;
        this.depth = depth;
        this.rect = rect;
        this.dx = dx;
        this.dy = dy;
        this.candidates = candidates;
    }

    @Override
    public final Object invoke() {
        // Returns true without searching once the host's current view is no longer this one;
        // otherwise searches this page, then one level deeper.
        boolean moved = ((RangeExportOwnerCallback) this.host.theme).invoke() != view
                || ReverbSheetButtonHost.moveDirectional_pjLWdSk$searchPage(
                host, rect, dx, dy, view, focusDirection)
                || ReverbSheetButtonHost.moveDirectional_pjLWdSk$generate(candidates, host, view, rect, dx, dy, depth + 1);
        // The Boolean result is returned boxed as the Function0 result.
        return moved;
    }
}
