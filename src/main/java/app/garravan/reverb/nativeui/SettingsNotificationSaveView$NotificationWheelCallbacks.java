/*
 * Holds what a notification duration wheel needs. That is the context, the lifecycle and
 * saved-state registries, and three callbacks. onSeconds starts as the startup read function,
 * readRevision as the range-export owner callback, and interactionChanged as a no-op
 * default. The callbacks are not final, so they can be replaced after
 * construction. NotificationWheelCallbacksFunction reads them again on every call.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import androidx.lifecycle.LifecycleRegistry;

import app.garravan.reverb.StateSlots;
import garravan.ui.common.MergedLambda0;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SettingsNotificationSaveView$NotificationWheelCallbacks {
    public final Context context;
    public Function0 interactionChanged;
    public final StateSlots interactionState;
    public final LifecycleRegistry lifecycle;
    public Function1 onSeconds;
    public Function0 readRevision;

    public SettingsNotificationSaveView$NotificationWheelCallbacks(Context context, LifecycleRegistry lifecycleRegistry, StateSlots savedStateRegistry, Function1 startupReadFunction, Function0 rangeExportOwnerCallback) {
        // Both registries are checked for null with getClass(); the context and callbacks are not
        // checked.
        lifecycleRegistry.getClass();
        savedStateRegistry.getClass();
        this.context = context;
        this.lifecycle = lifecycleRegistry;
        this.interactionState = savedStateRegistry;
        this.onSeconds = startupReadFunction;
        this.readRevision = rangeExportOwnerCallback;
        // The default does nothing until it is replaced.
        this.interactionChanged = () -> kotlin.Unit.INSTANCE;
    }

    /**
     * Builds the wheel; readRevision and interactionChanged are reached through
     * NotificationWheelCallbacksFunction, and a change through MergedLambda0 case 1 (onSeconds,
     * then the commit of those seconds at the revision read after), so later replacements take
     * effect.
     */
    public final NativeNotificationDurationWheel createWheel() {
        return new NativeNotificationDurationWheel(context, lifecycle, interactionState,
                new NotificationWheelCallbacksFunction(this, (byte) 0), (Function1) new garravan.ui.common.MergedLambda0(this, (byte) 1),
                NotificationDurationStep.INSTANCE, new NotificationWheelCallbacksFunction(this, (byte) 1));
    }
}
