/*
 * Lets a host supply the endpoint that click phase nodes feed.
 */
package garravan.ui.input.phase

interface NativeClickPhaseHost {
    val nativeClickEndpoint: NativeClickPhaseEndpoint
}
