/*
 * Immutable record of a shuttle playback span in seconds and an integer direction.
 */
package app.garravan.reverb;

public final class ShuttlePlaybackAdmission {
  public final double startSeconds;
  public final double endSeconds;
  public final int direction;

  public ShuttlePlaybackAdmission(
      double startSeconds,
      double endSeconds,
      int direction) {
    this.startSeconds = startSeconds;
    this.endSeconds = endSeconds;
    this.direction = direction;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof ShuttlePlaybackAdmission)) return false;
    ShuttlePlaybackAdmission that = (ShuttlePlaybackAdmission) other;
    // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps equals
    // consistent with Double.hashCode below.
    return Double.compare(this.startSeconds, that.startSeconds) == 0
        && Double.compare(this.endSeconds, that.endSeconds) == 0
        && direction == that.direction;
  }

  @Override
  public int hashCode() {
    // Double.hashCode hashes the bit pattern, so -0.0 and 0.0 hash differently, just as equals
    // tells them apart.
    int result = Double.hashCode(startSeconds);
    result = 31 * result + Double.hashCode(endSeconds);
    result = 31 * result + Integer.hashCode(direction);
    return result;
  }

  @Override
  public String toString() {
    return "ShuttlePlaybackAdmission("
        + "startSeconds="
        + startSeconds
        + ", "
        + "endSeconds="
        + endSeconds
        + ", "
        + "direction="
        + direction
        + ")";
  }
}
