/*
 * Records the committed theme mode together with its revision number.
 */
package app.garravan.reverb;

public final class ThemePresentationOwner {
  public AppThemeMode committedMode;
  public long committedRevision;
  public AppThemeMode previewMode;
  public boolean closed;

  public final void observeCommitted(CommittedTheme committed) {
    // Equal or older revisions are dropped, so a late commit cannot replace a newer one.
    if (closed || committed == null || committed.revision <= committedRevision) return;
    committedRevision = committed.revision;
    committedMode = committed.mode;
  }
}
