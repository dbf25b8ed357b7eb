/*
 * Binds the shared library status view into this package by forwarding all eight constructor
 * arguments unchanged to the superclass, adding no state or behaviour.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import androidx.core.view.MenuHostHelper;

import app.garravan.reverb.NativeMainScreenView;
import app.garravan.reverb.NativeMainScreenView$$ExternalSyntheticLambda5;

import kotlinx.coroutines.internal.ContextScope;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbLibraryStatusLabels;
import garravan.ui.runtime.MonotonicFrameClock;

/**
 * The superclass has the same simple name, so it is written fully qualified to keep it from
 * resolving to this class.
 */
public final class ReverbLibraryStatusView extends garravan.ui.reverb.ReverbLibraryStatusView {
    public ReverbLibraryStatusView(Context context, ReverbEnvironment environment, MonotonicFrameClock monotonicFrameClock, ContextScope contextScope, MenuHostHelper menuHostHelper, NativeMainScreenView nativeMainScreenView, ReverbLibraryStatusLabels labels, NativeMainScreenView$$ExternalSyntheticLambda5 onFailureAction) {
        super(context, environment, monotonicFrameClock, contextScope, menuHostHelper, nativeMainScreenView, labels, onFailureAction);
    }
}
