/*
 * IOException subtype for an invalid durable save manifest, keeping the message and cause.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class InvalidDurableSaveManifest extends IOException {
    public InvalidDurableSaveManifest(String message, Throwable cause) {
        super(message, cause);
    }
}
