/*
 * What the library list reports to its screen: the retry action of failed saves, a change in
 * the rows' pointer and accessibility nodes, and the screen parts that inline players need.
 */
package app.garravan.reverb.nativeui;

import androidx.activity.OnBackPressedDispatcher;

import garravan.ui.runtime.MonotonicFrameClock;

import kotlin.jvm.functions.Function0;

public interface LibraryListWorkObserver {
    void retryFailedSaves();

    void rowNodesChanged();

    /** The screen that owns the list; inline player leases are built from its parts. */
    ReverbLibraryScreenContent getContent();

    OnBackPressedDispatcher getBackDispatcher();

    MonotonicFrameClock getFrameClock();

    Function0<Float> getDurationScale();
}
