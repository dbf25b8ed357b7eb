package app.garravan.reverb;

import kotlin.jvm.functions.Function1;

/** Parent-interest callback that never claims a drag. */
public final class NativeDragNotInterested implements Function1 {
    @Override
    public final Object invoke(Object change) {
        return Boolean.FALSE;
    }
}
