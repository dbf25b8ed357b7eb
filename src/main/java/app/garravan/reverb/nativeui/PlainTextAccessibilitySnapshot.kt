/*
 * Pairs a text with lazy layout and geometry providers, which are called only for line or page
 * traversal.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.MultiParagraph
import garravan.ui.text.view.PlainTextAccessibilityGeometry

internal data class PlainTextAccessibilitySnapshot(
    val originalText: String,
    val originalSemanticsLayout: () -> MultiParagraph?,
    val geometry: () -> PlainTextAccessibilityGeometry?,
)
