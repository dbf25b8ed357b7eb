/*
 * Builds a silence-calibration input from five snapshot fields, in constructor order: sample rate,
 * source, channel mode, route and sample format.
 */
package app.garravan.reverb;

public abstract class SettingsChildEditorPolicyKt {
    public static SilenceCalibrationInput silenceCalibrationInput(final SettingsSnapshot snapshot) {
        return new SilenceCalibrationInput(
            snapshot.getSampleRate(),
            snapshot.getSource(),
            snapshot.getChannelMode(),
            snapshot.getRoute(),
            snapshot.getSampleFormat()
        );
    }
}
