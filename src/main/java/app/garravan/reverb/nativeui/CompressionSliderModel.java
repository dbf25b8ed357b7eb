/*
 * Holds the state of a nine-step slider over levels 0 to 8 and turns drag deltas or direct
 * requests into a new level. dispatch accumulates the horizontal drag offset, snaps it to the
 * nearest tick along the thumb's travel and reports the matching level, while semanticProgress
 * snaps a requested value to a tick value. Both return null when the snapped level equals the
 * current value, and neither stores it, so value changes only when the caller assigns it.
 */
package app.garravan.reverb.nativeui;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import garravan.ui.unit.IntRectKt;

public final class CompressionSliderModel {

    public final IntRange range = new IntRange(0, 8);
    public final float[] ticks;
    public int width;
    public int thumbWidth;
    public float rawOffset;
    public float pressOffset;
    public float value;
    public boolean rtl;

    public CompressionSliderModel(int level) {
        int last = range.getLast();
        if (last <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // One tick per level, each i/8, so ticks run 0, 0.125 and so on up to 1, and tick 3 is
        // 0.375.
        float[] values = new float[last + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = i / (float) (range.getLast() - range.getFirst());
        }
        this.ticks = values;
        // Out-of-range starting levels are clamped, e.g. 12 becomes 8 and −1 becomes 0.
        this.value = RangesKt.coerceIn(level, range);
    }

    public final Float dispatch(float deltaX) {
        // The thumb centre travels from half a thumb in from the left to half a thumb in from the
        // right: width 200 and thumb 20 give 10 to 190, while width 10 and thumb 40 give 20 and 0,
        // so both bounds become 0.
        float start = thumbWidth / 2f;
        float end = Math.max(width - thumbWidth / 2f, 0f);
        float leftBound = Math.min(start, end);
        float rightBound = end;
        float newRawOffset = rawOffset + deltaX + pressOffset;
        rawOffset = newRawOffset;
        // The press offset is added once and then cleared, so it shifts only the first drag step
        // after it is set.
        pressOffset = 0f;

        float closestTick = ticks[0];
        float minDistance = Math.abs(IntRectKt.lerp(leftBound, rightBound, ticks[0]) - newRawOffset);
        for (int i = 1; i < ticks.length; i++) {
            float tick = ticks[i];
            float distance = Math.abs(IntRectKt.lerp(leftBound, rightBound, tick) - newRawOffset);
            if (distance < minDistance) {
                minDistance = distance;
                closestTick = tick;
            }
        }

        float thumbPos = IntRectKt.lerp(leftBound, rightBound, closestTick);
        // Zero travel width is guarded so the fraction becomes 0 instead of dividing by zero.
        float rawFraction = rightBound - leftBound == 0f ? 0f : (thumbPos - leftBound) / (rightBound - leftBound);
        float fraction = RangesKt.coerceIn(rawFraction, 0f, 1f);
        float newValue = IntRectKt.lerp(range.getFirst(), range.getLast(), fraction);
        return newValue != value ? newValue : null;
    }

    public final Float semanticProgress(float direction) {
        float clamped = RangesKt.coerceIn(direction, range.getFirst(), range.getLast());
        float closestTick = clamped;
        float minDistance = clamped;
        for (float tick : ticks) {
            float value = IntRectKt.lerp(range.getFirst(), range.getLast(), tick);
            float distance = value - clamped;
            if (Math.abs(distance) <= minDistance) {
                closestTick = value;
                minDistance = Math.abs(distance);
            }
        }

        return closestTick != value ? closestTick : null;
    }

    /**
     * Maps value onto 0..1 across the range and clamps it, e.g. level 2 gives 2/8 = 0.25.
     */
    public final float getFraction() {
        return RangesKt.coerceIn(
                (value - range.getFirst()) / (range.getLast() - range.getFirst()),
                0f,
                1f);
    }
}
