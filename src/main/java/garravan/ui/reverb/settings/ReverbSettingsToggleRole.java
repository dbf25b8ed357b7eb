/*
 * Lists the four roles a settings toggle can take.
 */
package garravan.ui.reverb.settings;

public enum ReverbSettingsToggleRole {
   AUTO_START,
   OUTPUT_COMPRESSION,
   SAVE_NOTIFICATION,
   SILENCE_DETECTION;

}
