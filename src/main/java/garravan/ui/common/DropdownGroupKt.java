/*
 * Holds standalone helpers: duration text formatting, a dropdown open check and color mapping, a
 * builder for merged button rows, directional focus search over rectangles, an ancestor walk that
 * can veto surface input, and two curves that shape fine range adjustment. Only the focus search
 * chains its parts: nativeBestDirectionalFocusCandidate filters with isCandidate, ranks with
 * nativeFocusBeamBeats, which builds on inSourceBeam, and falls back to weightedDistance. Each of
 * those accepts direction 3, 4, 5 or 6, and on any other value calls m$1 and then returns null,
 * false or 0. No method keeps state between calls.
 */
package garravan.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.util.ArrayList;
import java.util.List;

import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeDropdownColors;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.geometry.Rect;

public abstract class DropdownGroupKt {
    /**
     * Looked up only with the tens and units of minutes and seconds, which are always 0 to 9
     * because both stay below 60.
     */
    public static final char[] durationDigits = new char[]{
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9'
    };

    /**
     * Formats whole seconds as H:MM:SS once there is an hour, otherwise as MM:SS or M:SS; hours
     * are never padded and negative input counts as zero. Examples: 3725 gives 1:02:05, 754 gives
     * 12:34, 65 gives 1:05.
     */
    public static final String formatDurationInput(long seconds) {
        long safeSeconds = Math.max(0L, seconds);
        long hours = safeSeconds / 3_600L;
        long minutes = safeSeconds % 3_600L / 60L;
        long remainingSeconds = safeSeconds % 60L;
        if (hours > 0L) {
            String hourText = String.valueOf(hours);
            char[] characters = new char[hourText.length() + 6];
            int output = 0;
            for (int i = 0, length = hourText.length(); i < length; ++i) {
                characters[output++] = hourText.charAt(i);
            }
            characters[output++] = ':';
            characters[output++] = durationDigits[(int) (minutes / 10L)];
            characters[output++] = durationDigits[(int) (minutes % 10L)];
            characters[output++] = ':';
            characters[output++] = durationDigits[(int) (remainingSeconds / 10L)];
            characters[output++] = durationDigits[(int) (remainingSeconds % 10L)];
            return new String(characters);
        }
        int minuteValue = (int) minutes;
        int secondValue = (int) remainingSeconds;
        if (minuteValue >= 10) {
            return new String(
                    new char[]{
                            durationDigits[minuteValue / 10],
                            durationDigits[minuteValue % 10],
                            ':',
                            durationDigits[secondValue / 10],
                            durationDigits[secondValue % 10]
                    }
            );
        }
        return new String(
                new char[]{
                        durationDigits[minuteValue],
                        ':',
                        durationDigits[secondValue / 10],
                        durationDigits[secondValue % 10]
                }
        );
    }

    /**
     * Formats seconds with one decimal, as H:MM:SS.t or M:SS.t; tenths are cut with floor, not
     * rounded, and minutes without hours are never padded. Example: 3725.47 gives tenthTotal
     * 37254, so 1:02:05.4, and 59.99 gives 0:59.9.
     */
    public static final String formatRangeTimeInput(double seconds) {
        // NaN and both infinities fail this comparison and become 0; the next line lifts negatives
        // to 0.
        double finiteSeconds = Math.abs(seconds) <= Double.MAX_VALUE ? seconds : 0.0;
        finiteSeconds = finiteSeconds < 0.0 ? 0.0 : finiteSeconds;
        long tenthTotal = (long) Math.floor(finiteSeconds * 10.0);
        long totalSeconds = tenthTotal / 10L;
        int tenths = (int) (tenthTotal % 10L);
        long hours = totalSeconds / 3_600L;
        int minutes = (int) (totalSeconds % 3_600L / 60L);
        int remainingSeconds = (int) (totalSeconds % 60L);
        String wholeTime = hours > 0L
                ? hours
                + ":"
                + StringsKt.padStart(String.valueOf(minutes), 2, '0')
                + ":"
                + StringsKt.padStart(String.valueOf(remainingSeconds), 2, '0')
                : minutes
                + ":"
                + StringsKt.padStart(String.valueOf(remainingSeconds), 2, '0');
        return wholeTime + "." + tenths;
    }

    /**
     * Needs at least two options and a selection that is one of them, as judged by the list's
     * contains; an empty list, a single option or a selection missing from the list returns false.
     */
    public static final boolean canOpen(DropdownContent content) {
        return content.getOptions().size() > 1 && content.getOptions().contains(content.getSelected());
    }

    /**
     * Reads the color scheme from the argument's mEmojiCharArray field, which must hold a
     * NativeColorScheme or the cast throws; surfaceContainerHigh fills the first two slots, then
     * onSurfaceVariant, onSurface and the border follow.
     */
    public static final NativeDropdownColors dropdownColors(SlotHolder4 colors) {
        NativeColorScheme scheme = (NativeColorScheme) colors.mEmojiCharArray;
        return new NativeDropdownColors(
                scheme.surfaceContainerHigh,
                scheme.surfaceContainerHigh,
                scheme.onSurfaceVariant,
                scheme.onSurface,
                scheme.getBorder()
        );
    }

    /**
     * Adds the views in list order as rows of one NativeGroupLayout, each with identical layout
     * parameters; only rows after the first get a leading divider, so dividers fall between
     * neighbours. An empty list yields an empty group.
     */
    public static final NativeGroupLayout mergedButtonGroup(
            Context context,
            float cornerRadius,
            List<View> views,
            Function1 configure
    ) {
        NativeGroupLayout group = new NativeGroupLayout(context, cornerRadius, 0, configure);
        int index = 0;
        for (View view : views) {
            int position = index++;
            // The index goes negative only if it wraps past Integer.MAX_VALUE, and
            // throwIndexOverflow throws in that case.
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            NativeGroupLayout.LayoutParams params = new NativeGroupLayout.LayoutParams(0, -1, 1.0F);
            params.setDividerStart(position > 0);
            group.addRow(view, params);
        }
        return group;
    }

    /**
     * Scans candidates in order for the best target of a focus move from source; by isCandidate,
     * direction 3 means left, 4 right, 5 up and 6 down. A candidate with non-null bounds in that
     * direction replaces the best if it wins the beam test against it, or if neither wins and its
     * weighted distance is strictly smaller. Ties keep the earlier candidate; returns null if none
     * qualifies.
     */
    public static final <K> K nativeBestDirectionalFocusCandidate_NQiwlyk(
            ArrayList<? extends K> candidates,
            Rect source,
            int direction,
            Function1<? super K, Rect> bounds
    ) {
        K best = null;
        float top = source.top;
        float bottom = source.bottom;
        float left = source.left;
        float right = source.right;
        // The first accepted candidate has to beat the source shifted one full step in the direction.
        Rect bestBounds;
        // The starting rect is the source moved one size plus one to the opposite side, for left
        // (3) to the right; isCandidate rejects it, so the first qualifying candidate is taken
        // without further tests.
        if (direction == 3) {
            bestBounds = source.translate(right - left + 1.0F, 0.0F);
        } else if (direction == 4) {
            bestBounds = source.translate(-(right - left + 1.0F), 0.0F);
        } else if (direction == 5) {
            bestBounds = source.translate(0.0F, bottom - top + 1.0F);
        } else if (direction == 6) {
            bestBounds = source.translate(0.0F, -(bottom - top + 1.0F));
        } else {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                    "Expected two-dimensional focus direction"
            );
            return null;
        }

        for (K candidate : candidates) {
            Rect candidateBounds = bounds.invoke(candidate);
            if (candidateBounds != null
                    && nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(direction, candidateBounds, source)
                    && (!nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(direction, bestBounds, source)
                    || nativeFocusBeamBeats_cW2DRPk(source, candidateBounds, bestBounds, direction)
                    || !nativeFocusBeamBeats_cW2DRPk(source, bestBounds, candidateBounds, direction)
                    && nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(direction, source, candidateBounds)
                    < nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(direction, source, bestBounds))) {
                bestBounds = candidateBounds;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Returns true when first beats second for a move from source because first overlaps the
     * source's beam and second does not. For left and right that alone decides. For up and down it
     * also decides unless second lies wholly past the source; then first wins only if its
     * near-edge gap is smaller than second's far-edge gap.
     */
    public static final boolean nativeFocusBeamBeats_cW2DRPk(Rect source, Rect first, Rect second, int direction) {
        float firstGap;
        float secondGap;
        boolean secondInSourceBeam = nativeFocusBeamBeats_cW2DRPk$inSourceBeam(direction, second, source);
        float secondBottom = second.bottom;
        float secondTop = second.top;
        float secondLeft = second.left;
        float secondRight = second.right;
        float sourceBottom = source.bottom;
        float sourceTop = source.top;
        float sourceRight = source.right;
        float sourceLeft = source.left;
        if (secondInSourceBeam || !nativeFocusBeamBeats_cW2DRPk$inSourceBeam(direction, first, source)) {
            return false;
        }
        // Second not lying entirely past the source's leading edge means it overlaps or trails the
        // source, so the in-beam first wins outright.
        if (direction == 3) {
            if (!(sourceLeft >= secondRight)) {
                return true;
            }
        } else if (direction == 4) {
            if (!(sourceRight <= secondLeft)) {
                return true;
            }
        } else if (direction == 5) {
            if (!(sourceTop >= secondBottom)) {
                return true;
            }
        } else if (direction == 6) {
            if (!(sourceBottom <= secondTop)) {
                return true;
            }
        } else {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                    "Expected two-dimensional focus direction"
            );
            return false;
        }

        if (direction != 3 && direction != 4) {
            if (direction == 3) {
                firstGap = sourceLeft - first.right;
            } else if (direction == 4) {
                firstGap = first.left - sourceRight;
            } else if (direction == 5) {
                firstGap = sourceTop - first.bottom;
            } else {
                if (direction != 6) {
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                            "Expected two-dimensional focus direction"
                    );
                    return false;
                }

                firstGap = first.top - sourceBottom;
            }

            if (firstGap < 0.0F) {
                firstGap = 0.0F;
            }

            if (direction == 3) {
                secondGap = sourceLeft - secondLeft;
            } else if (direction == 4) {
                secondGap = secondRight - sourceRight;
            } else if (direction == 5) {
                secondGap = sourceTop - secondTop;
            } else {
                if (direction != 6) {
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                            "Expected two-dimensional focus direction"
                    );
                    return false;
                }

                secondGap = secondBottom - sourceBottom;
            }

            // A zero first gap, from overlap, therefore always wins. Example for up: source top
            // 100, first bottom 80 and second top 50 give gaps 20 and 50, so first wins.
            if (secondGap < 1.0F) {
                secondGap = 1.0F;
            }

            if (!(firstGap < secondGap)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that first and second overlap across the move axis: vertical spans for left and
     * right, horizontal spans for up and down. Comparisons are strict, so rects that only share an
     * edge do not overlap.
     */
    public static final boolean nativeFocusBeamBeats_cW2DRPk$inSourceBeam(int direction, Rect first, Rect second) {
        if (direction != 3 && direction != 4) {
            if (direction != 5 && direction != 6) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                        "Expected two-dimensional focus direction"
                );
                return false;
            } else {
                return first.right > second.left
                        && first.left < second.right;
            }
        } else {
            return first.bottom > second.top
                    && first.top < second.bottom;
        }
    }

    /**
     * Tests whether first lies in direction from second, the source. For left, the source's right
     * edge must be past first's right edge or the source must start at or after it, and the
     * source's left edge must be strictly right of first's. Source 100 to 200 and first 0 to 150
     * qualifies; equal left edges never do.
     */
    public static final boolean nativeIsBetterFocusCandidate_cW2DRPk$isCandidate(int direction, Rect first, Rect second) {
        float top = first.top;
        float bottom = first.bottom;
        float left = first.left;
        float right = first.right;
        float secondTop = second.top;
        float secondBottom = second.bottom;
        float secondLeft = second.left;
        float secondRight = second.right;
        if (direction == 3) {
            return (secondRight > right || secondLeft >= right) && secondLeft > left;
        } else if (direction == 4) {
            return (secondLeft < left || secondRight <= left) && secondRight < right;
        } else if (direction == 5) {
            return (secondBottom > bottom || secondTop >= bottom) && secondTop > top;
        } else if (direction == 6) {
            return (secondTop < top || secondBottom <= top) && secondBottom < bottom;
        } else {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                    "Expected two-dimensional focus direction"
            );
            return false;
        }
    }

    /**
     * Scores second, the candidate, against first, the source: the leading-edge gap along the
     * move, clamped at 0 when they overlap, and the offset between centers across it, each
     * truncated to long before squaring. For left, source left 100, candidate right 90 and centers
     * 4 apart give 16 + 13 × 100 = 1316.
     */
    public static final long nativeIsBetterFocusCandidate_cW2DRPk$weightedDistance(int direction, Rect first, Rect second) {
        long leadingGap;
        if (direction == 3) {
            leadingGap = (long) (first.left - second.right);
        } else if (direction == 4) {
            leadingGap = (long) (second.left - first.right);
        } else if (direction == 5) {
            leadingGap = (long) (first.top - second.bottom);
        } else {
            if (direction != 6) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                        "Expected two-dimensional focus direction"
                );
                return 0L;
            }

            leadingGap = (long) (second.top - first.bottom);
        }

        long signedLeadingGap = leadingGap < 0L ? 0L : leadingGap;
        long sideDistance;
        if (direction != 3 && direction != 4) {
            if (direction != 5 && direction != 6) {
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(
                        "Expected two-dimensional focus direction"
                );
                return 0L;
            } else {
                sideDistance = (long) (
                        (first.right - first.left) / 2.0F + first.left
                                - ((second.right - second.left) / 2.0F + second.left)
                );
            }
        } else {
            sideDistance = (long) (
                    (first.bottom - first.top) / 2.0F + first.top
                            - ((second.bottom - second.top) / 2.0F + second.top)
            );
        }

        // The gap along the direction weighs 13 times more than the center offset across it.
        return sideDistance * sideDistance + 13L * signedLeadingGap * signedLeadingGap;
    }

    /**
     * Walks up from the view's parent through ancestors that are Views and returns false once one
     * implementing NativeSurfaceInputAdmission refuses the view; the view itself is never asked. A
     * detached view, or reaching a parent that is not a View, ends the walk with true.
     */
    public static final boolean nativeSurfaceInputAllowed(View view) {
        ViewParent parent = view.getParent();
        View ancestor = parent instanceof View ? (View) parent : null;
        while (ancestor != null) {
            if (ancestor instanceof NativeSurfaceInputAdmission
                    && !((NativeSurfaceInputAdmission) ancestor).admitsSurfaceInput(view)) {
                return false;
            }
            ViewParent nextParent = ancestor.getParent();
            ancestor = nextParent instanceof View ? (View) nextParent : null;
        }
        return true;
    }

    /**
     * Shapes x through a scaled tanh, so the result is odd in x and stays strictly between plus
     * and minus nativeMotionG. Only the size of bias counts, clamped to 1; compressedBias is then
     * at least 1, so nativeMotionG is at most 0.72 and shrinks as the bias grows. At bias 0 the
     * curve is 0.72 × tanh(x / 0.8496).
     */
    public static final float rangeFineTuneConstrainedY(float x, float bias) {
        float compressedBias = (float) Math.cosh(Math.abs(
                RangesKt.coerceIn(bias, -1.0F, 1.0F)
        ) * 1.65F);
        float nativeMotionG = 0.72F / (float) Math.pow(compressedBias, 0.28F);
        // The divisor equals 0.8496 × compressedBias^0.44, so a larger bias also flattens the
        // curve; its slope at x = 0 is 1 / (1.18 × compressedBias^0.72).
        return (float) Math.tanh(
                x / (1.18F * nativeMotionG * (float) Math.pow(compressedBias, 0.72F))
        ) * nativeMotionG;
    }

    /**
     * Returns zero for a non-positive or non-finite duration or for an input inside the dead zone.
     * Otherwise it returns the sign of input times a curve of its size, an x-dependent scale and
     * duration. Input saturates once its size reaches about 0.62. Example: input 0.62, x 0 and
     * duration 0.5 give movement 1, fine 0.05942 and a result of about 0.0297.
     */
    public static final float rangeFineTuneShuttleRate(float input, float x, float duration) {
        float safeDuration = Math.abs(duration) <= Float.MAX_VALUE ? Math.max(0.0F, duration) : 0.0F;
        if (safeDuration <= 0.0F) {
            return 0.0F;
        } else {
            float inputRate = RangesKt.coerceIn(
                    RangesKt.coerceIn(input * 1.6129032F, -1.0F, 1.0F),
                    -1.0F,
                    1.0F
            );
            float magnitude = Math.abs(inputRate);
            // Sizes of 0.002 or less return exactly 0; past that, movement rescales to run from 0
            // up to 1.
            if (magnitude <= 0.002F) {
                return 0.0F;
            } else {
                float movement = RangesKt.coerceIn(
                        (magnitude - 0.002F) / 0.998F,
                        0.0F,
                        1.0F
                );
                // coarse grows from 0.00002 at movement 0 to 0.00442 at 1; the seventh-power term
                // in fine adds up to 0.055 and matters mainly near full input.
                float coarse = (float) Math.pow(movement, 3.0) * 0.004F
                        + (0.000400F * movement + 0.000020F);
                float fine = (float) Math.pow(movement, 7.0) * 0.055F + coarse;
                float inputX = RangesKt.coerceIn(x, -1.0F, 1.0F);
                // Non-positive x boosts the rate from 1 at x = 0 to 6 at x = -1; positive x damps
                // it toward 0.018 at x = 1, and both branches give 1 at x = 0.
                float xScale = inputX <= 0.0F
                        ? (float) Math.pow(-inputX, 1.45F) * 5.0F + 1.0F
                        : (float) Math.pow(1.0F - inputX, 3.1F) * 0.982F + 0.018F;
                return Math.signum(inputRate) * fine * xScale * safeDuration;
            }
        }
    }
}
