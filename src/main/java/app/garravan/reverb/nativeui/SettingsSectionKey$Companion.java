/*
 * Declares an empty final class that has no fields or methods.
 */
package app.garravan.reverb.nativeui;

public final class SettingsSectionKey$Companion {
}
