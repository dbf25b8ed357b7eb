/*
 * Builds onboarding state when invoked. Selector 0 reads the stored silence-gate and recorder
 * preferences for the given context and packages them into an OnboardingConfiguration. Any other
 * selector returns the context's scaled touch slop as a float. The context is read on each invoke,
 * so results follow the preferences current at that call.
 */
package app.garravan.reverb;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewConfiguration;

import kotlin.jvm.functions.Function0;

public final class OnboardingAudioPreferencesKt$$ExternalSyntheticLambda0 implements Function0 {
    /**
     * Set at construction and fixed; only 0 takes the preference path, and every other value falls
     * to the default branch.
     */
    public final byte classId;
    public final Context context;

    public OnboardingAudioPreferencesKt$$ExternalSyntheticLambda0(Context context, byte classId) {
        this.classId = classId;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0: {
                // Onboarding configuration from the stored recorder and silence-gate preferences.
                OnboardingSilenceConfiguration silence = SilenceGatePreferences.readForOnboarding(this.context);
                SilenceGateConfig config = silence.config;
                SharedPreferences recorderPreferences = RecorderPreferences.getRecorderPreferences(this.context);
                int sampleRate = RecorderPreferences.getConfiguredSampleRate(this.context);
                PcmSampleFormat sampleFormat = RecorderPreferences.getConfiguredPcmSampleFormat(this.context);
                ChannelMode channelMode = RecorderPreferences.getConfiguredChannelMode(this.context);
                AudioSourceMode audioSourceMode = RecorderPreferences.getConfiguredAudioSourceMode(this.context);
                InputRouteMode inputRouteMode = RecorderPreferences.getConfiguredInputRouteMode(this.context);
                SilenceCalibrationInput input = new SilenceCalibrationInput(sampleRate, audioSourceMode,
                        channelMode, inputRouteMode, sampleFormat);
                boolean flacOutput = RecorderPreferences.getConfiguredOutputFormat(this.context) == ExportFormat.FLAC;
                boolean silenceEnabled = config.getEnabled();
                // The compression setting is read and passed along whether or not FLAC output is
                // selected.
                Integer flacCompression = RecorderPreferences.getConfiguredFlacCompression(this.context);
                // Stays null when the key is absent, since null is the getString default.
                String histogram = null;
                try {
                    histogram = recorderPreferences.getString("SILENCE_CALIBRATION_HISTOGRAM", null);
                } catch (ClassCastException e) {
                    // A stored value of another type counts as no histogram.
                }
                OnboardingAudioSelection selection = new OnboardingAudioSelection(flacOutput, silenceEnabled,
                        flacCompression, config, histogram);
                // Only PCM_16 counts here; any other sample format gives false.
                boolean pcm16 = input.sampleFormat == PcmSampleFormat.PCM_16;
                ConfiguredBufferAvailability bufferAvailability = RecorderPreferences.getConfiguredBufferAvailability(this.context);
                return new OnboardingConfiguration(bufferAvailability, selection, pcm16, silence.valid, input);
            }
            default:
                // Touch slop is an int in pixels; the float cast turns it into a boxed Float for
                // the Object return.
                return (float) ViewConfiguration.get(this.context).getScaledTouchSlop();
        }
    }
}
