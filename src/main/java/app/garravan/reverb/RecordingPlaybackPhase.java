/*
 * Playback phases; every phase except PAUSED offers a pause control, PREPARING included.
 */
package app.garravan.reverb;

public enum RecordingPlaybackPhase {
    PREPARING,
    PLAYING,
    PAUSED;

    public final boolean getOffersPause() {
        return this != PAUSED;
    }

}
