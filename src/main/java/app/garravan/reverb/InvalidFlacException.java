/*
 * IOException subtype for invalid FLAC data, carrying only a message.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class InvalidFlacException extends IOException {
    public InvalidFlacException(String message) {
        super(message);
    }
}
