/*
 * Holds one compile-time string constant; the class has no other members.
 */
package app.garravan.reverb;

public abstract class DurableSaveNotificationsKt {
    public static final String DURABLE_SAVE_CHANNEL = "ReverbRecorderChannel";
}
