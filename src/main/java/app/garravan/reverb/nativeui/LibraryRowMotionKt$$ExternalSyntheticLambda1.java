/*
 * Factory that returns a fresh one-dimensional animation vector at 0 on each call.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.core.AnimationVector1D;

public final class LibraryRowMotionKt$$ExternalSyntheticLambda1 implements Function0 {
    @Override
    public final Object invoke() {
        return new AnimationVector1D(0.0f);
    }
}
