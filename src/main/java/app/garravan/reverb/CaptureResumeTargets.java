/*
 * Value holder pairing an app Context with a set of pending markers and a list of history targets,
 * compared by content. The constructor keeps the given collections rather than copying them.
 */
package app.garravan.reverb;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class CaptureResumeTargets {
    public final Context appContext;
    public final LinkedHashSet pendingMarkers;
    public final ArrayList historyTargets;

    public CaptureResumeTargets(Context appContext, LinkedHashSet pendingMarkers, ArrayList historyTargets) {
        this.appContext = appContext;
        this.pendingMarkers = pendingMarkers;
        this.historyTargets = historyTargets;
    }

    /**
     * Equal when the contexts match and both collections match by content: set comparison ignores
     * order, list comparison does not.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CaptureResumeTargets)) {
            return false;
        }
        CaptureResumeTargets targets = (CaptureResumeTargets) o;
        return appContext.equals(targets.appContext) && pendingMarkers.equals(targets.pendingMarkers)
                && historyTargets.equals(targets.historyTargets);
    }

    /**
     * Combines the three hashes with multiplier 31; because the collections are shared, changing
     * them later changes both equality and this hash.
     */
    @Override
    public final int hashCode() {
        int result = appContext.hashCode();
        result = result * 31 + pendingMarkers.hashCode();
        result = result * 31 + historyTargets.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "CaptureResumeTargets(appContext=" + appContext + ", pendingMarkers=" + pendingMarkers
                + ", historyTargets=" + historyTargets + ")";
    }
}
