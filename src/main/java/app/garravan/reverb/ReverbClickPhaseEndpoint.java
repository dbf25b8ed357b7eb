package app.garravan.reverb;

import app.garravan.reverb.nativeui.ReverbClickController;

/**
 * Click-phase endpoint backed by the native click controller.
 */
public final class ReverbClickPhaseEndpoint implements NativeClickPhaseEndpoint {
    /**
     * Controller the native click phases go through.
     */
    public final ReverbClickController input;

    public ReverbClickPhaseEndpoint(final ReverbClickController input) {
        this.input = input;
    }
}
