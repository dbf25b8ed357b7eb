/*
 * Snaps a slider to the integer steps of a range, with ticks holding each step as a fraction of
 * the range. dispatch turns a drag delta into the nearest tick's value, and semanticProgress snaps
 * a requested progress the same way. Both return null when the snapped result equals value and
 * neither stores it, so the caller must write value back.
 */
package garravan.ui.components;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.util.List;

import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

import garravan.ui.unit.IntRectKt;

public final class DiscreteSliderModel {
    public boolean rtl;
    public final Iterable range;
    public int width;
    public int thumbWidth;
    public float rawOffset;
    public float pressOffset;
    public final Object ticks;
    public float value;

    public DiscreteSliderModel(final List range, final int width, final int thumbWidth, final float value, final float rawOffset, final NativeCurvePlot ticks, final float pressOffset) {
        super();
        this.range = range;
        this.width = width;
        this.thumbWidth = thumbWidth;
        this.value = value;
        this.rawOffset = rawOffset;
        this.ticks = ticks;
        this.pressOffset = pressOffset;
    }

    public DiscreteSliderModel(int initialValue, IntRange range) {
        this.range = range;
        // The range must start at 0 and end between 1 and Integer.MAX_VALUE - 1; any other range
        // never yields a model. For 0..4 the ticks are 0, 0.25, 0.5, 0.75 and 1.
        if (range.getFirst() == 0 && 1 <= range.getLast() && range.getLast() < Integer.MAX_VALUE) {
            // One tick per integer step, as a fraction of the whole range.
            float[] precomputed = new float[range.getLast() - range.getFirst() + 1];
            for (int i = 0; i < precomputed.length; i++) {
                precomputed[i] = (float) i / (range.getLast() - range.getFirst());
            }
            this.ticks = precomputed;
            this.value = RangesKt.coerceIn(initialValue, range);
        } else {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
    }

    public final float getFraction() {
        final float value = this.value;
        final IntProgression range = (IntRange) this.range;
        final int first = range.getFirst();
        // For range 0..4 and value 3 this gives 0.75; values outside the range clamp to 0 or 1.
        return RangesKt.coerceIn((value - first) / (range.getLast() - first), 0.0F, 1.0F);
    }

    public final Float dispatch(final float dx) {
        // Thumb centres travel between minX and maxX. Width 200 with thumbWidth 40 gives travel
        // 180, so maxX is 180 and minX is 20. A thumb wider than the track, such as width 10 with
        // thumbWidth 40, collapses both to 0.
        float travel = this.width - this.thumbWidth / 2.0F;

        float minX = 0.0F;
        float maxX = Math.max(travel, minX);
        minX = Math.min(this.thumbWidth / 2.0F, maxX);
        // rawOffset keeps the unsnapped drag position across calls; pressOffset is added once and
        // then cleared.
        this.rawOffset = this.rawOffset + dx + this.pressOffset;
        this.pressOffset = 0.0F;
        final float[] ticks = (float[]) this.ticks;
        float nearest = ticks[0];
        // The tick whose track position lies closest to rawOffset wins; on equal distance the
        // earlier tick is kept because the test is strict.
        float nearestDistance = Math.abs(IntRectKt.lerp(minX, maxX, nearest) - this.rawOffset);

        for (int i = 1; i < ticks.length; i++) {
            float distance = Math.abs(IntRectKt.lerp(minX, maxX, ticks[i]) - this.rawOffset);
            if (distance < nearestDistance) {
                nearest = ticks[i];
                nearestDistance = distance;
            }
        }

        float fraction = IntRectKt.lerp(minX, maxX, nearest);
        float span;
        // A zero-length track maps to fraction 0, which avoids a division by zero.
        if ((span = maxX - minX) != 0.0F) {
            span = RangesKt.coerceIn((fraction - minX) / span, 0.0F, 1.0F);
        } else {
            span = 0.0F;
        }

        IntProgression range = (IntRange) this.range;
        float next = IntRectKt.lerp(range.getFirst(), range.getLast(), span);
        return next == this.value ? null : next;
    }

    public final Float semanticProgress(final float progress) {
        final IntProgression range = (IntRange) this.range;
        final int first = range.getFirst();
        final int last = range.getLast();
        // Progress is clamped into the range before snapping, and the <= test lets a later tick
        // win ties, unlike in dispatch.
        final float from = RangesKt.coerceIn(progress, (float)first, (float)last);
        final float[] ticks = (float[]) this.ticks;
        float nearest = from;
        float nearestDistance = from;

        for (int i = 0; i < ticks.length; i++) {
            float progressAt = IntRectKt.lerp(first, last, ticks[i]);
            float distance = Math.abs(progressAt - from);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = progressAt;
            }
        }

        return nearest == this.value ? null : nearest;
    }
}
