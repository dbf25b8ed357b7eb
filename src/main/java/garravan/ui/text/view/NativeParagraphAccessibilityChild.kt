/*
 * The children a merged row reads out in order are plain views, both in the row's live state and
 * in its snapshot.
 */
package garravan.ui.text.view

import android.view.View

typealias NativeParagraphAccessibilityChild = View

typealias NativeParagraphAccessibilityChildSnapshot = View
