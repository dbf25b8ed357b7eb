/*
 * Stand-in for the host (Robolectric), not the app's code: Robolectric's own shadow of libcore's
 * Linux answers fstat of a descriptor with an empty stat (device 0, inode 0, size 0), so under it
 * android.system.Os.fstat names no file. This shadow stats the file the descriptor has open,
 * through /proc/self/fd, as the device's kernel would. The descriptor's number is read from
 * java.io.FileDescriptor, which needs --add-opens java.base/java.io=ALL-UNNAMED; without it, or
 * for a descriptor that names no file, Robolectric's answer stands.
 */
package reverb.host;

import android.system.ErrnoException;
import android.system.StructStat;
import android.system.StructTimespec;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxFstatShadow extends ShadowLinux {
    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            Map<String, Object> a = Files.readAttributes(Paths.get("/proc/self/fd/" + number.getInt(descriptor)),
                    "unix:dev,ino,mode,nlink,uid,gid,rdev,size,lastAccessTime,lastModifiedTime,ctime");
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"), (Long) a.get("rdev"),
                    (Long) a.get("size"), time(a.get("lastAccessTime")), time(a.get("lastModifiedTime")),
                    time(a.get("ctime")), 4096L, ((Long) a.get("size") + 511L) / 512L);
        } catch (ReflectiveOperationException | RuntimeException | java.io.IOException failure) {
            return super.fstat(descriptor);
        }
    }

    private static StructTimespec time(Object value) {
        Instant instant = ((FileTime) value).toInstant();
        return new StructTimespec(instant.getEpochSecond(), instant.getNano());
    }
}
