/*
 * Cancellation exception, visible only inside this package, that carries a caller-supplied
 * message.
 */
package garravan.ui.scroll;

import java.util.concurrent.CancellationException;

final class NativeDetachedScrollFlingCancellation extends CancellationException {
    public NativeDetachedScrollFlingCancellation(String message) {
        super(message);
    }
}
