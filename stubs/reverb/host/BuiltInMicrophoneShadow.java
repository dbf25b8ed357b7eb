/*
 * Stand-in for the host (Robolectric), not the app's code: a phone's AudioManager lists its
 * built-in microphone among the input devices, while Robolectric's lists none, so the app can
 * offer no choice of input route. This shadow keeps Robolectric's AudioManager and adds one
 * built-in microphone to every list of input devices, as a phone does. Use it with
 * @Config(shadows = [BuiltInMicrophoneShadow::class]).
 */
package reverb.host;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class BuiltInMicrophoneShadow extends ShadowAudioManager {
    private static final AudioDeviceInfo MICROPHONE = builtInMicrophone();

    /** Robolectric's builder gives the port an output device's internal type; a microphone's port is an input's. */
    private static AudioDeviceInfo builtInMicrophone() {
        AudioDeviceInfo microphone = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build();
        try {
            Field portField = AudioDeviceInfo.class.getDeclaredField("mPort");
            portField.setAccessible(true);
            Object port = portField.get(microphone);
            Field type = port.getClass().getDeclaredField("mType");
            type.setAccessible(true);
            type.setInt(port, 0x80000004); // AudioSystem.DEVICE_IN_BUILTIN_MIC
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return microphone;
    }

    @Implementation
    @Override
    public AudioDeviceInfo[] getDevices(int flags) {
        AudioDeviceInfo[] listed = super.getDevices(flags);
        if ((flags & AudioManager.GET_DEVICES_INPUTS) == 0) return listed;
        AudioDeviceInfo[] withMicrophone = Arrays.copyOf(listed, listed.length + 1);
        withMicrophone[listed.length] = MICROPHONE;
        return withMicrophone;
    }
}
