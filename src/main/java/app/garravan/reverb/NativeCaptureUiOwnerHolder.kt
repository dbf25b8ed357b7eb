/*
 * Holds one NativeCaptureUiOwner reference so it can be passed as a single value.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerHolder(
    val owner: NativeCaptureUiOwner
)
