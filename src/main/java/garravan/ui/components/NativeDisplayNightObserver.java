/*
 * Exposes the default display's night mode as a read-only StateFlow of Boolean, seeded from the
 * window context's configuration when the observer is constructed. The observer registers itself
 * for component callbacks, so each configuration change updates the mutable flow that backs dark.
 * Configurations whose night bits are undefined are rejected at construction and ignored
 * afterwards.
 */
package garravan.ui.components;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.Nullable;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * Tracks Android's default display night mode. This is display state, not an app appearance choice.
 */
public final class NativeDisplayNightObserver implements ComponentCallbacks {
    public final Context windowContext;
    /**
     * Writable backing state. Callers observe it only through the read-only dark wrapper.
     */
    public final MutableStateFlow mutableDark;
    public final StateFlow dark;

    public NativeDisplayNightObserver(Context windowContext) {
        this.windowContext = windowContext;
        Configuration configuration = windowContext.getResources().getConfiguration();
        Boolean dark = toDark(configuration);
        // Construction fails rather than guessing a starting value when the night bits are neither
        // YES nor NO.
        if (dark == null) throw new IllegalArgumentException("Default display night mode unresolved");
        mutableDark = StateFlowKt.MutableStateFlow(dark);
        this.dark = FlowKt.asStateFlow(mutableDark);
        // Registration comes last, so a callback can never run before both flows exist.
        windowContext.registerComponentCallbacks(this);
    }

    @Override public final void onConfigurationChanged(Configuration configuration) {
        Boolean dark = toDark(configuration);
        // Keeps the last known value when a change reports an undefined mode, instead of clearing
        // it.
        if (dark != null) mutableDark.setValue(dark);
    }

    @Override public final void onLowMemory() {}

    /** Maps the night bits of the configuration; an undefined or unknown mode yields null. */
    private static @Nullable Boolean toDark(Configuration configuration) {
        // Masks uiMode down to its night bits, so other uiMode flags don't affect the result.
        switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: return Boolean.TRUE;
            case Configuration.UI_MODE_NIGHT_NO: return Boolean.FALSE;
            default: return null;
        }
    }
}
