/*
 * Holds one mutable float, pending, with no behaviour of its own.
 */
package app.garravan.reverb.nativeui;

public final class NativeLibraryScrollAccumulator {
    public float pending;
}
