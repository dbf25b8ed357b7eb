/*
 * The input-root getter a settings review row hands to its button's input policy; the row's own
 * action, run when the button is pressed, is passed separately.
 */
package app.garravan.reverb.nativeui

typealias SettingsActionCallback = () -> Any?
