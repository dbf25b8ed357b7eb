/*
 * IOException raised when a recording changed before catalog registration.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class RecordingCatalogIdentityChangedException extends IOException {
    /**
     * Always uses the fixed message and no cause.
     */
    public RecordingCatalogIdentityChangedException(int mask) {
        super("Recording changed before catalog registration", null);
    }

    public RecordingCatalogIdentityChangedException(String message, Throwable cause) {
        super(message, cause);
    }
}
