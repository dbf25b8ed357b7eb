/*
 * Sets publicationAttempted before running the callback, so the flag stays true even if the
 * callback throws.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

private class PublicationStarted(
    private val publicationAttempted: Ref.BooleanRef,
    private val onPublicationStarted: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        publicationAttempted.element = true
        onPublicationStarted()
    }
}
