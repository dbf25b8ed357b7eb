/*
 * Mutable flag for a pointer change; a consumed release ends direction tracking.
 */
package app.garravan.reverb;

public final class NativePointerConsumption {
    public boolean consumed;
}
