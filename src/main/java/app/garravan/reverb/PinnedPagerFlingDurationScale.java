/*
 * Shared singleton MotionDurationScale that reports a fixed scale factor of 1. It also acts as a
 * coroutine context element: lookup, removal and combining are passed to the standard default
 * implementations.
 */
package app.garravan.reverb;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import garravan.ui.MotionDurationScale;

public final class PinnedPagerFlingDurationScale implements MotionDurationScale {
    public static final PinnedPagerFlingDurationScale INSTANCE = new PinnedPagerFlingDurationScale();

    @Override
    public final float getScaleFactor() {
        // This is a constant, so anything scaled by this factor keeps its original duration.
        return 1.0f;
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        // A context that holds one element folds by applying the operation once, to initial and
        // this.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key key) {
        // getClass() rejects a null key with a NullPointerException before delegating.
        key.getClass();
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key key) {
        key.getClass();
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        coroutineContext.getClass();
        return CoroutineContext.DefaultImpls.plus(this, coroutineContext);
    }
}
