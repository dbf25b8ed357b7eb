/*
 * Holds a dropdown's label, its optional selection, the option list and a labelling function.
 */
package app.garravan.reverb.nativeui

internal data class SettingsDropdownContent<T>(
    val label: String,
    val selected: T?,
    val options: List<T>,
    val optionLabel: (T?) -> String,
)
