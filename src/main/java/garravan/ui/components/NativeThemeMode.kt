/*
 * The three theme choices of the settings theme selector, in ordinal order 0 to 2: follow the
 * system, always light, always dark. labelRes is the choice's label.
 */
package garravan.ui.components

import app.garravan.reverb.R

enum class NativeThemeMode(val labelRes: Int) {
    SYSTEM(R.string.native_theme_system),
    LIGHT(R.string.native_theme_light),
    DARK(R.string.native_theme_dark),
}
