/*
 * Callbacks for silence-gate settings: config changes, held and tap gestures, cancel and
 * calibrate.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.SilenceGateConfig;

public interface SettingsSilenceActions {
   void configChanged(SilenceGateConfig config);

   boolean beginHeld();

   void completeTap();

   void finishHeld();

   void cancel();

   void calibrate();
}
