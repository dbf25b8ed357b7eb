/*
 * Four library deletion phases: IDLE, UNDO, FOREGROUND_COMMIT and BACKGROUND_COMMIT.
 */
package app.garravan.reverb;

public enum LibraryDeletionState$Phase {
    IDLE, UNDO, FOREGROUND_COMMIT, BACKGROUND_COMMIT
}
