/*
 * Concrete incident exception adding nothing beyond message, cause and inherited flag.
 */
package app.garravan.reverb;

public final class FileCopyRecoveryRequired extends FileCopyIncidentException {
    public FileCopyRecoveryRequired(String message, Throwable cause) {
        super(message, cause);
    }
}
