/*
 * Four capture states whose ordinals follow the declared order.
 */
package garravan.ui.reverb.home;

public enum ReverbHomeCaptureState {
    READY,
    RECORDING,
    FILLED,
    DISABLED
}
