/*
 * Geometry supplier for the plain-text snapshot of a content description: such a description has
 * no laid-out text, so there is no text geometry (null).
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.PlainTextAccessibilityGeometry

internal class NativeActionSheetAccessibilityLambda12 : () -> PlainTextAccessibilityGeometry? {
    override fun invoke(): PlainTextAccessibilityGeometry? = null
}
