package app.garravan.reverb;

public enum ClaimedFileReplayAction {
    REPLAY,
    NO_CLAIM,
    WAIT
}
