/*
 * Holds what a notification duration wheel needs. That is the context, the lifecycle and
 * saved-state registries, and three callbacks. onSeconds starts as the startup read function,
 * readRevision as the range-export owner callback, and interactionChanged as a default
 * NativeActionSheetFunction. The callbacks are not final, so they can be replaced after
 * construction. NotificationWheelCallbacksFunction reads them again on every call.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import androidx.lifecycle.LifecycleRegistry;

import app.garravan.reverb.StateSlots;
import app.garravan.reverb.RangeExportOwnerCallback;
import app.garravan.reverb.StartupReadFunction;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeActionSheetFunction;

public final class SettingsNotificationSaveView$NotificationWheelCallbacks {
    public final Context context;
    public Function0 interactionChanged;
    public final StateSlots interactionState;
    public final LifecycleRegistry lifecycle;
    public Function1 onSeconds;
    public Function0 readRevision;

    public SettingsNotificationSaveView$NotificationWheelCallbacks(Context context, LifecycleRegistry lifecycleRegistry, StateSlots savedStateRegistry, StartupReadFunction startupReadFunction, RangeExportOwnerCallback rangeExportOwnerCallback) {
        // Both registries are checked for null with getClass(); the context and callbacks are not
        // checked.
        lifecycleRegistry.getClass();
        savedStateRegistry.getClass();
        this.context = context;
        this.lifecycle = lifecycleRegistry;
        this.interactionState = savedStateRegistry;
        this.onSeconds = startupReadFunction;
        this.readRevision = rangeExportOwnerCallback;
        // The default is built with kind 9 until it is replaced.
        this.interactionChanged = new NativeActionSheetFunction((byte) 9);
    }
}
