/*
 * The notification-save settings section. It builds a NotificationWheelCallbacks holder from the
 * context, lifecycle, saved-state registry and two callbacks. It hands the superclass a bound
 * reference to the holder's createWheel, so the superclass can ask for a
 * NativeNotificationDurationWheel when it needs one. The holder is kept in incoming, so its
 * replaceable callbacks can still be reached after construction.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import androidx.lifecycle.LifecycleRegistry;

import app.garravan.reverb.StateSlots;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.settings.ReverbNotificationSaveSettings;
import garravan.ui.reverb.settings.ReverbNotificationSaveState;

public final class SettingsNotificationSaveView extends ReverbNotificationSaveSettings {
    public final SettingsNotificationSaveView$NotificationWheelCallbacks incoming;

    public SettingsNotificationSaveView(Context context, ReverbNotificationSaveState reverbNotificationSaveState, ReverbEnvironment reverbEnvironment, Function0<?> onAction, LifecycleRegistry lifecycleRegistry, StateSlots savedStateRegistry, Function1<? super Boolean, Unit> recordingCallback, Function1<? super Integer, Unit> startupReadFunction, Function0<Long> rangeExportOwnerCallback) {
        this(context, reverbNotificationSaveState, reverbEnvironment, onAction, recordingCallback, new SettingsNotificationSaveView$NotificationWheelCallbacks(context, lifecycleRegistry, savedStateRegistry, startupReadFunction, rangeExportOwnerCallback));
        // These checks throw NullPointerException for a null environment, lifecycle or registry;
        // the context and the callbacks are not checked.
        reverbEnvironment.getClass();
        lifecycleRegistry.getClass();
        savedStateRegistry.getClass();
    }

    private SettingsNotificationSaveView(Context context, ReverbNotificationSaveState reverbNotificationSaveState, ReverbEnvironment reverbEnvironment, Function0<?> onAction, Function1<? super Boolean, Unit> recordingCallback, SettingsNotificationSaveView$NotificationWheelCallbacks notificationWheelCallbacks) {
        // The state, environment, onAction and recording callback go to the superclass unchanged,
        // together with a bound reference to the callbacks' createWheel().
        super(context, reverbNotificationSaveState, reverbEnvironment, role -> { onAction.invoke(); return Unit.INSTANCE; }, (role, checked) -> recordingCallback.invoke(checked), notificationWheelCallbacks::createWheel);
        // This is the same holder that the createWheel reference is bound to.
        this.incoming = notificationWheelCallbacks;
    }
}
