package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeRangeEndpointActions

/**
 * Closes one installed set of endpoint actions and detaches them from the content only if they are
 * still the current set.
 */
internal class ReverbRangeExportContentEndpointActionsRelease(
    private val installed: List<NativeRangeEndpointActions>,
    private val content: ReverbRangeExportContent,
) : AutoCloseable {
    override fun close() {
        for (actions: NativeRangeEndpointActions in installed) {
            actions.close()
        }
        // Only clear the content's list if it still holds the actions released here.
        if (
            content.endpointActions === installed
        ) {
            content.endpointActions = emptyList<NativeRangeEndpointActions>()
        }
    }
}
