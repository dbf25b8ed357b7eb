package app.garravan.reverb;

// Target of a NativeClickPhaseNode's click phases.
public interface NativeClickPhaseEndpoint {
}
