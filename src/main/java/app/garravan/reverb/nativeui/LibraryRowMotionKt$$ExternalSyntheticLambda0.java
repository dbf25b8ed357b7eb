/*
 * Factory that returns a new zero-valued two-dimensional animation vector on every call, so
 * callers never share one instance.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.core.AnimationVector2D;

public final class LibraryRowMotionKt$$ExternalSyntheticLambda0 implements Function0 {
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return new AnimationVector2D(0.0f, 0.0f);
    }
}
