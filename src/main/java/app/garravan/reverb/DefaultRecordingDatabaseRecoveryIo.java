/*
 * Static file-durability helpers: flushing a directory's entries, copying one file over another
 * and syncing it to disk, and hashing a file with SHA-256. Each method opens its own stream or
 * channel and closes it through closeFinally on both paths, passing along the error that ended the
 * work. The methods share no state, so INSTANCE carries nothing and calls may come in any order.
 */
package app.garravan.reverb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.io.CloseableKt;

public final class DefaultRecordingDatabaseRecoveryIo {
    public static final DefaultRecordingDatabaseRecoveryIo INSTANCE = new DefaultRecordingDatabaseRecoveryIo();

    // Flushes the directory entry itself so renames and creations inside it survive a crash.
    public static void forceDirectory(File file) {
        try {
            // A directory can only be opened for reading; force(true) then flushes its metadata as
            // well as its data.
            FileChannel open = FileChannel.open(file.toPath(), StandardOpenOption.READ);
            try {
                open.force(true);
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(open, error);
                }
            }
            CloseableKt.closeFinally(open, null);
        } catch (Throwable error) {
            // Every failure, including an IOException from open, leaves through rethrow, so the
            // method needs no throws clause.
            throw rethrow(error);
        }
    }

    public static void copyAndSync(File file, File file2) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            // Opening the destination creates it, or truncates it to zero length, before any bytes
            // are copied.
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            try {
                byte[] buffer = new byte[8192];
                int read = fileInputStream.read(buffer);
                // read returns -1 only at end of stream; a zero-byte read writes nothing and the
                // loop reads again.
                while (read >= 0) {
                    fileOutputStream.write(buffer, 0, read);
                    read = fileInputStream.read(buffer);
                }
                // The sync runs before close, so when this returns normally the copied bytes have
                // reached the storage device.
                fileOutputStream.getFD().sync();
            } catch (Throwable error) {
                try {
                    throw error;
                } finally {
                    CloseableKt.closeFinally(fileOutputStream, error);
                }
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(fileInputStream, error);
            }
        }
        // The input is closed only after the output, the reverse of the order they were opened in.
        CloseableKt.closeFinally(fileInputStream, null);
    }

    public static byte[] sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                // Zero-length reads are skipped and the loop ends only at -1, so an empty file
                // yields the digest of no bytes.
                if (read > 0) {
                    messageDigest.update(buffer, 0, read);
                }
            }
        } catch (Throwable error) {
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(fileInputStream, error);
            }
        }
        CloseableKt.closeFinally(fileInputStream, null);
        return messageDigest.digest();
    }

    // Rethrows any throwable without declaring it, as Kotlin callers expect.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
