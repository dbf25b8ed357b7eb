/*
 * I/O failure signalling that a no-replace move is not supported, carrying only a message.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class NoReplaceMoveUnsupported extends IOException {
    public NoReplaceMoveUnsupported(String message) {
        super(message);
    }
}
