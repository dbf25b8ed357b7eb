package app.garravan.reverb;

import java.io.IOException;

/** The captured input was too loud to serve as silence. */
public final class SilenceCalibrationTooLoud extends IOException {}
