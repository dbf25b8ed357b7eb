/*
 * Implements the no-argument callbacks of a settings owner, with the variant byte choosing the
 * action: reading the service sample, returning the current activation, leaving the screen, or
 * reporting whether retention data is settled.
 */
package app.garravan.reverb

import android.content.Context

import kotlinx.coroutines.isActive

// No-argument callbacks of NativeSettingsOwner; variant selects which one this instance performs.
class NativeSettingsOwnerCallback(private val owner: NativeSettingsOwner, private val variant: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        when (variant.toInt()) {
            0 -> return owner.serviceBinding.sample
            1 -> {
                val state: SettingsDraftPresentation = owner.draft.state
                val activation = state.activation
                // Activation is returned only while the draft is active, the panel is active and
                // the owner's scope is still running; otherwise null.
                if (state.active && owner.isPanelActive.invoke() && owner.scope.isActive) {
                    return activation
                }
                return null
            }
            2 -> {
                // Input focus is released before the back action runs.
                owner.releaseInputFocus.invoke()
                owner.onBack.invoke()
                return Unit
            }
            else -> {
                val context: Context = owner.context
                var retentionSettled = false
                // Both reads happen under the retention lock, so they see one consistent state.
                // Settled means a configuration was read, or no buffer history artifacts are left.
                synchronized(PcmNormalizer.retentionPersistenceLock) {
                    val snapshot: RetentionReadSnapshot = PcmNormalizer.retentionReadSnapshot(context)
                    if (snapshot.primaryWithRecoveryFallback() != null || snapshot.recoveryRead.configuration != null || !PcmNormalizer.hasPersistedBufferHistoryArtifacts(context)) {
                        retentionSettled = true
                    }
                }
                return retentionSettled
            }
        }
    }
}
