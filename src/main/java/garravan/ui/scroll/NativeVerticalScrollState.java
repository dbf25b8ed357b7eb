/*
 * Holds a vertical viewport's integer scroll position, its upper bound and its viewport size.
 * scrollBy moves the position, carries the fractional remainder in accumulator, and notifies
 * positionObservers on each whole-pixel change.
 */
package garravan.ui.scroll;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.foundation.MutatorMutex;

public final class NativeVerticalScrollState {
    public Function0[] positionObservers;
    public float accumulator;
    public int maxValue;
    public boolean isScrollInProgress;
    public int value;
    public int viewportSize;
    public final MutatorMutex scrollMutex;

    public NativeVerticalScrollState(int value) {
        this.value = value;
        // maxValue starts at Integer.MAX_VALUE, so scrolling is bounded only at zero until a real
        // bound is assigned.
        this.maxValue = Integer.MAX_VALUE;
        this.positionObservers = new Function0[0];
        this.scrollMutex = new MutatorMutex((byte) 0);
    }

    // Returns the requested delta, or the delta actually applied when clamped at a bound.
    public final float scrollBy(float f) {
        // A NaN delta leaves value and accumulator untouched and reports that nothing was
        // consumed.
        if (Float.isNaN(f)) {
            return 0.0f;
        }
        // Example: value 10, accumulator 0.3, maxValue 100 and f 2.4 give target 12.7, delta 2.7
        // and rounded 3, so value becomes 13, accumulator becomes -0.3, observers run, and 2.4 is
        // returned.
        float target = this.value + f + this.accumulator;
        float coerced = RangesKt.coerceIn(target, 0.0f, this.maxValue);
        boolean withinBounds = target == coerced;
        float delta = coerced - this.value;
        int rounded = Math.round(delta);
        this.value += rounded;
        // At a bound, coerced and value are both whole numbers, so the accumulator resets to zero;
        // for example, value 98 with f 5 and maxValue 100 ends at 100 and returns 2.
        this.accumulator = delta - rounded;
        if (rounded != 0) {
            for (Function0 observer : this.positionObservers) {
                observer.invoke();
            }
        }
        return withinBounds ? f : delta;
    }
}
