/*
 * The action a settings review row runs when its button is pressed, typically opening the system
 * settings page for the permission the row reviews.
 */
package app.garravan.reverb.nativeui

typealias SettingsActionCallback = () -> Unit
