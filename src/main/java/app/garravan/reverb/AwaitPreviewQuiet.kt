/*
 * Suspends until the shared preview coordinator reports that previews are quiet.
 */
package app.garravan.reverb

import app.garravan.reverb.PreviewQuietCoordinatorKt.previewQuietCoordinator

internal suspend fun awaitPreviewQuiet() = previewQuietCoordinator.awaitQuiet()
