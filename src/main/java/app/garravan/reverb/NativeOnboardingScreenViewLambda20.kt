/*
 * Runs block with the page at index added to the viewport's focusSearchPages, placing the viewport
 * again before and after so that the page is present during block.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda20(
    val screen: NativeOnboardingScreenView,
) : (Int, () -> Boolean) -> Boolean {
    override fun invoke(index: Int, block: () -> Boolean): Boolean {
        val viewport = screen.viewport
        val focusSearchPages = viewport.focusSearchPages
        // Throws IllegalStateException unless index is within pages and the viewport is attached
        // and laid out.
        check(index >= 0 && index < viewport.pages.size && viewport.isAttachedToWindow && viewport.isLaidOut)
        // The page stays placed while the focus search runs and is released afterwards.
        val added = focusSearchPages.add(index)
        viewport.reconcilePlaced(viewport.width, viewport.height)
        viewport.place(viewport.width, viewport.height)
        return try {
            block()
        } finally {
            // The index is removed only if this call added it, so a page already in the set stays
            // there.
            if (added) focusSearchPages.remove(index)
            // Placement is restored even when block throws.
            viewport.reconcilePlaced(viewport.width, viewport.height)
            viewport.place(viewport.width, viewport.height)
        }
    }
}
