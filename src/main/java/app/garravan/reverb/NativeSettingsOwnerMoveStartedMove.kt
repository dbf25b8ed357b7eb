/*
 * Turns moving off and notifies the owner before moving all recordings into the target tree, then
 * returns the repository's result.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri

private class NativeSettingsOwnerMoveStartedMove(
    private val owner: NativeSettingsOwner,
    private val appContext: Context,
    private val moveTargetTreeUri: Uri,
) {
    suspend operator fun invoke(): Any { owner.canMove = false; owner.notifyChanged(); return RecordingRepository.moveAllToDirectory(appContext, moveTargetTreeUri) }
}
