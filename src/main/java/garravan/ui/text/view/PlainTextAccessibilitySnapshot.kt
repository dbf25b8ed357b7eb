/*
 * Pairs the original text with functions that supply its semantics layout and geometry when
 * called.
 */
package garravan.ui.text.view

import android.text.Layout

internal data class PlainTextAccessibilitySnapshot(
    val originalText: String,
    val originalSemanticsLayout: () -> Layout,
    val geometry: () -> PlainTextLayoutGeometry,
)
