/*
 * Binds the shared library status view into this package by forwarding all eight constructor
 * arguments unchanged to the superclass, adding no state or behaviour.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import android.content.Context;

import garravan.ui.scroll.NativeVerticalNestedHost;

import app.garravan.reverb.NativeMainScreenView;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbLibraryStatusLabels;
import garravan.ui.runtime.MonotonicFrameClock;

/**
 * The superclass has the same simple name, so it is written fully qualified to keep it from
 * resolving to this class.
 */
public final class ReverbLibraryStatusView extends garravan.ui.reverb.ReverbLibraryStatusView {
    public ReverbLibraryStatusView(Context context, ReverbEnvironment environment, MonotonicFrameClock monotonicFrameClock, CoroutineScope contextScope, NativeVerticalNestedHost nested, NativeMainScreenView nativeMainScreenView, ReverbLibraryStatusLabels labels, Function0 durationScale) {
        super(context, environment, monotonicFrameClock, contextScope, nested, nativeMainScreenView, labels, durationScale);
    }
}
