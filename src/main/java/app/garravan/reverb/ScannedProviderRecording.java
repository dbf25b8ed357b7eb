/*
 * Immutable value holding one scan's duration in milliseconds, its media metadata and an identity
 * string. Equality, hashing and the text form are all built from the same three fields, so two
 * scans compare equal only when all three match.
 */
package app.garravan.reverb;

/** Duration, metadata and identity captured from one provider scan. */
public final class ScannedProviderRecording {
  public final long strictDurationMillis;

  public final RecordingMediaMetadata media;

  /** Identity observed after the metadata read completed. */
  public final String afterReadIdentity;

  public ScannedProviderRecording(
      long strictDurationMillis,
      RecordingMediaMetadata media,
      String afterReadIdentity) {
    this.strictDurationMillis = strictDurationMillis;
    this.media = media;
    this.afterReadIdentity = afterReadIdentity;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ScannedProviderRecording)) return false;
    ScannedProviderRecording that = (ScannedProviderRecording) other;
    // Both object fields are dereferenced directly, so a null media or afterReadIdentity on this
    // side throws NullPointerException.
    return strictDurationMillis == that.strictDurationMillis
        && media.equals(that.media)
        && afterReadIdentity.equals(that.afterReadIdentity);
  }

  @Override
  public int hashCode() {
    // Seeded with Long.hashCode, which folds the high and low halves of the 64-bit duration
    // together before the other fields are mixed in with the usual 31 multiplier.
    int result = Long.hashCode(strictDurationMillis);
    result = 31 * result + media.hashCode();
    result = 31 * result + afterReadIdentity.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "ScannedProviderRecording("
        + "strictDurationMillis="
        + strictDurationMillis
        + ", "
        + "media="
        + media
        + ", "
        + "afterReadIdentity="
        + afterReadIdentity
        + ")";
  }
}
