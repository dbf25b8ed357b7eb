/*
 * Deletes the target's tile option from persisted storage on the IO dispatcher, posts success or
 * error feedback, then clears the editor's busy flag and delete target and notifies listeners, all
 * without honouring cancellation.
 */
package app.garravan.reverb

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import garravan.ui.runtime.ValueState

internal suspend fun NativeQuickSettingsTilesOwner.deleteTile(target: QuickSettingsTileDeleteTarget) {
    withContext(NonCancellable) {
        try {
            // Any exception, including the changed-tile one, becomes the failure value; its
            // message, or a generic one when null, is shown.
            val failure = try {
                withContext(Dispatchers.IO) {
                    val applicationContext = context.applicationContext
                    val option = target.option
                    synchronized(QuickSaveTileOptions.lock) {
                        val current = QuickSaveTileOptions.read(applicationContext)
                        // Aborts when the stored option for this slot is missing or differs from
                        // the target, so a stale target never deletes newer data.
                        if (current.firstOrNull { it.slot == option.slot } != option) {
                            throw IOException(applicationContext.getString(R.string.tile_changed))
                        }
                        QuickSaveTileOptions.persist(applicationContext, current, ArrayList(current.filterNot { it.slot == option.slot }))
                    }
                }
                AppFeedbackCenter.post(context.getString(R.string.tiles_ui_deleted), FeedbackTone.SUCCESS)
                null
            } catch (error: Exception) {
                error
            }
            if (failure != null) {
                AppFeedbackCenter.post(failure.message ?: context.getString(R.string.tile_save_failed), FeedbackTone.ERROR)
            }
        } finally {
            // Runs under NonCancellable, so close() does not skip it; the busy flag is always cleared,
            // and the delete target only if it is still this one.
            @Suppress("UNCHECKED_CAST")
            (editorState.slot4 as ValueState<Any?>).setValue(false)
            if (editorState.deleting === target) editorState.deleting = null
            notifyChanged()
        }
    }
}
