/*
 * Turns NativeVerticalScrollEngine.dispatch into a one-argument function by fixing the scroll
 * source. Callers pass only a delta and get back dispatch's result as a boxed Float.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function1;
import garravan.ui.scroll.NativeVerticalScrollSource;

public final class NativeVerticalScrollEngine$$ExternalSyntheticLambda0 implements Function1 {
    public final NativeVerticalScrollEngine f$0;
    public final NativeVerticalScrollSource f$1;

    public NativeVerticalScrollEngine$$ExternalSyntheticLambda0(NativeVerticalScrollEngine nativeVerticalScrollEngine, NativeVerticalScrollSource nativeVerticalScrollSource) {
        this.f$0 = nativeVerticalScrollEngine;
        this.f$1 = nativeVerticalScrollSource;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        // The argument must be a Float; any other type fails the cast.
        return Float.valueOf(this.f$0.dispatch(((Float) arg).floatValue(), this.f$1));
    }
}
