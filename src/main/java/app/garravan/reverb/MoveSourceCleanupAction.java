/*
 * Lists three cleanup outcomes: DELETE_SOURCE, COMPLETE and KEEP_SOURCE.
 */
package app.garravan.reverb;

public enum MoveSourceCleanupAction {
    DELETE_SOURCE,
    COMPLETE,
    KEEP_SOURCE
}
