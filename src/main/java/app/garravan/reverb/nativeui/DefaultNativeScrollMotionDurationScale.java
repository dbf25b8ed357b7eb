/*
 * Process-wide singleton MotionDurationScale that leaves animation durations unchanged with a
 * factor of 1. As a coroutine context element, fold applies the operation to itself alone, and
 * get, minusKey and plus use Kotlin's default single-element behaviour, so it can be added to a
 * coroutine context like any other element.
 */
package app.garravan.reverb.nativeui;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import garravan.ui.MotionDurationScale;

public final class DefaultNativeScrollMotionDurationScale implements MotionDurationScale {
    public static final DefaultNativeScrollMotionDurationScale INSTANCE = new DefaultNativeScrollMotionDurationScale();

    @Override public <R> R fold(R r, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return operation.invoke(r, this);
    }

    @Override public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.DefaultImpls.plus(this, context);
    }

    @Override
    public float getScaleFactor() {
        return 1f;
    }
}
