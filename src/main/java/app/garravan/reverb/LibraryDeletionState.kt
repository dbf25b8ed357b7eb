/*
 * Where the Library's pending deletions stand: IDLE, offered for UNDO, or being committed in the
 * foreground or handed to a background commit. revision counts each new undo window, so a late
 * result can tell whether it still belongs to the current one.
 */
package app.garravan.reverb

class LibraryDeletionState {
    enum class Phase {
        IDLE,
        UNDO,
        FOREGROUND_COMMIT,
        BACKGROUND_COMMIT,
    }

    var phase = Phase.IDLE
    var revision = 0L

    /** The revision of the undo window the pending deletions were offered in. */
    val undoRevision: Long get() = revision

    /** New deletions are taken only while nothing is being committed. */
    val acceptsDeletions: Boolean
        get() = phase == Phase.IDLE || phase == Phase.UNDO
}
