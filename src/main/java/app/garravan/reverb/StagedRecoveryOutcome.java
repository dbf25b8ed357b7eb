package app.garravan.reverb;

/** Outcome of recovering staged output. */
public enum StagedRecoveryOutcome {
  /**
   * Each constant's meaning comes only from the code that returns it.
   */
  NONE,
  ATTEMPTED,
  PUBLISHED
}
