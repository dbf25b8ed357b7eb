/*
 * Unchecked IllegalStateException subtype carrying only a message, with no cause.
 */
package app.garravan.reverb;

public final class DurableSaveLifetimeRejectedException extends IllegalStateException {
    public DurableSaveLifetimeRejectedException(String message) {
        super(message);
    }
}
