/*
 * Gives each paragraph view in a view tree a sampler for the painted surface behind it, and
 * redraws those views when that surface changes. bindTree and invalidate walk the tree
 * depth-first. Both stop at a NativeSurface, a NativeMaterialButtonView or any view with its own
 * background, so text under such a view is never bound or invalidated. sample climbs from a view
 * through its parents and returns the first matching ancestor's painted range as a Long, with 0L
 * meaning no surface was found.
 */
package garravan.ui.components

import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.NoiseDrawable
import garravan.ui.text.view.ParagraphView
import java.util.function.LongSupplier

/**
 * Lets natural text views find the painted surface behind them by walking
 * their ancestors.
 */
object NativeModalTextSurface {
    /**
     * The null check keeps an already bound ParagraphView from getting a second sampler, so
     * calling bindTree again on the same tree only reaches views added since.
     */
    fun bindTree(view: android.view.View) {
        if (
            view is NativeSurface ||
                view is NativeMaterialButtonView ||
                view.background != null
        ) {
            return
        }
        if (
            view is ParagraphView &&
                view.paintedTextSurface == null
        ) {
            // Bound once per natural-text host.
            view.paintedTextSurface = LongSupplier {
                NativeModalTextSurface.sample(view, true)
            }
            // The current text color is passed through animateTextColor only on the call that
            // installs the sampler, not on later walks.
            view.animateTextColor(
                Matrix.toArgb(view.textColor.value)
            )
        }
        if (view is android.view.ViewGroup) {
            for (index in 0 until view.childCount) {
                bindTree(view.getChildAt(index))
            }
        }
    }

    /**
     * Uses the same pruning as bindTree, so only paragraphs that bindTree could have bound are
     * redrawn. A ParagraphView with no sampler is skipped.
     */
    fun invalidate(view: android.view.View) {
        if (
            view is NativeSurface ||
                view is NativeMaterialButtonView ||
                view.background != null
        ) {
            return
        }
        when (view) {
            is ParagraphView ->
                if (view.paintedTextSurface != null) view.invalidate()
            is NativeTextSurfaceTarget ->
                view.invalidateTextSurfaceInk()
        }
        if (view is android.view.ViewGroup) {
            for (index in 0 until view.childCount) {
                invalidate(view.getChildAt(index))
            }
        }
    }

    /**
     * The sampler from bindTree always passes true. With false, a NativeSurface ancestor yields
     * 0L, and a ColorDrawable background falls to the last branch and also yields 0L.
     */
    fun sample(
        view: android.view.View,
        treatAsOpaque: Boolean
    ): Long {
        val backgroundView = view.background != null
        // A view with its own background never samples an ancestor.
        if (backgroundView) return 0L
        var current = view.parent as? android.view.View
        while (current != null) {
            when {
                current is NativeModalPaintedSurface -> {
                    return current.paintedTextSurface
                }
                current is NativeGroupLayout -> {
                    return current.getPaintedTextSurface()
                }
                current is NativeSurface -> {
                    // A surface's painted range only counts for an opaque sample.
                    return if (treatAsOpaque) current.paintedTextSurface else 0L
                }
                // A button ancestor ends the search with no surface.
                current is NativeMaterialButtonView -> return 0L
                current.background is NoiseDrawable -> return (
                    current.background as NoiseDrawable
                ).getPaintedTextSurface()
                // An opaque, unfiltered color is the painted surface; a fully
                // transparent one is looked through to the next ancestor.
                treatAsOpaque &&
                    current.background is ColorDrawable &&
                    (current.background as ColorDrawable).colorFilter == null -> {
                    val background = current.background as ColorDrawable
                    if (background.alpha == 255) {
                        return Matrix.textSurfaceRange(background.color)
                    }
                    // Only a fully transparent color is looked through. If that ancestor has no
                    // View parent, the loop breaks and the result is 0L.
                    if (background.alpha == 0 && background.opacity == PixelFormat.TRANSPARENT) {
                        current = current.parent as? android.view.View ?: break
                        continue
                    }
                    // A partly transparent color, for example alpha 128, gives 0L rather than a
                    // range.
                    return 0L
                }
                // Any other background ends the search without a surface.
                current.background != null -> return 0L
            }
            // Ancestors without a background, and of none of the types above, are climbed past.
            current = current.parent as? android.view.View
        }
        return 0L
    }

}
