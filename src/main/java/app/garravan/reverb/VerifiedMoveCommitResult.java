/*
 * Lists the three outcomes a verified move commit can report.
 */
package app.garravan.reverb;

public enum VerifiedMoveCommitResult {
  MOVED,
  SOURCE_CLEANUP_FAILED,
  TARGET_CHANGED
}
