/*
 * Abstract checked IOException base with one shared mutable flag.
 */
package app.garravan.reverb;

import java.io.IOException;

public abstract class FileCopyIncidentException extends IOException {
    /**
     * Volatile for cross-thread visibility.
     */
    public volatile boolean incidentOwnedByRecovery;

    public FileCopyIncidentException(String message, Throwable cause) {
        super(message, cause);
    }
}
