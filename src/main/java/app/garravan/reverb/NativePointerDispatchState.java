/*
 * Holds a single mutable pointer dispatch flag, false until set.
 */
package app.garravan.reverb;

public final class NativePointerDispatchState {
    public boolean suppressMovementConsumption;
}
