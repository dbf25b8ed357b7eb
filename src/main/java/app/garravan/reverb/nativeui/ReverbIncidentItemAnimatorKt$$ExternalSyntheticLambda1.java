/*
 * Turns a 2D animation vector into an IntOffset by rounding both components to int and packing
 * them into one long.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import garravan.ui.animation.core.AnimationVector2D;
import garravan.ui.unit.IntOffset;

public final class ReverbIncidentItemAnimatorKt$$ExternalSyntheticLambda1 implements Function1 {
    @Override
    public final Object invoke(Object value) {
        AnimationVector2D vector = (AnimationVector2D) value;
        // roundToInt throws on NaN and clamps values beyond the int range to the nearest int
        // limit.
        int x = MathKt.roundToInt(vector.v1);
        // x goes into the high 32 bits, y into the low 32 bits
        long packed = MathKt.roundToInt(vector.v2) & 0xffffffffL | (long) x << 32;
        // The mask keeps a negative y from sign-extending over x. The long cast is needed before
        // << 32, because an int shifted by 32 is left unchanged. For example, v1 = 3.6 and v2 =
        // -1.2 give 0x00000004FFFFFFFF.
        return new IntOffset(packed);
    }
}
