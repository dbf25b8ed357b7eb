/*
 * Identifies a regular file's revision from fstat by device, inode, size and change time; other
 * file types, a zero inode or a negative size give null.
 */
package app.garravan.reverb;

import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;

public abstract class VerifiedProviderDigestCacheKt {
  public static final ProviderPayloadRevision nativeProviderPayloadRevision(FileDescriptor descriptor) {
    try {
      StructStat status = Os.fstat(descriptor);
      if (!OsConstants.S_ISREG(status.st_mode) || status.st_ino == 0L || status.st_size < 0L) return null;
      return new ProviderPayloadRevision(
          status.st_dev, status.st_ino, status.st_size, status.st_ctim.tv_sec, status.st_ctim.tv_nsec);
    } catch (Throwable ignored) {
      return null;
    }
  }
}
