/*
 * Names the three places a retention configuration can come from.
 */
package app.garravan.reverb;

public enum RetentionConfigurationSource {
    PREFERENCES,
    RECOVERY,
    DEFAULTS
}
