/*
 * File-system failure for a no-replace move whose name is too long, carrying source, target and
 * reason.
 */
package app.garravan.reverb;

import java.nio.file.FileSystemException;

public final class NoReplaceMoveNameTooLong extends FileSystemException {
    public NoReplaceMoveNameTooLong(String source, String target, String reason) {
        super(source, target, reason);
    }
}
