/*
 * Holds a single process-wide committed theme state, created when the class loads.
 */
package app.garravan.reverb;

public abstract class CommittedThemeStateKt {
    public static final CommittedThemeState processCommittedTheme = new CommittedThemeState();
}
