package app.garravan.reverb

import garravan.ui.text.view.ParagraphView

import app.garravan.reverb.nativeui.CaptureClearProgressBody
import java.io.File
import java.io.FileInputStream

/** True while the open descriptor and the recording's path both still match the stored file identity. */
internal fun FileInputStream.currentRecordingFile(recording: RecordingEntity): Boolean {
    // Both the open descriptor and the path must match, so a file replaced or renamed after
    // opening fails the check.
    val fileIdentity = recording.fileIdentity
    val descriptorIdentity = resolveFileDescriptorIdentity(fd)
    val pathIdentity = resolvePathIdentity(File(recording.id), PathIdentityKind.FILE)
    return fileDescriptorIdentityMatches(fileIdentity, descriptorIdentity) &&
        fileIdentityMatches(fileIdentity, pathIdentity)
}

/**
 * The lambda defers the lookup, so the node is resolved when invoked, not when built.
 */
internal fun CaptureClearProgressBody.paragraphSourceNode(view: ParagraphView) =
    { host.accessibility.sourceNode(view, 0.0f) }
