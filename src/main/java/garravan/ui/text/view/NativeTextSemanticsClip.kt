/*
 * Marker type for a semantics clip: either Rectangle bounds or Unclipped.
 */
package garravan.ui.text.view

import garravan.ui.geometry.Rect

sealed interface NativeTextSemanticsClip {
    /**
     * A semantics clip limited to a rectangle, with equality and hashing based solely on its
     * bounds.
     */
    data class Rectangle(@JvmField val bounds: Rect) : NativeTextSemanticsClip

    /**
     * Stateless clip meaning no clipping, shared through INSTANCE.
     */
    object Unclipped : NativeTextSemanticsClip {
        override fun toString(): String = "Unclipped"
    }
}
