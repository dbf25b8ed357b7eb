/*
 * Returns true unless the copy intent is reported as not current; null also gives true.
 */
package app.garravan.reverb

fun FileCopyPublication.retireCopiedDeletionClaim() =
    purpose.copyIntentIsCurrent(sourceId) != false
