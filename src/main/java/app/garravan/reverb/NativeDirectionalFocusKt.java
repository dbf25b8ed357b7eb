/*
 * Chooses, for a source rectangle and a direction code, the entry whose bounds make the best focus
 * target. Each entry becomes a Rect through boundsOf, and only rectangles that lie in the
 * direction according to isCandidate are considered. A candidate replaces the current best when
 * the best is still the placeholder, when the candidate wins the beam test, or when neither
 * rectangle wins it and the candidate's weighted distance is smaller. Any direction code other
 * than 3 to 6 throws ComposeRuntimeError, whichever helper sees it first.
 */
package app.garravan.reverb;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Rect;

/**
 * Two-dimensional focus search over native bounds, following Compose's beam rules.
 * Directions: 3 left, 4 right, 5 up, 6 down.
 */
public abstract class NativeDirectionalFocusKt {
    /**
     * Returns null when the list is empty, when boundsOf gives null for every entry, or when no
     * bounds lie in the direction.
     */
    public static final Object nativeBestDirectionalFocusCandidate_NQiwlyk(ArrayList entries, Rect source, int direction, Function1/*<Object, Rect>*/ boundsOf) {
        float top;
        float bottom;
        float left;
        float right;
        Rect bestBounds;
        if ((direction == 3) || (direction == 4) || (direction == 5) || (direction == 6)) {
            top = source.top;
            bottom = source.bottom;
            left = source.left;
            right = source.right;
            // Start from the source moved one step past itself, opposite to the search direction.
            bestBounds = (direction == 3 ? source.translate(right - left + 1f, 0f) : direction == 4 ? source.translate(-(right - left + 1f), 0f) : direction == 5 ? source.translate(0f, bottom - top + 1f) : source.translate(0f, -(bottom - top + 1f)));
        } else {
            androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
            throw error;
        }
        Object best = null;
        if (!entries.isEmpty()) {
            int size = entries.size();
            for (int index = 0; index < size; index++) {
                Object entry = entries.get(index);
                Rect candidate = (Rect)boundsOf.invoke(entry);
                // The comparisons are strict, so when two entries tie, the earlier one in the list
                // stays best.
                if ((candidate != null) && (nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(direction, candidate, source)) && ((!nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(direction, bestBounds, source)) || ((nativeFocusBeamBeats_cW2DRPk(source, candidate, bestBounds, direction)) || ((!nativeFocusBeamBeats_cW2DRPk(source, bestBounds, candidate, direction)) && (nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(direction, source, candidate) < nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(direction, source, bestBounds)))))) {
                    best = entry;
                    bestBounds = candidate;
                }
            }
        }
        return best;
    }

    // Whether rect1 beats rect2 because rect1 lies in the source's beam and rect2 does not.
    public static final boolean nativeFocusBeamBeats_cW2DRPk(Rect source, Rect rect1, Rect rect2, int direction) {
        // Only the case where rect1 is in the beam and rect2 is not can return true; every other
        // case returns false.
        boolean rect2InSourceBeam = nativeFocusBeamBeats_cW2DRPk$inSourceBeam(direction, rect2, source);
        final float rect2Left;
        final float rect2Top;
        final float rect2Right;
        final float rect2Bottom;
        rect2Left = rect2.left;
        rect2Top = rect2.top;
        rect2Right = rect2.right;
        rect2Bottom = rect2.bottom;
        final float sourceLeft;
        final float sourceTop;
        final float sourceRight;
        final float sourceBottom;
        sourceLeft = source.left;
        sourceTop = source.top;
        sourceRight = source.right;
        sourceBottom = source.bottom;
        if (!rect2InSourceBeam && nativeFocusBeamBeats_cW2DRPk$inSourceBeam(direction, rect1, source)) {
            // rect2 is not in the search direction at all.
            if (direction == 3) {
                // For direction 3, if rect2's right edge is not left of the source's left edge,
                // rect2 does not lie fully beyond the source, and rect1 wins at once.
                if (!(sourceLeft >= rect2Right)) return true;
            } else if (direction == 4) {
                if (!(sourceRight <= rect2Left)) return true;
            } else if (direction == 5) {
                if (!(sourceTop >= rect2Bottom)) return true;
            } else {
                if (!(direction == 6)) {
                    androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
                    throw error;
                }
                if (!(sourceBottom <= rect2Top)) return true;
            }
            // In the horizontal directions a beam rect always wins; in the vertical directions
            // rect1 also needs to be closer than rect2's far edge.
            if ((direction == 3) || (direction == 4)) return true;
            float distanceFromEdge;
            if (direction == 3) {
                distanceFromEdge = sourceLeft - rect1.right;
            } else if (direction == 4) {
                distanceFromEdge = rect1.left - sourceRight;
            } else if (direction == 5) {
                distanceFromEdge = sourceTop - rect1.bottom;
            } else if ((direction == 6)) {
                distanceFromEdge = rect1.top - sourceBottom;
            } else {
                androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
                throw error;
            }
            // Example for direction 6: source bottom 100, rect1 top 130 gives 30, and rect2 bottom
            // 120 gives a gap of 20; 30 < 20 fails, so rect1 does not win. The gap has a floor of
            // 1.
            float distanceFromEdgeToUse = (distanceFromEdge < 0f ? 0f : distanceFromEdge);
            float gap;
            if (direction == 3) {
                gap = sourceLeft - rect2Left;
            } else if (direction == 4) {
                gap = rect2Right - sourceRight;
            } else if (direction == 5) {
                gap = sourceTop - rect2Top;
            } else if ((direction == 6)) {
                gap = rect2Bottom - sourceBottom;
            } else {
                androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
                throw error;
            }
            return distanceFromEdgeToUse < (gap < 1f ? 1f : gap);
        }
        return false;
    }

    // Whether candidate overlaps source across the direction of travel.
    public static final boolean nativeFocusBeamBeats_cW2DRPk$inSourceBeam(int direction, Rect candidate, Rect source) {
        boolean shouldBeam;
        if ((direction == 3) || (direction == 4)) {
            // The comparisons are strict, so a candidate that only touches the source's edge is
            // not in the beam. For source top 0 and bottom 50, a candidate with top 50 fails.
            shouldBeam = (candidate.bottom > source.top) && (candidate.top < source.bottom);
        } else if ((direction == 5) || (direction == 6)) {
            shouldBeam = (candidate.right > source.left) && (candidate.left < source.right);
        } else {
            androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
            throw error;
        }
        return shouldBeam;
    }

    // Whether candidate lies in the given direction from source.
    public static final boolean nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(int direction, Rect candidate, Rect source) {
        final float candidateTop;
        final float candidateBottom;
        final float candidateLeft;
        final float candidateRight;
        candidateTop = candidate.top;
        candidateBottom = candidate.bottom;
        candidateLeft = candidate.left;
        candidateRight = candidate.right;
        final float sourceTop;
        final float sourceBottom;
        final float sourceLeft;
        final float sourceRight;
        sourceTop = source.top;
        sourceBottom = source.bottom;
        sourceLeft = source.left;
        sourceRight = source.right;
        if (direction == 3) {
            // An overlapping rectangle can still qualify. For direction 3, source left 100 and
            // right 200 with candidate left 50 and right 150 passes, because 200 > 150 and 100 >
            // 50.
            return ((sourceRight > candidateRight) || (sourceLeft >= candidateRight)) && (sourceLeft > candidateLeft);
        }
        if (direction == 4) {
            return ((sourceLeft < candidateLeft) || (sourceRight <= candidateLeft)) && (sourceRight < candidateRight);
        }
        if (direction == 5) {
            return ((sourceBottom > candidateBottom) || (sourceTop >= candidateBottom)) && (sourceTop > candidateTop);
        }
        if ((direction == 6)) {
            return ((sourceTop < candidateTop) || (sourceBottom <= candidateTop)) && (sourceBottom < candidateBottom);
        }
        androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
        throw error;
    }

    // The distance along the direction weighs 13 times as much as the offset between the centres.
    public static final long nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(int direction, Rect a, Rect b) {
        final float sourceBottom;
        final float sourceTop;
        final float sourceRight;
        final float sourceLeft;
        sourceBottom = a.bottom;
        sourceTop = a.top;
        sourceRight = a.right;
        sourceLeft = a.left;
        final float candidateTop;
        final float candidateBottom;
        final float candidateLeft;
        final float candidateRight;
        candidateTop = b.top;
        candidateBottom = b.bottom;
        candidateLeft = b.left;
        candidateRight = b.right;
        float edgeDistance;
        if (direction == 3) {
            edgeDistance = sourceLeft - candidateRight;
        } else if (direction == 4) {
            edgeDistance = candidateLeft - sourceRight;
        } else if (direction == 5) {
            edgeDistance = sourceTop - candidateBottom;
        } else if ((direction == 6)) {
            edgeDistance = candidateTop - sourceBottom;
        } else {
            androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
            throw error;
        }
        // Overlapping rectangles give a negative gap, which is clamped to 0 so they count as
        // touching.
        if (edgeDistance < 0f) edgeDistance = 0f;
        float majorDistance;
        if ((direction == 3) || (direction == 4)) {
            // Offset between the centres on the axis across the direction of travel, for example
            // the difference of the vertical centres when moving left or right.
            majorDistance = ((sourceBottom - sourceTop) / 2f + sourceTop) - ((candidateBottom - candidateTop) / 2f + candidateTop);
        } else if ((direction == 5) || (direction == 6)) {
            majorDistance = ((sourceRight - sourceLeft) / 2f + sourceLeft) - ((candidateRight - candidateLeft) / 2f + candidateLeft);
        } else {
            androidx.compose.runtime.ComposeRuntimeError error = new androidx.compose.runtime.ComposeRuntimeError("Expected two-dimensional focus direction");
            throw error;
        }
        // Both distances are truncated to whole numbers before squaring. A centre offset of 10.7
        // becomes 10, giving 100; an edge distance of 5 adds 13 × 25 = 325, for 425 in all.
        long distance = (long)majorDistance;
        distance *= distance;
        distance += 13L * (long)edgeDistance * (long)edgeDistance;
        return distance;
    }
}
