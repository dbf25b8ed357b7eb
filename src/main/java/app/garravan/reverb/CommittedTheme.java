/*
 * Value pair of a revision number and a theme mode, equal only when both match.
 */
package app.garravan.reverb;

public final class CommittedTheme {
    public final long revision;
    public final AppThemeMode mode;

    public CommittedTheme(long revision, AppThemeMode mode) {
        this.revision = revision;
        this.mode = mode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CommittedTheme)) {
            return false;
        }
        CommittedTheme theme = (CommittedTheme) o;
        return revision == theme.revision && mode == theme.mode;
    }

    @Override
    public final int hashCode() {
        // Multiplies the revision's hash by 31 and adds the mode's hash.
        return Long.hashCode(revision) * 31 + mode.hashCode();
    }

    @Override
    public final String toString() {
        return "CommittedTheme(revision=" + revision + ", mode=" + mode + ")";
    }
}
