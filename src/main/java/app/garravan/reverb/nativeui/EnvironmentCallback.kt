/*
 * Supplies the settings sections with the settings screen's current environment; read at every
 * bind, so sections follow environment changes made after they were built.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.ReverbEnvironment

internal typealias EnvironmentCallback = () -> ReverbEnvironment
