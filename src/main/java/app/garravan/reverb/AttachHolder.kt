/*
 * Keeps a private owner reference and declares no other members.
 */
package app.garravan.reverb

internal class AttachHolder(private val owner: NativeCaptureUiOwner)
