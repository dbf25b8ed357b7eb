/*
 * IOException subclass carrying only a message, so any IOException handler catches it too.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class ConfiguredRecordingDirectoryUnavailableException extends IOException {
    public ConfiguredRecordingDirectoryUnavailableException(String message) {
        super(message);
    }
}
