/*
 * Checked I/O failure carrying a diagnostic message when the chosen input cannot be calibrated.
 */
package app.garravan.reverb;

import java.io.IOException;

/** The selected input could not be used for silence calibration. */
public final class SilenceCalibrationUnavailable extends IOException {
    public SilenceCalibrationUnavailable(String diagnostic) {
        super(diagnostic);
    }
}
