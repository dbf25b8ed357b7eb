package app.garravan.reverb;

import java.io.IOException;

/** Silence calibration did not finish in time. */
public final class SilenceCalibrationTimedOut extends IOException {}
