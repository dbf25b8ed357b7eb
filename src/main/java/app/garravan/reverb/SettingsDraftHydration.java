/*
 * Immutable triple of a settings baseline, the draft shown in the UI and a restored flag. Equality
 * and hashing cover all three fields, so equal instances always hash alike.
 */
package app.garravan.reverb;

public final class SettingsDraftHydration {
  public final SettingsSnapshot baseline;
  public final SettingsUiDraft displayed;
  public final boolean restored;

  public SettingsDraftHydration(
      SettingsSnapshot baseline,
      SettingsUiDraft displayed,
      boolean restored) {
    this.baseline = baseline;
    this.displayed = displayed;
    this.restored = restored;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SettingsDraftHydration)) return false;
    SettingsDraftHydration that = (SettingsDraftHydration) other;
    // baseline and displayed must be non-null, since both equals and hashCode call methods on them
    // directly.
    return baseline.equals(that.baseline)
        && displayed.equals(that.displayed)
        && restored == that.restored;
  }

  @Override
  public int hashCode() {
    int result = baseline.hashCode();
    result = 31 * result + displayed.hashCode();
    // Boolean.hashCode gives fixed distinct values for true and false, so the restored flag always
    // changes the hash.
    result = 31 * result + Boolean.hashCode(restored);
    return result;
  }

  @Override
  public String toString() {
    return "SettingsDraftHydration("
        + "baseline="
        + baseline
        + ", "
        + "displayed="
        + displayed
        + ", "
        + "restored="
        + restored
        + ")";
  }
}
