/*
 * The callback type that settings dropdown fields take from the settings screen: it is called
 * when a chip's height changes, and a field asks it before admitting input (a non-null result
 * means the screen is there to ask).
 */
package app.garravan.reverb.nativeui

typealias NativeSettingsScreenContentLambda0 = () -> Any?
