package app.garravan.reverb;

import java.io.IOException;

/** Silence calibration captured too little audio. */
public final class SilenceCalibrationTooShort extends IOException {}
