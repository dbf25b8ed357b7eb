/*
 * Merged lambda: a hit-children supplier chosen by id. Id 0 returns the captured list of hit
 * layouts as it is.
 */
package app.garravan.reverb.nativeui

import garravan.ui.input.phase.NativeViewPointerHitLayout

class `CaptureStatusBranch$$ExternalSyntheticLambda6`(
    private val captured: Any?,
    private val id: Byte,
) : () -> List<NativeViewPointerHitLayout> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): List<NativeViewPointerHitLayout> = when (id.toInt()) {
        0 -> captured as List<NativeViewPointerHitLayout>
        else -> throw IllegalArgumentException("unknown case $id")
    }
}
