/*
 * Sets a caller-shared boolean flag to true each time it is invoked.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

internal class MarkPublicationAttemptedForPendingSessions(
    private val publicationAttempted: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() { publicationAttempted.element = true }
}
