/*
 * Immutable request to switch the retention mode; equality depends on the mode alone.
 */
package app.garravan.reverb;

public final class SettingsRetentionModeChange {
  public final RetentionMode mode;

  public SettingsRetentionModeChange(
      RetentionMode mode) {
    this.mode = mode;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SettingsRetentionModeChange)) return false;
    SettingsRetentionModeChange that = (SettingsRetentionModeChange) other;
    // Enum constants are singletons, so reference comparison is exact equality here.
    return mode == that.mode;
  }

  @Override
  public int hashCode() {
    int result = mode.hashCode();
    // Input drafts are always preserved.
    result = 31 * result + Boolean.hashCode(true);
    return result;
  }

  @Override
  public String toString() {
    // preserveInputDrafts is not a field; the text always reports true, matching the constant
    // folded into hashCode.
    return "SettingsRetentionModeChange("
        + "mode="
        + mode
        + ", "
        + "preserveInputDrafts=true"
        + ")";
  }
}
