/*
 * Pairs the original text with functions that supply its semantics layout and geometry when
 * called.
 */
package garravan.ui.text.view

/**
 * The layout supplier gives a MultiParagraph and the geometry supplier a
 * PlainTextAccessibilityGeometry, when there is one.
 */
data class PlainTextAccessibilitySnapshot(
    val originalText: String,
    val originalSemanticsLayout: () -> Any?,
    val geometry: () -> Any?,
)
