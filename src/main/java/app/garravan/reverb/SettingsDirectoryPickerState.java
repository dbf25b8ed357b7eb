/*
 * Mutable flags deciding whether the Settings directory picker may still take a result, plus the
 * tree URI it has accepted but not committed. Fields are public and unsynchronized, so callers set
 * them directly and then ask getAcceptsResult.
 */
package app.garravan.reverb;

/** Admission state for the Settings directory picker. */
public final class SettingsDirectoryPickerState {
  public boolean panelActive;
  public boolean awaitingResult;
  public boolean retired;

  /** Tree URI accepted by the picker but not yet committed. */
  public String pendingTreeUri;

  public SettingsDirectoryPickerState(
      boolean panelActive,
      boolean awaitingResult,
      boolean retired,
      String pendingTreeUri) {
    this.panelActive = panelActive;
    this.awaitingResult = awaitingResult;
    this.retired = retired;
    this.pendingTreeUri = pendingTreeUri;
  }


  /** Results are accepted only while the panel is active, a result is awaited and not retired. */
  public final boolean getAcceptsResult() {
    // Example: active and awaiting but retired gives false, so retiring overrides the other two
    // flags.
    return panelActive && awaitingResult && !retired;
  }
}
