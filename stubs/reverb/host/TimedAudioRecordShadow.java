/*
 * Stand-in for the host (Robolectric), not the app's code: Robolectric's AudioRecord shadow feeds
 * the source's samples but leaves getTimestamp to a native stub that answers success with frame 0
 * at time 0, so no read can be placed in time (the app then reports microphone timing as
 * unavailable). This shadow keeps Robolectric's reads, through its own ShadowAudioRecord, and
 * answers getTimestamp as a device does: the frames read so far and the monotonic time at which
 * the last of them arrived. Robolectric's getMinBufferSize also answers sizes that are no whole
 * number of frames (44.1 kHz stereo, or 32-bit float), which the AudioRecord constructor refuses;
 * a phone answers whole frames, and so does this shadow, rounding Robolectric's size up to them.
 * Use it with @Config(shadows = [TimedAudioRecordShadow::class]).
 */
package reverb.host;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;

@Implements(AudioRecord.class)
public class TimedAudioRecordShadow {
    @RealObject private AudioRecord realRecord;
    private final ShadowAudioRecord reads = new ShadowAudioRecord();
    private long frames;
    private long framesAtNanos;

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            if (target != null) {
                Field record = ShadowAudioRecord.class.getDeclaredField("audioRecord");
                record.setAccessible(true);
                record.set(target, ((TimedAudioRecordShadow) args[args.length - 1]).realRecord);
            }
            Method method = ShadowAudioRecord.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            Object[] passed = new Object[types.length];
            System.arraycopy(args, 0, passed, 0, types.length);
            return method.invoke(target, passed);
        } catch (InvocationTargetException failure) {
            if (failure.getCause() instanceof RuntimeException) throw (RuntimeException) failure.getCause();
            throw new IllegalStateException(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** Counts what was read (samples, or bytes) as frames, stamped now. */
    private synchronized int counted(Object read, boolean samples) {
        int units = (Integer) read;
        if (units > 0) {
            int sampleBytes = sampleBytes(realRecord.getAudioFormat());
            frames += (samples ? units : units / sampleBytes) / realRecord.getChannelCount();
            framesAtNanos = System.nanoTime();
        }
        return units;
    }

    private static int sampleBytes(int audioFormat) {
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT: return 1;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED: return 3;
            case AudioFormat.ENCODING_PCM_FLOAT: case AudioFormat.ENCODING_PCM_32BIT: return 4;
            default: return 2;
        }
    }

    /** Robolectric's size (or its error), rounded up to whole frames as a phone's is. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        int bytes = (Integer) call(null, "native_get_min_buff_size", new Class<?>[] {int.class, int.class, int.class},
                sampleRate, channelCount, audioFormat);
        int frameBytes = channelCount * sampleBytes(audioFormat);
        return bytes <= 0 ? bytes : (bytes + frameBytes - 1) / frameBytes * frameBytes;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return (Integer) call(reads, "native_start", new Class<?>[] {int.class, int.class}, syncEvent, sessionId, this);
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        return counted(call(reads, "native_read_in_byte_array",
                new Class<?>[] {byte[].class, int.class, int.class, boolean.class}, data, offset, size, blocking, this), false);
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        return counted(call(reads, "native_read_in_short_array",
                new Class<?>[] {short[].class, int.class, int.class, boolean.class}, data, offset, size, blocking, this), true);
    }

    @Implementation
    protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
        return counted(call(reads, "native_read_in_float_array",
                new Class<?>[] {float[].class, int.class, int.class, boolean.class}, data, offset, size, blocking, this), true);
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
        return counted(call(reads, "native_read_in_direct_buffer",
                new Class<?>[] {Object.class, int.class, boolean.class}, buffer, size, blocking, this), false);
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return (Boolean) call(reads, "native_setInputDevice", new Class<?>[] {int.class}, deviceId, this);
    }

    @Implementation
    protected synchronized int native_get_timestamp(AudioTimestamp timestamp, int timebase) {
        if (frames == 0) return AudioRecord.ERROR_INVALID_OPERATION;
        timestamp.framePosition = frames;
        timestamp.nanoTime = framesAtNanos;
        return AudioRecord.SUCCESS;
    }
}
