/*
 * Holds the kind, session id and final display name of a staged output as one value. Two instances
 * are equal only when all three fields match.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

/** Staged-output facts as immutable value data. */
public final class StagingOutputMetadata {
  @NonNull public final StagingOutputKind kind;
  @NonNull public final String sessionId;
  @NonNull public final String finalDisplayName;

  public StagingOutputMetadata(
      @NonNull StagingOutputKind kind,
      @NonNull String sessionId,
      @NonNull String finalDisplayName) {
    this.kind = kind;
    this.sessionId = sessionId;
    this.finalDisplayName = finalDisplayName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StagingOutputMetadata)) {
      return false;
    }
    StagingOutputMetadata metadata = (StagingOutputMetadata) o;
    // Kind is an enum, so identity comparison is enough; the strings are compared by content.
    return kind == metadata.kind
        && sessionId.equals(metadata.sessionId)
        && finalDisplayName.equals(metadata.finalDisplayName);
  }

  @Override
  public int hashCode() {
    // Hash folds the three fields in equals order with factor 31, so equal metadata hashes alike.
    int result = kind.hashCode();
    result = result * 31 + sessionId.hashCode();
    return result * 31 + finalDisplayName.hashCode();
  }

  @Override
  public String toString() {
    return "StagingOutputMetadata(kind=" + kind + ", sessionId=" + sessionId
        + ", finalDisplayName=" + finalDisplayName + ")";
  }
}
