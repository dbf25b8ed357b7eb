package app.garravan.reverb;

/** Value that a fine-seek adjustment moves. */
public enum InlineFineSeekTarget { PLAYHEAD, TRIM_START, TRIM_END }
