/*
 * Immutable pairing of a panel owner object and an edit revision. Two admissions are equal only
 * for the very same owner instance together with the same revision number.
 */
package app.garravan.reverb;

public final class SettingsSaveAdmission {
  /** Compared by identity. */
  public final Object panelOwner;
  public final long editRevision;

  public SettingsSaveAdmission(
      Object panelOwner,
      long editRevision) {
    this.panelOwner = panelOwner;
    this.editRevision = editRevision;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SettingsSaveAdmission)) return false;
    SettingsSaveAdmission that = (SettingsSaveAdmission) other;
    // Reference comparison on purpose: two distinct owners that are equal by their own equals
    // still make the admissions unequal.
    return panelOwner == that.panelOwner && editRevision == that.editRevision;
  }

  @Override
  public int hashCode() {
    // panelOwner must be non-null because its hashCode is called directly.
    int result = panelOwner.hashCode();
    result = 31 * result + Long.hashCode(editRevision);
    return result;
  }

  @Override
  public String toString() {
    return "SettingsSaveAdmission("
        + "panelOwner="
        + panelOwner
        + ", "
        + "editRevision="
        + editRevision
        + ")";
  }
}
