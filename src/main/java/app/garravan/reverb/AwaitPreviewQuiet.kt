/*
 * Suspends until the shared preview coordinator reports that previews are quiet.
 */
package app.garravan.reverb

internal suspend fun awaitPreviewQuiet() = previewQuietCoordinator.awaitQuiet()
