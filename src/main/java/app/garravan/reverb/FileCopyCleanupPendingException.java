/*
 * Concrete incident exception adding no state beyond message, cause and inherited flag.
 */
package app.garravan.reverb;

public final class FileCopyCleanupPendingException extends FileCopyIncidentException {
    public FileCopyCleanupPendingException(String message, Throwable cause) {
        super(message, cause);
    }
}
