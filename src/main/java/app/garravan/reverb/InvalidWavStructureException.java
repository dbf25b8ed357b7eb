/*
 * IOException subtype for a malformed WAV structure, carrying only a message.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class InvalidWavStructureException extends IOException {
    public InvalidWavStructureException(String message) {
        super(message);
    }
}
