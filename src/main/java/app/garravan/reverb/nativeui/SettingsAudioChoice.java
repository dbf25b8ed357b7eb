/*
 * Lists five audio setting kinds: channels, format, rate, source, route.
 */
package app.garravan.reverb.nativeui;

public enum SettingsAudioChoice {
    CHANNELS,
    SAMPLE_FORMAT,
    SAMPLE_RATE,
    SOURCE,
    ROUTE
}
