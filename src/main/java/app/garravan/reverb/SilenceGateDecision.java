package app.garravan.reverb;

/** The silence gate's decision for one frame. */
public enum SilenceGateDecision { QUIET, CONTINUATION, BASELINE }
