/*
 * Confirms, as a no-argument predicate, that the recording's content and its open provider stream
 * both still match the stored file identity.
 */
package app.garravan.reverb

import android.content.Context
import android.os.ParcelFileDescriptor

/**
 * Checks that both the recording's content identity and the open provider descriptor match the stored identity.
 */
private class RecordingIdentityCheck(
    private val context: Context,
    private val entity: RecordingEntity,
    private val stream: ParcelFileDescriptor.AutoCloseInputStream
) : () -> Boolean {
    /**
     * The && short-circuits, so the descriptor is compared only after the content check passes.
     */
    override fun invoke(): Boolean = recordingContentIdentityMatches(context, entity, null) &&
        PcmNormalizer.providerDescriptorMatchesIdentity(entity.fileIdentity, stream.fd)
}
