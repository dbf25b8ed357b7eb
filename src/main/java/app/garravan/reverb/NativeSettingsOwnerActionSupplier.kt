/*
 * Picks one of three no-argument actions by a byte tag, so one class can stand in for several
 * closures. Tag 0 reports the retention state of a settings owner, tag 1 asks an accessibility row
 * for the source node of its title view, and any other tag closes the library sheet, or does
 * nothing when the target or its sheet is null.
 */
package app.garravan.reverb

import app.garravan.reverb.PcmNormalizer.hasPersistedBufferHistoryArtifacts
import app.garravan.reverb.PcmNormalizer.retentionPersistenceLock
import app.garravan.reverb.PcmNormalizer.retentionReadSnapshot
import app.garravan.reverb.nativeui.NativeActionSheetAccessibility
import app.garravan.reverb.nativeui.ReverbLibraryScreenContentInfoLifetime

private class NativeSettingsOwnerActionSupplier(
    private val target: Any,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? = when (classId.toInt()) {
        0 -> {
            val owner = target as NativeSettingsOwner
            // The lock is held so that both reads below run while no other code holding the same
            // persistence lock is running.
            synchronized(retentionPersistenceLock) {
                // True when a retention configuration is readable or no buffer history was persisted.
                val retentionSnapshot = retentionReadSnapshot(owner.context)
                retentionSnapshot.primaryWithRecoveryFallback() != null ||
                    retentionSnapshot.recoveryRead.configuration != null ||
                    !hasPersistedBufferHistoryArtifacts(owner.context)
            }
        }
        1 -> {
            val row = target as NativeActionSheetAccessibility
            row.sourceNode(row.appContent.titleView, 0f)
        }
        else -> { (target as ReverbLibraryScreenContentInfoLifetime?)?.sheet?.close(); Unit }
    }
}
