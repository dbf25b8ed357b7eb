/*
 * Holds one segment option: its value, display label and optional icon.
 */
package app.garravan.reverb.nativeui

data class SettingsSegment(val value: Any?, val label: String, val icon: ReverbIcon?)
