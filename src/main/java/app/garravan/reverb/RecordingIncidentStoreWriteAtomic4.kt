/*
 * Sets publicationAttempted before invoking onPublicationStarted, so the flag stays true even if
 * that callback throws.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

internal class RecordingIncidentStoreWriteAtomic4(private val publicationAttempted: Ref.BooleanRef, private val onPublicationStarted: Function0<Unit>) : Function0<Unit> {
    override fun invoke() {
        publicationAttempted.element = true
        onPublicationStarted.invoke()
    }
}
