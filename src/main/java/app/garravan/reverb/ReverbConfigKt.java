/*
 * Holds the default channel mode constant; cannot be instantiated.
 */
package app.garravan.reverb;

public final class ReverbConfigKt {
    private ReverbConfigKt() {}

    public static final ChannelMode DEFAULT_CHANNEL_MODE = ChannelMode.MONO;
}
