/*
 * Coroutine context element for a frame clock. Every implementation reports the shared
 * Key.INSTANCE, so a context lookup with that key finds whichever clock was installed;
 * withFrameNanos takes the frame callback and a continuation.
 */
package garravan.ui.runtime;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;

public interface MonotonicFrameClock extends CoroutineContext.Element {
  Object withFrameNanos(Function1 onFrame, Continuation continuation);

  @Override
  default CoroutineContext.Key getKey() {
    return Key.INSTANCE;
  }

  public static final class Key
      implements CoroutineContext.Key<MonotonicFrameClock> {
    public static final Key INSTANCE = new Key();
  }
}
