/*
 * Holds a single process-wide static registry, created when the class loads.
 */
package app.garravan.reverb;

import androidx.savedstate.SavedStateRegistry;

public abstract class CommittedThemeStateKt {
    public static final SavedStateRegistry processCommittedTheme = new SavedStateRegistry((byte) 12);
}
