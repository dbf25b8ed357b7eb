/*
 * IOException for a rename whose outcome could not be determined, with the uncertainty kept as its
 * cause.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class RecordingRenameStateUncertainException extends IOException {
    public RecordingRenameStateUncertainException(String message, Throwable uncertainty) {
        super(message, uncertainty);
    }
}
