/*
 * The theme the app window uses: follow the system, or force light or dark. storageCode is what
 * the preferences store; the order SYSTEM, LIGHT, DARK is the order of the theme selector.
 */
package app.garravan.reverb

enum class AppThemeMode(val storageCode: Int, val labelRes: Int) {
    SYSTEM(0, R.string.theme_system),
    LIGHT(1, R.string.theme_light),
    DARK(2, R.string.theme_dark),
}
