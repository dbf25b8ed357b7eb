/*
 * Bundles a saved list position with the pending reveal and cancelled-reveal markers, all nullable
 * when absent.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeListSavedPosition

internal data class NativeLibrarySavedScrollPosition(
    val listPosition: NativeListSavedPosition?,
    val emptyScrollPosition: Int?,
    val pendingRecordingRevealId: String?,
    val cancelledPlaybackRevealToken: String?
)
