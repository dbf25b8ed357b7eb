/*
 * Turns AudioRecord recording-configuration changes into CapturePolicyWitnesses observations. Each
 * change is stamped with wall-clock and elapsed-realtime times. The callback runs on whichever
 * thread delivers it. Silence and its end both go through the single onSilenceChanged, with the
 * flag set to true or false. Once retired, the witnesses are closed first and then the platform
 * callback is removed.
 */
package app.garravan.reverb

import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.os.SystemClock
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns Android's capture-policy callback for one live [record].
 * Construction registers the callback.
 * Compare-and-swap makes cleanup run once.
 */
internal class AndroidCapturePolicySubscription(
    private val record: AudioRecord,
    onSilenceChanged: (Boolean, Long) -> Unit,
    onCapturePolicy: (Long) -> Unit,
    onRetire: (Throwable?) -> Unit,
    onError: (Throwable) -> Unit
) : CapturePolicySubscription {
    /**
     * Makes a second or concurrent close do nothing.
     */
    private val retired = AtomicBoolean()
    /**
     * The first two arguments supply the policy query and a direct read of this record's silenced
     * flag. That flag is null while the record has no active configuration.
     */
    private val witnesses = CapturePolicyWitnesses(
        ::executeCaptureInputPolicyQuery,
        { record.activeRecordingConfiguration?.isClientSilenced },
        { timestamp -> onSilenceChanged(true, timestamp) },
        onCapturePolicy,
        { timestamp -> onSilenceChanged(false, timestamp) },
        onRetire,
        onError
    )
    /**
     * The executor runs each command inline, so callbacks are observed on the delivering thread
     * with no extra handoff.
     */
    private val callback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(
            configs: MutableList<AudioRecordingConfiguration>
        ) {
            // When zero or several configurations match this session, singleOrNull yields null, so
            // an ambiguous update reaches the witnesses as null rather than as a guessed flag.
            try {
                // Only a single configuration for this record's session counts.
                witnesses.observe(
                    configs.asSequence()
                        .filter { config ->
                            config.clientAudioSessionId == record.audioSessionId
                        }
                        .singleOrNull()
                        ?.isClientSilenced,
                    System.currentTimeMillis(),
                    SystemClock.elapsedRealtime()
                )
            } catch (thrown: Exception) {
                // Failures from filtering or observing go to the witnesses instead of escaping
                // into the platform callback.
                witnesses.report(thrown)
            }
        }
    }.also { registeredCallback ->
        record.registerAudioRecordingCallback(
            Executor { command -> command.run() },
            registeredCallback
        )
    }

    override fun close() {
        if (retired.compareAndSet(false, true)) {
            // Witnesses are closed before the callback is unregistered.
            witnesses.close()
            record.unregisterAudioRecordingCallback(callback)
        }
    }
}
