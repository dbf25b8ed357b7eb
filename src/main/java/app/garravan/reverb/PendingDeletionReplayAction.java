/*
 * Three actions for replaying a pending deletion: wait, abandon the intent, or clean the catalog.
 */
package app.garravan.reverb;

public enum PendingDeletionReplayAction {
    WAIT,
    ABANDON_INTENT,
    CLEAN_CATALOG,
}
