/*
 * Runs one of four deferred storage jobs chosen by operation, casting its three untyped arguments
 * as that job needs: a rename, a move of all recordings to a directory, a single-entity update, or
 * a batch update.
 */
package app.garravan.reverb

import android.content.Context
import android.net.Uri

internal class RenameSubmitWork(
    private val operation: Int,
    private val renameContext: Any,
    private val target: Any,
    private val trimmed: Any,
) : suspend () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): Any? = when (operation) {
        0 -> {
            // Reads the rename host's revision under the RecordingDeletionConsent lock and passes
            // it to rename.
            val revision = synchronized(RecordingDeletionConsent) {
                RecordingDeletionConsent.renameHost.revision
            }
            RecordingRepository.rename(
                renameContext as Context,
                target as RecordingEntity,
                trimmed as String,
                revision,
            )
        }
        1 -> {
            val owner = target as NativeSettingsOwner
            // Turns moving off and notifies before the move starts.
            owner.canMove = false
            owner.notifyChanged()
            RecordingRepository.moveAllToDirectory(renameContext as Context, trimmed as Uri)
        }
        2 -> {
            val id = (trimmed as RecordingEntity).id
            val entity = target as RecordingEntity
            (renameContext as RecordingDatabase.DaoImpl).applyChanges(
                listOf(entity),
                if (entity.id == id) {
                    emptyList()
                } else {
                    listOf(id)
                },
            )
        }
        else -> {
            val batch = target as ArrayList<RecordingEntity>
            val dao = renameContext as RecordingDatabase.DaoImpl
            dao.applyChanges(
                batch,
                (trimmed as Set<String>).toList(),
            )
        }
    }
}
