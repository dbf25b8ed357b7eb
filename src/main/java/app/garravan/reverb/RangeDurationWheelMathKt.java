/*
 * Builds the choices for a duration wheel: every multiple of step up to the maximum, optionally
 * the maximum itself, and the current value inserted in sorted position when it is not already on
 * the list. Negative inputs clamp to zero, and a non-positive step fails the requirement.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;


public abstract class RangeDurationWheelMathKt {
    public static final int[] rangeDurationWheelValues(int step, int maximumSeconds, int currentSeconds, boolean includeMaximum) {
        if (step <= 0) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return null;
        }
        int maximumSeconds2 = Math.max(0, maximumSeconds);
        int currentSeconds2 = Math.max(0, currentSeconds);
        int lastStep = maximumSeconds2 / step;
        // keeps room for the step values plus the extra maximum and current entries
        if (lastStep > 2147483644) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return null;
        }
        int stepCount = lastStep + 1;
        boolean appendMaximum = includeMaximum && maximumSeconds2 % step != 0;
        // Example with step 15, max 50, current 20 and includeMaximum true: the steps are 0, 15,
        // 30, 45, then 50 is appended because 50 is not a multiple of 15. Since 20 is not a
        // multiple, it is inserted.
        boolean insertCurrent = !((currentSeconds2 <= maximumSeconds2 && currentSeconds2 % step == 0) || (appendMaximum && currentSeconds2 == maximumSeconds2));
        int count = stepCount + (appendMaximum ? 1 : 0);
        int[] values = new int[count + (insertCurrent ? 1 : 0)];
        for (int index = 0; index < stepCount; index++) {
            values[index] = index * step;
        }
        if (appendMaximum)
            values[stepCount] = maximumSeconds2;
        if (insertCurrent) {
            int n;
            if (currentSeconds2 > maximumSeconds2) {
                n = count;
            } else {
                // Continuing the example, n = 20 / 15 + 1 = 2. The copy shifts 30, 45 and 50 right
                // by one, and the result is 0, 15, 20, 30, 45, 50. A current above the maximum
                // goes to the end.
                n = (currentSeconds2 / step) + 1;
            }
            System.arraycopy(values, n, values, n + 1, count - n);
            values[n] = currentSeconds2;
        }
        return values;
    }

    public static final RangeDurationWheelTimeParts splitRangeDurationWheelSeconds(int totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        // Negatives become zero; 3725 seconds splits into 1 hour, 2 minutes and 5 seconds.
        return new RangeDurationWheelTimeParts(totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
    }
}
