package app.garravan.reverb

import android.content.Context
import android.os.ParcelFileDescriptor
import app.garravan.reverb.PcmNormalizer.providerDescriptorMatchesIdentity

/** True while the content entry and the open provider descriptor still match the stored file identity. */
internal fun ParcelFileDescriptor.AutoCloseInputStream.currentRecordingGeneration(
    context: Context,
    recording: RecordingEntity
): Boolean = recordingContentIdentityMatches(context, recording) &&
    providerDescriptorMatchesIdentity(recording.fileIdentity, fd)
