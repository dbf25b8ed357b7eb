/*
 * Marker type for click phase endpoints; it declares no methods.
 */
package garravan.ui.input.phase;

public interface NativeClickPhaseEndpoint {
}
