package app.garravan.reverb;

/** Result of one storage path observation. */
public enum StoragePathState {
  /**
   * Constants are compared by identity in StoragePathObservation.equals.
   */
  PRESENT,
  MISSING,
  UNAVAILABLE
}
