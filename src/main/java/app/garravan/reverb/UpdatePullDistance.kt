/*
 * Snaps pull progress to offset over threshold (120px over 240px gives 0.5) unless already
 * animating.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryPullRefreshOwner

private suspend fun NativeLibraryPullRefreshOwner.updatePullDistance() {
    if (distance.isRunning) return
    distance.snapTo(drag.verticalOffset / thresholdPx)
    changed()
}
