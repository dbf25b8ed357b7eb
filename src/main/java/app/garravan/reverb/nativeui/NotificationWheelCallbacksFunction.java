/*
 * Adapts a NotificationWheelCallbacks holder to Function0. Kind 0 returns the value from
 * readRevision cast to Long. Any other kind calls interactionChanged and returns Unit. The fields
 * are read on every call, so a callback swapped in later takes effect.
 */
package app.garravan.reverb.nativeui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NotificationWheelCallbacksFunction implements Function0 {
    public final byte kind;
    public final SettingsNotificationSaveView$NotificationWheelCallbacks owner;

    public NotificationWheelCallbacksFunction(SettingsNotificationSaveView$NotificationWheelCallbacks callbacks, byte kind) {
        this.kind = kind;
        this.owner = callbacks;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        SettingsNotificationSaveView$NotificationWheelCallbacks callbacks = this.owner;
        switch (kind) {
            case 0:
                // A non-Long result from readRevision throws ClassCastException here.
                return (Long) callbacks.readRevision.invoke();
            default:
                callbacks.interactionChanged.invoke();
                return Unit.INSTANCE;
        }
    }
}
