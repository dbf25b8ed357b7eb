/*
 * Pointer dispatch passes; the direction node acts only on INITIAL.
 */
package app.garravan.reverb;

public enum NativePointerPass {
    INITIAL,
    MAIN,
    FINAL
}
