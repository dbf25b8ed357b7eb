/*
 * Immutable click configuration: no long-click by default, and haptic feedback on by default.
 */
package app.garravan.reverb.nativeui

data class NativeClickBinding(
    val ownerKey: Any,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)? = null,
    val hapticFeedbackEnabled: Boolean = true
)
