/*
 * Geometry supplier for a top-bar description's plain-text snapshot: a description view lays out
 * no text of its own, so there is no text geometry (null).
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.PlainTextAccessibilityGeometry

internal class ReverbTopBarDescriptionViewExternalSyntheticLambda4 : () -> PlainTextAccessibilityGeometry? {
    override fun invoke(): PlainTextAccessibilityGeometry? = null
}
