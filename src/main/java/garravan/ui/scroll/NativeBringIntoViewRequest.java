/*
 * Pairs a function returning the current bounds with the cancellable continuation of the caller
 * waiting on the request; both fields are final, so a request never changes once built.
 */
package garravan.ui.scroll;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CancellableContinuation;

public final class NativeBringIntoViewRequest {
    public final CancellableContinuation continuation;
    public final Function0 currentBounds;

    public NativeBringIntoViewRequest(
            Function0 currentBounds, CancellableContinuation continuation) {
        this.currentBounds = currentBounds;
        this.continuation = continuation;
    }
}
