package app.garravan.reverb;

/**
 * Per-node record of the change this click node consumed on its own down.
 */
public final class NativeClickPhaseConsumption {

    // The change this node consumed itself when it went down.
    public NativeDragPointerChange downChange;
}
