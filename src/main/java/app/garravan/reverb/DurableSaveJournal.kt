/*
 * Defines a save ledger built from a Context and a directory-durability hook, plus value types for
 * a directory reservation and for recovery results keyed by save id.
 */
package app.garravan.reverb

import android.content.Context
import java.io.File

/** Crash-durable save ledger. */
internal class DurableSaveJournal(
    context: Context,
    private val forceDirectoryDurable: (File) -> Unit = ::forceRecordingDirectoryDurable
) {
    data class DirectoryReservation(
        val directory: File,
        val directoryIdentity: String,
        val rootIdentity: String
    )

    data class Recovery(
        val failures: Map<String, DurableSaveRecoveryFailure>,
        val presentIds: Set<String>
    )
}
