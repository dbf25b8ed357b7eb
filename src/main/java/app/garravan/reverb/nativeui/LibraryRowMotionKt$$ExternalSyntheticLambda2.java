/*
 * Factory that returns a new four-component animation vector with every component at 0, never a
 * shared instance.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.core.AnimationVector4D;

public final class LibraryRowMotionKt$$ExternalSyntheticLambda2 implements Function0 {
    @Override
    public final Object invoke() {
        return new AnimationVector4D(0.0f, 0.0f, 0.0f, 0.0f);
    }
}
