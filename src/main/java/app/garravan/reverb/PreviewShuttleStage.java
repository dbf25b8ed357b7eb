/*
 * Labels stages of preview playback setup, from source creation to a cancel request.
 */
package app.garravan.reverb;

public enum PreviewShuttleStage {
    SOURCE_FACTORY,
    CREATE_TRACK,
    QUIET_WAIT,
    READ_NORMALIZE,
    RENDER_GRAIN,
    FIRST_WRITE,
    CANCEL_REQUEST
}
