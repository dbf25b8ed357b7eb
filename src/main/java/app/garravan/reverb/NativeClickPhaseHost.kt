package app.garravan.reverb

// A view that provides the endpoint for its native click phases.
interface NativeClickPhaseHost {

    /**
     * Supplies the endpoint a NativeClickPhaseNode casts to ReverbClickPhaseEndpoint to reach its
     * controller.
     */
    val nativeClickEndpoint: NativeClickPhaseEndpoint
}
