/*
 * The foreground capture service. It keeps two PCM buffers, each a PersistentAudioChunkStore:
 * ONE_SHOT fills once and stops when full, LOOPING keeps the latest retention window. The
 * microphone is read through AndroidCaptureAudioInput into a CapturePcmRing that
 * CaptureIoCoordinator drains on the audio thread into the active store. Saves cut a range lease
 * from a store and hand it to DurableSaveCoordinator; clears run on bufferClearExecutor. Screens
 * bind it through BackgroundRecorderBinder; tiles, the notification and settings start it with
 * intents (APPLY_SETTINGS, BUFFER_CLEAR_KEEPALIVE, CAPTURE, QUICK_SAVE, STOP).
 */
package app.garravan.reverb

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.quicksettings.TileService
import androidx.activity.ComponentActivityExternalSyntheticLambda11
import androidx.core.app.NotificationCompat
import garravan.ui.common.DropdownGroupLambda0
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ReverbService : Service() {
    /** The two capture buffers; storageCode is the persisted 0/1 code. */
    enum class BufferSlot(val storageCode: Boolean) {
        ONE_SHOT(false),
        LOOPING(true);

        companion object {
            @JvmStatic
            fun fromStorageCode(code: Int): BufferSlot? = entries.firstOrNull { (if (it.storageCode) 1 else 0) == code }

            @JvmStatic
            fun fromLegacyName(name: String?): BufferSlot? = entries.firstOrNull { it.name == name }
        }
    }

    /** The binder handed to screens on bind. */
    inner class BackgroundRecorderBinder : Binder() {
        @JvmField
        val service: ReverbService = this@ReverbService

        fun getService(): ReverbService = service
    }

    /** Whether a listening command was taken, and its generation. */
    class CommandAck(val accepted: Boolean, val generation: Long)

    class UiCaptureCommandResult(
        val command: CommandAck,
        val action: CaptureBlobTapAction,
        val bufferSlot: BufferSlot?,
        val errorMessage: String?,
    )

    class BufferClearOperation(val id: Long, val bufferSlot: BufferSlot) {
        @Volatile var cancelled = false
    }

    /** One running export; cancel wins only before publication starts or the save commits. */
    class ExportCancellationToken {
        val cancelled = AtomicBoolean()
        val publicationStarted = AtomicBoolean()
        val committed = AtomicBoolean()
    }

    /** Ties a durable save to the receiver that hears about it. */
    class DurableSaveOwner(val receiver: AudioFileReceiver)

    interface AudioFileReceiver {
        fun saveQueued(id: String) {}
        fun fileReady(entity: RecordingEntity)
        fun fileFailed(message: String, error: Throwable?)
        fun fileCancelled()
    }

    class VisualizationFrame(val bins: FloatArray, val activity: Float, val silenceSuppressed: Boolean)

    /** A stop whose AudioRecord is force-released if the drain does not finish in time. */
    class PendingKnownCaptureStop(val owner: CaptureInputOperationOwner, val generation: Long) {
        val settled = AtomicBoolean()
    }

    /** The record, continuity and release generations that one input operation acts for. */
    class CaptureInputOperationOwner(
        val record: AndroidCaptureAudioInput,
        val continuityGeneration: Long,
        val releaseGeneration: Long,
    ) {
        @Volatile
        var input: AndroidCaptureAudioInput? = record
    }

    /** A frozen range of one buffer; children are sub-ranges handed to previews and saves. */
    class TimelineSnapshot(
        val bufferSlot: BufferSlot,
        val lease: PersistentAudioChunkStore.RangeLease,
    ) : Closeable {
        private val children = IdentityHashMap<PersistentAudioChunkStore.RangeLease, Unit>()
        private var closed = false

        fun acquireRange(startSeconds: Double, endSeconds: Double): PersistentAudioChunkStore.RangeLease? =
            synchronized(this) {
                if (closed || !(endSeconds > startSeconds)) return null
                lease.childRange(startSeconds, endSeconds)?.also { children[it] = Unit }
            }

        fun releaseChildRangeBestEffort(child: PersistentAudioChunkStore.RangeLease) {
            synchronized(this) { children.remove(child) }
            runCatching { child.close() }
        }

        /** Reads the window clipped to the outer range, as PCM16 at targetSampleRate. */
        fun readUnityRangePcm16(
            startSeconds: Double,
            endSeconds: Double,
            targetSampleRate: Int,
            channelCount: Int,
            rangeStartSeconds: Double,
            rangeEndSeconds: Double,
        ): ByteArray? {
            val child = acquireRange(max(startSeconds, rangeStartSeconds), min(endSeconds, rangeEndSeconds))
                ?: return null
            return try {
                val output = ByteArrayOutputStream()
                child.readNormalized(targetSampleRate, channelCount, pcm16FrameBytes(channelCount) * 1200, StreamConsumer(output))
                output.toByteArray().takeIf { it.isNotEmpty() }
            } finally {
                releaseChildRangeBestEffort(child)
            }
        }

        override fun close() {
            val open = synchronized(this) {
                if (closed) return
                closed = true
                children.keys.toList().also { children.clear() }
            }
            open.forEach { runCatching { it.close() } }
            lease.close()
        }
    }

    /** Handed to queueBufferedExport's block once the buffer's range is frozen. */
    inner class QueuedExport(private val snapshot: TimelineSnapshot, private val receiver: AudioFileReceiver) {
        val durationSeconds: Double get() = snapshot.lease.durationSeconds

        fun queueRangeDump(startSeconds: Double, endSeconds: Double) {
            // Runs here on the export worker: the snapshot is closed once the block returns.
            dumpRecordingRange(snapshot, startSeconds, endSeconds, receiver, onExportWorker = true)
        }
    }

    // Threads and handlers.
    val mainHandler = Handler(Looper.getMainLooper())
    private val audioThread = HandlerThread("reverb-audio", Process.THREAD_PRIORITY_AUDIO).apply { start() }
    val audioHandler = Handler(audioThread.looper)
    val bufferClearExecutor: ExecutorService = Executors.newSingleThreadExecutor(ReverbServiceThreadFactory(1))
    private val exportExecutor: ExecutorService = Executors.newSingleThreadExecutor(ReverbServiceThreadFactory(2))

    // Capture state.
    internal lateinit var captureIo: CaptureIoCoordinator
    val captureCommands = CaptureCommandAdmission()
    val captureControlFence = CaptureControlFence(0)
    val listeningIntentLock = Any()
    val listeningCommandGeneration = AtomicLong()
    private val continuityGeneration = AtomicLong()
    @Volatile var audioRecord: AndroidCaptureAudioInput? = null
    @Volatile var audioRecordGeneration = 0L
    @Volatile var lastDurabilitySyncRequestNanos = 0L
    @Volatile var serviceDestroying = false
    @Volatile var captureStoresReady = false
    @Volatile var configuredRetentionMode: RetentionMode? = null
    /** Keeps the CPU awake while capture runs, when Settings' wake-lock option is on. */
    private val captureWakeLock by lazy {
        (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "reverb:capture")
            .apply { setReferenceCounted(false) }
    }
    @Volatile var durableListeningIntentEnabled = false
    @Volatile var activeBufferSlot: BufferSlot? = null
    @Volatile private var captureFormat: CaptureFormat? = null
    private var stores = emptyMap<BufferSlot, PersistentAudioChunkStore>()
    private var capacityBytes = emptyMap<BufferSlot, Long>()
    private var availability = ConfiguredBufferAvailability(false, false)
    @Volatile private var oneShotFull = false
    val recorderErrors = RecorderErrorState()
    var bootCaptureConfirmation: BootCaptureConfirmation? = null
    val foregroundAdmissionGeneration = AtomicLong()
    val quickTileStateOwner = Any()
    private val visualizationCallbacks = IdentityHashMap<Any, Unit>()
    @Volatile private var policyInput: AndroidCaptureAudioInput? = null
    private var policyCallback: AudioManager.AudioRecordingCallback? = null
    private val silenceSamples = java.util.concurrent.CopyOnWriteArrayList<SilenceSampleRequest>()
    /** The silence gate that captured PCM passes; the audio thread's alone. */
    private var captureGate: SilenceGateStream? = null
    private var pendingVisualizationBins: FloatArray? = null

    // Clear state.
    val bufferClearLock = Any()
    @Volatile var bufferClearAdmissionClosed = false
    @Volatile var activeBufferClearOperation: BufferClearOperation? = null
    val nextBufferClearOperationId = AtomicLong(1)
    @Volatile var bufferClearStatus: BufferClearStatus? = null
    private val operationSnapshots = HashMap<Long, CaptureBufferOperationSnapshot>()

    // Foreground and export state.
    @Volatile var foregroundServiceTimedOut = false
    @Volatile var foregroundServiceTypes = 0
    val appUiForegroundOwners = UiForegroundOwnerTracker()
    val exportStateLock = Any()
    @Volatile var activeExportToken: ExportCancellationToken? = null
    @Volatile var exportAdmissionClosed = false
    private var activeExports = 0

    // Housekeeping state.
    val retentionMaintenance = RetentionMaintenanceSchedulerState()

    private class CaptureFormat(val sampleRate: Int, val channelCount: Int, val sampleFormat: PcmSampleFormat) {
        val frameBytes get() = channelCount * sampleFormat.bytesPerSample
        val bytesPerSecond get() = sampleRate.toLong() * frameBytes
    }

    override fun onCreate() {
        super.onCreate()
        captureIo = CaptureIoCoordinator(
            audioHandler,
            ::writePacket,
            { input, error -> DispatchReference(this, 14).invoke(input, error) },
            { error -> pauseListeningAfterPersistenceFailure("capture writer", error) },
            { error -> mainHandler.post { failListening(getString(R.string.audio_input_init_failed), error) } },
        )
        synchronized(DurableSaveJobs) {
            DurableSaveJobs.recoveryOwner = this
            DurableSaveJobs.recoveryRequest = { runCatching { exportExecutor.execute(::resumeDurableSaves) } }
        }
        DurableSaveJobs.recoveryRequest?.invoke()
        scheduleRetentionMaintenance()
        BootResumeNotification.discoverExistingNotice(this)
        audioHandler.post { queueUpdatedPreferences(true) }
    }

    override fun onBind(intent: Intent?): IBinder = BackgroundRecorderBinder()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_APPLY_SETTINGS -> queueUpdatedPreferences(false)
            ACTION_BUFFER_CLEAR_KEEPALIVE ->
                promoteForeground(foregroundServiceTypesForWork(8, false, false), false, false)
            ACTION_CAPTURE -> BufferSlot.fromStorageCode(intent.getIntExtra(EXTRA_BUFFER_SLOT, 0))?.let { slot ->
                promoteForeground(foregroundServiceTypesForWork(0, true, false), true, false)
                requestCaptureBuffer(slot, null)
            }
            ACTION_STOP -> activeBufferSlot?.let { requestCaptureBuffer(it, null) }
            ACTION_QUICK_SAVE -> quickSave(
                BufferSlot.fromStorageCode(intent.getIntExtra(EXTRA_BUFFER_SLOT, 1)) ?: BufferSlot.LOOPING,
                intent.getIntExtra(EXTRA_SECONDS, RecorderPreferences.quickSaveSeconds(this)),
            )
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        serviceDestroying = true
        captureCommands.closeAdmission()
        synchronized(bufferClearLock) { bufferClearAdmissionClosed = true }
        synchronized(exportStateLock) { exportAdmissionClosed = true }
        appUiForegroundOwners.retire()
        DurableSaveCoordinator.clearRecoveryRequest(this)
        audioHandler.post {
            stopCaptureOnAudioThread()
            stores.values.forEach { runCatching { it.close() } }
            audioThread.quitSafely()
        }
        bufferClearExecutor.shutdown()
        exportExecutor.shutdown()
        super.onDestroy()
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        foregroundServiceTimedOut = true
        if (fgsType and ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC != 0) ensureRetentionMaintenanceOnlyForegroundIfNeeded()
    }

    // ---- configuration ----

    /**
     * Rereads the configured format, buffers and retention on the audio thread and opens the
     * stores. Returns false when the audio thread refuses the work, so callers apply it themselves.
     */
    @JvmOverloads
    fun queueUpdatedPreferences(initial: Boolean, publication: Any? = null): Boolean {
        if (serviceDestroying) return false
        val post = Runnable {
            try {
                loadConfigurationOnAudioThread()
            } catch (error: Exception) {
                captureStoresReady = false
                reportPersistentStoreFailure(if (initial) "open capture stores" else "apply settings", error)
            }
        }
        return if (Looper.myLooper() == audioHandler.looper) post.run().let { true } else audioHandler.post(post)
    }

    private fun loadConfigurationOnAudioThread() {
        val format = CaptureFormat(
            RecorderPreferences.getConfiguredSampleRate(this),
            RecorderPreferences.getConfiguredChannelMode(this).channelCount.toInt(),
            RecorderPreferences.getConfiguredPcmSampleFormat(this),
        )
        val retention = retentionConfigurationForRead(this)
        // A format change ends listening, since the stream no longer matches the stores.
        val previous = captureFormat
        if (previous != null && audioRecord != null &&
            (previous.sampleRate != format.sampleRate || previous.channelCount != format.channelCount ||
                previous.sampleFormat != format.sampleFormat)
        ) stopCaptureOnAudioThread()
        // The gate rereads Skip silence with the next packet.
        finishCaptureGate()
        captureFormat = format
        availability = RecorderPreferences.getConfiguredBufferAvailability(this)
        configuredRetentionMode = retention.mode
        capacityBytes = mapOf(
            BufferSlot.ONE_SHOT to retentionBytes(retention.mode, retention.oneShotSeconds, retention.oneShotSizeBytes, format),
            BufferSlot.LOOPING to retentionBytes(retention.mode, retention.loopingSeconds, retention.loopingSizeBytes, format),
        )
        if (stores.isEmpty()) {
            stores = BufferSlot.entries.associateWith {
                PersistentAudioChunkStore(File(noBackupFilesDir, if (it == BufferSlot.ONE_SHOT) "one-shot" else "looping"))
            }
        }
        stores.getValue(BufferSlot.LOOPING).retainLatestBytes(capacityBytes.getValue(BufferSlot.LOOPING))
        oneShotFull = stores.getValue(BufferSlot.ONE_SHOT).payloadBytes >= capacityBytes.getValue(BufferSlot.ONE_SHOT)
        captureStoresReady = true
        holdCaptureWakeLock(audioRecord != null)
        publishQuickTileSnapshotOnAudioThread(false)
        // The notification's save action follows Save from notification.
        mainHandler.post { publishState() }
    }

    /** Holds the wake lock while capturing with the option on, and releases it otherwise. */
    private fun holdCaptureWakeLock(capturing: Boolean) {
        val hold = capturing && RecorderPreferences.isWakeLockEnabled(this)
        if (hold && !captureWakeLock.isHeld) captureWakeLock.acquire() else if (!hold && captureWakeLock.isHeld) captureWakeLock.release()
    }

    private fun retentionBytes(mode: RetentionMode, seconds: Long, sizeBytes: Long, format: CaptureFormat): Long {
        val bytes = if (mode == RetentionMode.SIZE) sizeBytes else seconds * format.bytesPerSecond
        return bytes - bytes % format.frameBytes
    }

    /** True when the stores failed to open but a retry may succeed. */
    fun canRetryCaptureConfiguration(force: Boolean): Boolean =
        !serviceDestroying && (force || !captureStoresReady) && stores.isEmpty()

    // ---- capture commands ----

    /**
     * Starts capture on slot, switches to it, or stops when it is the listening slot. The result
     * reaches feedback on the main thread.
     */
    fun requestCaptureBuffer(slot: BufferSlot, feedback: CaptureCommandFeedback?): Boolean {
        if (serviceDestroying) return false
        // Screen taps carry feedback and go through the screen's start callback on main.
        if (feedback != null) return NativeCaptureUiOwnerCaptureStartCallback(slot, this).invoke(feedback)
        val generation = captureControlFence.generation.get()
        return captureCommands.submit(
            { markDispatchStartedOnMain() },
            { work -> audioHandler.post(work) || recordDispatchFailureOnMain() },
            { cancelQueuedDispatch() },
            { startBlobCapture(feedback, slot, generation) },
        )
    }

    fun markDispatchStartedOnMain(): Boolean = !serviceDestroying

    fun recordDispatchFailureOnMain(): Boolean {
        recorderErrors.pending.set(getString(R.string.recording_unavailable))
        return false
    }

    fun cancelQueuedDispatch() {
        mainHandler.post { publishState() }
    }

    /** Runs on the audio thread: applies one tap on slot and reports it to feedback. */
    fun startBlobCapture(feedback: CaptureCommandFeedback?, slot: BufferSlot, generation: Long) {
        val commandGeneration = listeningCommandGeneration.incrementAndGet()
        var action = CaptureBlobTapAction.NONE
        var error: String? = null
        if (captureControlFence.mayApply(generation.takeIf { it != 0L })) {
            try {
                if (!captureStoresReady) loadConfigurationOnAudioThread()
                action = when {
                    audioRecord != null && activeBufferSlot == slot -> CaptureBlobTapAction.STOP
                    !slotAvailable(slot) -> CaptureBlobTapAction.NONE
                    audioRecord != null -> CaptureBlobTapAction.SWITCH
                    else -> CaptureBlobTapAction.START
                }
                when (action) {
                    CaptureBlobTapAction.STOP -> stopCaptureOnAudioThread()
                    CaptureBlobTapAction.SWITCH -> switchCaptureOnAudioThread(slot)
                    CaptureBlobTapAction.START -> startCaptureOnAudioThread(slot)
                    CaptureBlobTapAction.NONE -> error = getString(R.string.recording_unavailable)
                }
            } catch (e: Exception) {
                error = userFacingError(getString(R.string.audio_input_init_failed), e)
                failListeningOnAudioThread(error, e, commandGeneration, null)
                action = CaptureBlobTapAction.NONE
            }
        }
        val accepted = action != CaptureBlobTapAction.NONE
        val result = UiCaptureCommandResult(
            CommandAck(accepted, commandGeneration),
            action,
            activeBufferSlot ?: slot,
            error,
        )
        if (!accepted && error != null && feedback == null) recorderErrors.pending.set(error)
        publishQuickTileSnapshotOnAudioThread(true)
        if (feedback != null) {
            mainHandler.post(CaptureCommandFeedbackRunnable(feedback, result, { !serviceDestroying }) { r ->
                SilenceGateLambda(8).invoke(r)
                Unit
            })
        }
        mainHandler.post { publishState() }
    }

    private fun slotAvailable(slot: BufferSlot): Boolean = captureStoresReady && when (slot) {
        BufferSlot.ONE_SHOT -> availability.oneShotEnabled && !oneShotFull
        BufferSlot.LOOPING -> availability.loopingEnabled
    }

    private fun startCaptureOnAudioThread(slot: BufferSlot?) {
        synchronized(listeningIntentLock) {
            activeBufferSlot = slot
            durableListeningIntentEnabled = slot != null
        }
        prepareCaptureReadBuffersOnAudioThread()
        val input = createAudioRecord() ?: throw IOException("Audio input unavailable")
        synchronized(listeningIntentLock) {
            audioRecord = input
            audioRecordGeneration = continuityGeneration.incrementAndGet()
        }
        if (input.record.state != AudioRecord.STATE_INITIALIZED) throw IOException("Audio input disconnected")
        registerCapturePolicyObservation(input)
        input.record.startRecording()
        // Capture runs again, so the boot notices that offer to resume it are withdrawn.
        BootResumeNotification.dismiss(this)
        persistListeningIntent()
        if (!armCaptureIncidentTrackingOnAudioThread(true)) throw IOException("Capture session marker unavailable")
        holdCaptureWakeLock(true)
        lastDurabilitySyncRequestNanos = System.nanoTime()
        startQueuedCapture()
        activateCapturePolicyObservation(input)
        foregroundAdmissionGeneration.incrementAndGet()
        mainHandler.post { promoteForeground(foregroundServiceTypesForWork(0, true, false), true, false) }
    }

    private fun switchCaptureOnAudioThread(slot: BufferSlot) {
        finishCaptureGate()
        sealActiveChunks()
        synchronized(listeningIntentLock) {
            activeBufferSlot = slot
            durableListeningIntentEnabled = true
        }
        persistListeningIntent()
    }

    /** Stores the listening intent and its buffer, so a restart resumes capture on that buffer. */
    private fun persistListeningIntent() {
        // A service that goes away keeps the intent it had, as a killed process does.
        if (serviceDestroying) return
        RecorderPreferences.writeDurableCaptureIntentPreferences(
            this, DurableCaptureIntentPreferences(durableListeningIntentEnabled, activeBufferSlot),
        )
    }

    /** Stops listening: the ring drains into the store, then the record is released. */
    private fun stopCaptureOnAudioThread() {
        val record = audioRecord ?: run {
            synchronized(listeningIntentLock) { durableListeningIntentEnabled = false }
            persistListeningIntent()
            return
        }
        val owner = CaptureInputOperationOwner(record, audioRecordGeneration, audioRecordGeneration)
        val stop = PendingKnownCaptureStop(owner, audioRecordGeneration)
        synchronized(listeningIntentLock) { durableListeningIntentEnabled = false }
        persistListeningIntent()
        runCatching { record.record.stop() }
        holdCaptureWakeLock(false)
        captureIo.input?.let { input ->
            input.storage.stop(true)
            stopReadWatchdog.schedule(
                { audioHandler.post(ComponentActivityExternalSyntheticLambda11(this, stop, 12)) },
                STOP_DRAIN_TIMEOUT_MS, TimeUnit.MILLISECONDS,
            )
        }
        // Queued PCM is written before the record goes away.
        captureIo.drainOnce()
        finishCaptureGate()
        forceReleaseAudioRecordAfterDrainTimeout(stop)
        mainHandler.post { promoteForeground(foregroundServiceTypesForWork(0, false, false), false, false) }
    }

    fun forceReleaseAudioRecordAfterDrainTimeout(stop: PendingKnownCaptureStop) {
        if (!stop.settled.compareAndSet(false, true)) return
        sealActiveChunks()
        releaseAudioRecordIfOwned(stop.owner)
        synchronized(listeningIntentLock) {
            if (audioRecord == null) activeBufferSlot = null
        }
        publishQuickTileSnapshotOnAudioThread(true)
    }

    /** The release generation to keep capturing with, or null once listening for owner ended. */
    fun continuingCaptureGeneration(owner: CaptureInputOperationOwner): Long? = synchronized(listeningIntentLock) {
        if (!durableListeningIntentEnabled || serviceDestroying || owner.releaseGeneration != audioRecordGeneration ||
            (audioRecord != null && audioRecord !== owner.input)
        ) null else audioRecordGeneration
    }

    fun prepareCaptureReadBuffersOnAudioThread() {
        check(Looper.myLooper() == audioHandler.looper)
        captureFormat ?: loadConfigurationOnAudioThread()
    }

    /** Builds an AudioRecord for the configured format, or null when the input cannot open. */
    fun createAudioRecord(): AndroidCaptureAudioInput? {
        val format = captureFormat ?: return null
        val encoding = format.sampleFormat.encoding
        val channels = if (format.channelCount == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val minimum = AudioRecord.getMinBufferSize(format.sampleRate, channels, encoding)
        val bufferBytes = max(minimum, readBytes(format) * 4)
        val record = try {
            AudioRecord(
                RecorderPreferences.getConfiguredAudioSourceMode(this).audioSource, format.sampleRate, channels, encoding, bufferBytes,
            )
        } catch (e: SecurityException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The built-in route pins the built-in microphone even while a headset is connected.
        if (RecorderPreferences.getConfiguredInputRouteMode(this) == InputRouteMode.BUILT_IN) {
            getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_INPUTS)
                ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }?.let(record::setPreferredDevice)
        }
        return AndroidCaptureAudioInput(record, format.frameBytes)
    }

    private fun readBytes(format: CaptureFormat): Int {
        // About 20 ms per read, a whole number of frames.
        val frames = max(1, format.sampleRate / 50)
        return frames * format.frameBytes
    }

    /**
     * Remembers the record whose capture policy the boot confirmation watches, and watches its
     * recording configuration: capture silenced by the system is recorded as an input incident.
     */
    fun registerCapturePolicyObservation(input: AndroidCaptureAudioInput) {
        policyInput = input
        val audioManager = getSystemService(AudioManager::class.java) ?: return
        policyCallback?.let(audioManager::unregisterAudioRecordingCallback)
        var silenced = false
        policyCallback = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                if (policyInput !== input) return audioManager.unregisterAudioRecordingCallback(this)
                val now = configs.singleOrNull { it.clientAudioSessionId == input.record.audioSessionId }?.isClientSilenced == true
                if (now && !silenced) {
                    RecordingIncidentStore.recordCaptureInputObservation(
                        this@ReverbService, System.currentTimeMillis(), CaptureInputObservationReason.POLICY_SILENCED, null,
                    )
                }
                silenced = now
            }
        }.also { audioManager.registerAudioRecordingCallback(it, audioHandler) }
    }

    fun activateCapturePolicyObservation(input: AndroidCaptureAudioInput) {
        if (policyInput !== input) return
        bootCaptureConfirmation?.let { confirmation ->
            confirmation.continuityGeneration = audioRecordGeneration
            confirmation.commandGeneration = listeningCommandGeneration.get()
        }
    }

    /**
     * Arms the session marker while capture runs, so a process that ends meanwhile is recorded as
     * an interrupted capture at the next start; disarming removes it. False when it can't be kept.
     */
    fun armCaptureIncidentTrackingOnAudioThread(active: Boolean): Boolean {
        if (active && serviceDestroying) return false
        val file = RecordingIncidentStore.sessionFile(this)
        return try {
            if (active) {
                RecordingIncidentStore.writeSession(
                    file,
                    ActiveRecordingSessionMarker(
                        true, Process.myPid(), Process.getStartElapsedRealtime(), System.currentTimeMillis(),
                        SystemClock.elapsedRealtime(), packageManager.getPackageInfo(packageName, 0).lastUpdateTime,
                        Settings.Global.getInt(contentResolver, Settings.Global.BOOT_COUNT, 0),
                    ),
                )
            } else {
                durableSessionDeletion(file)()
            }
            true
        } catch (e: Exception) {
            reportPersistentStoreFailure("capture session marker", e)
            false
        }
    }

    /** Installs the current record into the coordinator so its reader starts. */
    fun startQueuedCapture() {
        val record = audioRecord ?: return
        val format = captureFormat ?: return
        val read = readBytes(format)
        val ring = CapturePcmRing(CapturePcmBudget(format.frameBytes, read, read * 16, 64))
        val generation = audioRecordGeneration
        val identity = CaptureReadIdentity(
            generation, continuityGeneration.get(), listeningCommandGeneration.get(),
            if (activeBufferSlot?.storageCode == true) 1 else 0,
            format.sampleRate, format.channelCount, format.sampleFormat.bytesPerSample,
            format.sampleFormat.encoding, System.nanoTime(), null,
        )
        captureIo.install(
            record, generation, continuityGeneration.get(), ring,
            { target -> if (audioRecord === record && (durableListeningIntentEnabled || silenceSamples.isNotEmpty())) target.reserve(identity, read) else null },
            { audioRecord === record },
            { bootCaptureConfirmation != null || silenceSamples.isNotEmpty() },
        )
        captureIo.input?.let(captureIo::kickReader)
    }

    /** Writer step: appends one drained packet to the active store, honoring its capacity. */
    private fun writePacket(input: CaptureIoCoordinator.Input, packet: `CapturePcmRing$Packet`, bytes: ByteArray) {
        val format = captureFormat ?: return
        bootCaptureConfirmation?.let { c -> packet.captureStartedAtNanos?.let { at -> if (c.confirmCaptured(at)) bootCaptureConfirmation = null } }
        for (sample in silenceSamples) {
            if (sample.running()) {
                sample.acceptCaptured(
                    bytes, packet.byteCount, format.sampleRate, format.channelCount, format.sampleFormat,
                    packet.captureStartedAtNanos, System.nanoTime(),
                )
            }
            if (!sample.running()) silenceSamples.remove(sample)
        }
        if (activeBufferSlot == null) {
            // Sampling-only input ends with its last sample.
            if (silenceSamples.isEmpty() && !durableListeningIntentEnabled) audioHandler.post { stopCaptureOnAudioThread() }
            return
        }
        // Captured PCM passes the silence gate as Settings configure it (a disabled gate passes
        // everything); its analysis windows also give the live level.
        val gate = captureGate ?: SilenceGateStream(
            format.sampleRate, format.channelCount, format.sampleFormat, SilenceGatePreferences.read(this).config,
            object : SilenceGateOutput {
                // The gate hands the kept byte count first (SilenceGateStream.emit) in its reused window.
                override fun audio(startSampleFrame: Int, sampleClockNanos: Long, pcm: ByteArray) = appendCaptured(pcm, startSampleFrame)

                // Audio resumes after dropped silence in a new chunk, so the store keeps the gap.
                override fun gap() {
                    activeBufferSlot?.let { stores[it] }?.sealActiveChunks()
                }
            },
            ::analyzeVisualization,
        ).also { captureGate = it }
        gate.accept(bytes, 0, packet.byteCount)
        publishVisualization(gate)
    }

    /** Lets the gate hand on the frames it still holds, then drops it; the next packet opens a new one. */
    private fun finishCaptureGate() {
        val gate = captureGate ?: return
        if (!gate.failed && !gate.finished && gate.frames > 0) {
            gate.finished = true
            gate.emit(gate.frames)
        }
        captureGate = null
    }

    /** Gate output: appends kept PCM to the active store, honoring its capacity. */
    private fun appendCaptured(bytes: ByteArray, byteCount: Int) {
        val format = captureFormat ?: return
        val slot = activeBufferSlot ?: return
        val store = stores[slot] ?: return
        val capacity = capacityBytes[slot] ?: return
        var length = byteCount
        if (slot == BufferSlot.ONE_SHOT) {
            val room = capacity - store.payloadBytes
            if (room < length.toLong()) length = max(0L, room - room % format.frameBytes).toInt()
        }
        if (length > 0) {
            store.append(bytes, 0, length, format.sampleRate, format.channelCount, format.sampleFormat)
            if (slot == BufferSlot.LOOPING) store.retainLatestBytes(capacity)
        }
        if (slot == BufferSlot.ONE_SHOT && store.payloadBytes >= capacity) {
            // A full one-shot buffer stops listening.
            oneShotFull = true
            syncOneShotFullQuickTileOnAudioThread(true)
            audioHandler.post { stopCaptureOnAudioThread(); mainHandler.post { publishState() } }
        }
    }

    /**
     * Gate spectrum callback: the loudest component of each of VISUALIZATION_BINS bands on the
     * 20 Hz to 20 kHz log scale, as 0..1 over the 60 dB below full scale, which is the blob's scale.
     */
    private fun analyzeVisualization(spectrum: SilenceSpectrum, take: Int) {
        if (take == 0 || synchronized(visualizationCallbacks) { visualizationCallbacks.isEmpty() }) return
        val bins = FloatArray(VISUALIZATION_BINS)
        for (component in spectrum.detectedPowers.indices) {
            val power = spectrum.detectedPowers[component]
            val hz = spectrum.detectedFrequencies[component]
            if (!(power > 0.0) || hz < 20.0 || hz > 20_000.0) continue
            val bin = (silenceFrequencyFraction(hz) * (bins.size - 1)).roundToInt()
            bins[bin] = max(bins[bin], ((10.0 * log10(power) + 60.0) / 60.0).toFloat().coerceIn(0f, 1f))
        }
        pendingVisualizationBins = bins
    }

    /** Hands the latest analysed window to the screens, with whether the gate is dropping the sound. */
    private fun publishVisualization(gate: SilenceGateStream) {
        val bins = pendingVisualizationBins ?: return
        pendingVisualizationBins = null
        val callbacks = synchronized(visualizationCallbacks) { visualizationCallbacks.keys.toList() }
        val frame = VisualizationFrame(bins, bins.max(), gate.config.enabled && !gate.lastKept)
        mainHandler.post {
            latestVisualizationFrame = frame
            for (callback in callbacks) (callback as? (Float) -> Unit)?.invoke(frame.activity)
        }
    }

    fun sealActiveChunks() {
        stores.values.forEach { it.sealActiveChunks() }
    }

    /** Releases owner's record when it is still the service's one; false otherwise. */
    fun releaseAudioRecordIfOwned(owner: CaptureInputOperationOwner): Boolean {
        val record = synchronized(listeningIntentLock) {
            val current = audioRecord
            if (current == null || current !== owner.input) return false
            audioRecord = null
            current
        }
        captureIo.input?.takeIf { it.record === record }?.let { input ->
            input.retired.set(true)
            input.storage.stop(false)
            input.thread.quitSafely()
            captureIo.input = null
        }
        releaseDetachedAudioRecord(record)
        if (policyInput === record) {
            policyInput = null
            policyCallback?.let { getSystemService(AudioManager::class.java)?.unregisterAudioRecordingCallback(it) }
            policyCallback = null
        }
        armCaptureIncidentTrackingOnAudioThread(false)
        return true
    }

    fun releaseDetachedAudioRecord(input: AndroidCaptureAudioInput) {
        try {
            input.record.release()
        } catch (e: RuntimeException) {
            AudioInputCleanupKt.reportAudioInputReleaseFailure(this, "release audio input", e)
        }
    }

    fun failListeningOnAudioThread(message: String, error: Throwable, generation: Long, owner: CaptureInputOperationOwner?) {
        if (generation != listeningCommandGeneration.get()) return
        if (owner != null) releaseAudioRecordIfOwned(owner) else audioRecord?.let {
            releaseAudioRecordIfOwned(CaptureInputOperationOwner(it, audioRecordGeneration, audioRecordGeneration))
        }
        mainHandler.post { failListening(message, error) }
    }

    private fun failListening(message: String, error: Throwable) {
        synchronized(listeningIntentLock) {
            durableListeningIntentEnabled = false
            activeBufferSlot = null
        }
        reportError(message)
        RecordingIncidentStore.recordUnexpectedErrorInBackground(this, "capture", error)
        publishState()
    }

    fun pauseListeningAfterPersistenceFailure(source: String, error: Throwable) {
        reportPersistentStoreFailure(source, error)
        audioHandler.post { stopCaptureOnAudioThread() }
    }

    // ---- state for screens and tiles ----

    /** Delivers the current state to callback on the main thread. */
    fun getState(callback: RecordingTileHandoffController) {
        mainHandler.post {
            val format = captureFormat
            val oneShot = stores[BufferSlot.ONE_SHOT]
            val looping = stores[BufferSlot.LOOPING]
            val saving = synchronized(exportStateLock) { activeExports > 0 }
            callback.state(
                listeningCommandGeneration.get(),
                audioRecord != null,
                activeBufferSlot,
                seconds(oneShot, format),
                oneShot?.payloadBytes ?: 0L,
                seconds(looping, format),
                looping?.payloadBytes ?: 0L,
                availability.oneShotEnabled,
                oneShotFull,
                availability.loopingEnabled,
                configuredRetentionMode,
                saving,
            )
        }
    }

    private fun seconds(store: PersistentAudioChunkStore?, format: CaptureFormat?): Float =
        if (store == null || format == null) 0f else (store.payloadBytes.toDouble() / format.bytesPerSecond).toFloat()

    /** Reposts the foreground notification and the tiles after a state change. */
    fun publishState() {
        if (serviceDestroying) return
        if (foregroundServiceTypes != 0) {
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildRecorderNotification())
        }
    }

    fun setAppUiForeground(token: Any, visible: Boolean) {
        appUiForegroundOwners.update(token, visible)
    }

    fun registerRecordingVisualizationForUi(active: Any) {
        synchronized(visualizationCallbacks) { visualizationCallbacks[active] = Unit }
    }

    fun clearVisualizationCallback(active: Any) {
        synchronized(visualizationCallbacks) { visualizationCallbacks.remove(active) }
    }

    fun publishQuickTileSnapshotOnAudioThread(force: Boolean) {
        if (serviceDestroying && !force) return
        // The tiles render this snapshot from the cache, which refreshes them when it changed.
        val format = captureFormat
        RecordingQuickTileStateCache.publishRuntime(
            this, quickTileStateOwner,
            RecordingTileSnapshot(
                audioRecord != null, activeBufferSlot, availability.oneShotEnabled, oneShotFull, availability.loopingEnabled,
                seconds(stores[BufferSlot.ONE_SHOT], format), seconds(stores[BufferSlot.LOOPING], format),
                listeningCommandGeneration.get(), false, format != null,
            ),
        )
    }

    fun syncOneShotFullQuickTileOnAudioThread(force: Boolean) {
        oneShotFull = stores[BufferSlot.ONE_SHOT]?.let { store ->
            store.payloadBytes >= (capacityBytes[BufferSlot.ONE_SHOT] ?: Long.MAX_VALUE)
        } ?: false
        publishQuickTileSnapshotOnAudioThread(force)
    }

    fun reportError(message: String) {
        recorderErrors.pending.set(message)
        if (!appUiForegroundOwners.foreground) AppFeedbackCenter.post(message, FeedbackTone.ERROR)
    }

    fun reportPersistentStoreFailure(source: String, error: Throwable) {
        RecordingIncidentStore.recordUnexpectedErrorInBackground(this, source, error)
        // The message names what failed: settings, a clear, capture, or else a save.
        val message = when (source) {
            "apply settings" -> R.string.settings_apply_failed
            "clear history", "start clear history" -> R.string.clear_buffer_failed
            "open capture stores", "capture writer", "capture backlog exhausted", "capture session marker" ->
                R.string.recording_unavailable
            else -> R.string.save_failed
        }
        recorderErrors.pending.set(userFacingError(getString(message), error))
    }

    // ---- foreground ----

    /** Enters or updates the foreground with types; 0 leaves the foreground. */
    fun promoteForeground(types: Int, capturing: Boolean, quiet: Boolean) {
        if (serviceDestroying) return
        if (types == 0) {
            if (maintenanceHoldsForeground()) return
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundServiceTypes = 0
            return
        }
        val notification = buildRecorderNotification()
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification, types) else startForeground(NOTIFICATION_ID, notification)
        foregroundServiceTypes = types
    }

    /** Saves or clears still run, and the dataSync time limit has not ended the foreground. */
    private fun maintenanceHoldsForeground() =
        !foregroundServiceTimedOut && (synchronized(exportStateLock) { activeExports > 0 } || activeBufferClearOperation != null)

    /** Keeps a dataSync foreground only while saves or clears still run without capture. */
    fun ensureRetentionMaintenanceOnlyForegroundIfNeeded() {
        val work = maintenanceHoldsForeground()
        mainHandler.post {
            promoteForeground(foregroundServiceTypesForWork(if (work) 8 else 0, audioRecord != null, false), audioRecord != null, true)
        }
    }

    fun hasActiveExport(): Boolean = synchronized(exportStateLock) { activeExports > 0 }

    private fun buildRecorderNotification(): Notification {
        ReverbNotificationChannels.ensure(this, ReverbNotificationChannel.SAVE_RESULTS)
        val open = packageManager.getLaunchIntentForPackage(packageName)
        val builder = NotificationCompat.Builder(this, DurableSaveNotificationsKt.DURABLE_SAVE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_recording)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (activeBufferSlot == BufferSlot.ONE_SHOT) R.string.buffer_one_shot else R.string.buffer_loop))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
        }
        // The notification save action, when enabled in Settings, saves the last N seconds.
        if (audioRecord != null && RecorderPreferences.isQuickSaveEnabled(this)) {
            val save = Intent(this, ReverbService::class.java).setAction(ACTION_QUICK_SAVE)
                .putExtra(EXTRA_BUFFER_SLOT, if (activeBufferSlot?.storageCode == false) 0 else 1)
            builder.addAction(
                0, getString(R.string.quick_save_tile),
                PendingIntent.getService(this, 1, save, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        return builder.build()
    }

    // ---- snapshots and saves ----

    /** Freezes slot's buffer on the audio thread and hands the snapshot to ready on main. */
    fun acquireTimelineSnapshot(slot: BufferSlot, ready: (TimelineSnapshot?) -> Unit) {
        val posted = audioHandler.post {
            val snapshot = try {
                freezeSnapshotOnAudioThread(slot)
            } catch (e: Exception) {
                reportPersistentStoreFailure("prepare range export", e)
                null
            }
            if (!mainHandler.post { ready(snapshot) }) snapshot?.let { releaseTimelineSnapshotOffMain(it) { c -> c.close() } }
        }
        if (!posted) mainHandler.post { ready(null) }
    }

    private fun freezeSnapshotOnAudioThread(slot: BufferSlot): TimelineSnapshot? {
        val store = stores[slot] ?: return null
        sealActiveChunks()
        val lease = store.acquireRange(0.0, Double.MAX_VALUE) ?: return null
        return TimelineSnapshot(slot, lease)
    }

    /**
     * Freezes slot on the audio thread, then runs block with the frozen range on the export
     * worker; the receiver hears about the save or its failure.
     */
    fun queueBufferedExport(slot: BufferSlot, receiver: AudioFileReceiver, label: String, block: (QueuedExport) -> Unit) {
        val lock = Any()
        val ready = java.util.concurrent.CountDownLatch(1)
        val retired = kotlin.jvm.internal.Ref.BooleanRef()
        val prepared = kotlin.jvm.internal.Ref.ObjectRef<Closeable?>()
        val preparationFailure = kotlin.jvm.internal.Ref.ObjectRef<Exception?>()
        val onReleaseFailure = { e: Exception -> reportPersistentStoreFailure(label, e) }
        val releaseUnclaimed = { e: Exception -> reportPersistentStoreFailure(label, e) }
        // Each stage first checks that exports are still admitted.
        val admitted = { if (exportAdmissionClosed) throw InterruptedIOException("$label: export admission closed") }
        val callable = BufferedExportCallable(
            AtomicBoolean(), admitted, ready, lock,
            {
                mainHandler.post { receiver.fileFailed(getString(R.string.nothing_to_export), null) }
                ensureRetentionMaintenanceOnlyForegroundIfNeeded()
            },
            { exported, _ -> block(QueuedExport(exported as TimelineSnapshot, receiver)) },
            { e ->
                mainHandler.post { receiver.fileFailed(userFacingError(getString(R.string.save_failed), e), e) }
                ensureRetentionMaintenanceOnlyForegroundIfNeeded()
            },
            retired, preparationFailure, prepared, onReleaseFailure, releaseUnclaimed,
        )
        val task = BufferedExportTask(lock, ready, onReleaseFailure, retired, prepared, releaseUnclaimed, callable)
        val preparation = BufferedExportRunnable(lock, admitted, { freezeSnapshotOnAudioThread(slot) }, onReleaseFailure, ready, retired, prepared, preparationFailure)
        if (!audioHandler.post(preparation)) BufferedExportFailure(lock, ready, retired, preparationFailure)(RejectedSaveException(label))
        exportExecutor.execute(task)
    }

    /**
     * Saves [startSeconds, endSeconds) of snapshot through DurableSaveCoordinator on the export
     * worker, then closes the snapshot. Progress reaches receiver on the main thread.
     */
    fun dumpRecordingRange(
        snapshot: TimelineSnapshot, startSeconds: Double, endSeconds: Double, receiver: AudioFileReceiver, onExportWorker: Boolean = false,
    ) {
        val token = ExportCancellationToken()
        synchronized(exportStateLock) {
            if (exportAdmissionClosed) {
                snapshot.close()
                throw RejectedSaveException("export admission closed")
            }
            activeExports++
            activeExportToken = token
        }
        mainHandler.post { promoteForeground(foregroundServiceTypesForWork(4, audioRecord != null, false), audioRecord != null, true) }
        val owner = DurableSaveOwner(receiver)
        (if (onExportWorker) java.util.concurrent.Executor(Runnable::run) else exportExecutor).execute {
            try {
                val end = min(endSeconds, snapshot.lease.durationSeconds)
                val range = snapshot.acquireRange(max(0.0, startSeconds), end)
                    ?: throw IOException(getString(R.string.nothing_to_export))
                val handle = try {
                    DurableSaveCoordinator.get(this).admitLocked(range, saveRequest())
                } finally {
                    snapshot.releaseChildRangeBestEffort(range)
                }
                mainHandler.post(ComponentActivityExternalSyntheticLambda11(owner, handle, 7))
                DurableSaveCoordinator.get(this).materialize(
                    handle.id,
                    // A cancelled save ends as cancelled (below), not as a failure.
                    { if (!token.cancelled.get()) mainHandler.post { receiver.fileFailed(getString(R.string.save_failed), null) } },
                    { entity ->
                        token.committed.set(true)
                        mainHandler.post(ComponentActivityExternalSyntheticLambda11(owner, entity, 9))
                    },
                    // Steps go on until a cancel; publication starts once, and only uncancelled.
                    { if (token.cancelled.get()) throw InterruptedIOException("Save cancelled") },
                    { DropdownGroupLambda0(this, token, 1).invoke() },
                )
            } catch (e: InterruptedIOException) {
                mainHandler.post { receiver.fileCancelled() }
            } catch (e: Exception) {
                mainHandler.post { receiver.fileFailed(userFacingError(getString(R.string.save_failed), e), e) }
            } finally {
                snapshot.close()
                synchronized(exportStateLock) {
                    activeExports--
                    if (activeExportToken === token) activeExportToken = null
                }
                ensureRetentionMaintenanceOnlyForegroundIfNeeded()
            }
        }
    }

    /**
     * Adopts the saves the journal still holds and finishes each one left RECOVERING. Runs on the
     * export worker, so no save of this service is in flight meanwhile.
     */
    private fun resumeDurableSaves() {
        val coordinator = DurableSaveCoordinator.get(this)
        val handoff = runCatching { coordinator.scanForRecovery(emptySet()) }.getOrNull() ?: return
        // A finished or failed recovery is announced as any other save is.
        val receiver = NotifyFileReceiver(applicationContext)
        for (handle in DurableSaveJobs.adoptRecovery(handoff, emptySet())) {
            try {
                coordinator.materialize(handle.id, {}, { entity -> mainHandler.post { receiver.fileReady(entity) } }, {})
            } catch (e: Exception) {
                mainHandler.post { receiver.fileFailed(userFacingError(getString(R.string.save_failed), e), e, handle.id) }
            }
        }
        DurableSaveJobs.recoveryHandoffDropped(handoff)
    }

    /**
     * Queues one housekeeping pass on the export worker, behind the save recovery queued before it:
     * deletions that process death cut short are completed, and staging marks that no save in
     * the journal owns any more are swept.
     */
    private fun scheduleRetentionMaintenance() {
        val passId = synchronized(retentionMaintenance.lock) {
            retentionMaintenance.active = true
            retentionMaintenance.claimPassLocked()
        }
        val pass = `RetentionMaintenanceSchedulerKt$$ExternalSyntheticLambda0`(
            retentionMaintenance, passId, { !serviceDestroying }, { !exportAdmissionClosed },
            { _ ->
                runCatching { kotlinx.coroutines.runBlocking { RecordingRepository.replayInterruptedDeletions(this@ReverbService) } }
                    .onFailure { RecordingIncidentStore.recordUnexpectedErrorInBackground(this, "Deletion replay", it) }
                val journal = DurableSaveJournal(this)
                runCatching { sweepVerifiedExportStaging(this) { job -> journal.directory(job).exists() } }
                synchronized(retentionMaintenance.lock) { retentionMaintenance.active = false }
            },
            {},
        )
        runCatching { exportExecutor.execute(pass) }
    }

    private fun saveRequest(): DurableSaveRequest {
        val format = captureFormat ?: throw IOException("Capture format unavailable")
        val output = RecorderPreferences.getConfiguredOutputFormat(this)
        return DurableSaveRequest(
            "", getOutputDirectoryId(this, RecorderPreferences.currentExportDirectoryUri(this)), output, ExportCodec.PCM_16,
            format.sampleRate, format.channelCount, format.sampleFormat,
            RecorderPreferences.getConfiguredFlacCompression(this) ?: 5,
        )
    }

    /** The notification and tile save: the last seconds of slot, announced by notification. */
    private fun quickSave(slot: BufferSlot, seconds: Int) {
        val receiver = QuickSaveFileReceiver().apply {
            appContext = applicationContext
            delegate = NotifyFileReceiver(applicationContext)
            requestedSeconds = seconds
        }
        // Started as a foreground service: it enters the foreground before the buffer is read.
        promoteForeground(foregroundServiceTypesForWork(4, audioRecord != null, false), audioRecord != null, true)
        queueBufferedExport(slot, receiver, "quick save") { queued ->
            queued.queueRangeDump(max(0.0, queued.durationSeconds - seconds), queued.durationSeconds)
        }
    }

    // ---- buffer clear ----

    /** Audio-thread step of a clear: stops writes into the slot and seals it. */
    fun prepareBufferClear(operation: BufferClearOperation, generation: Long, buffer: BufferSlot): Boolean {
        if (!captureControlFence.mayApply(generation.takeIf { it != 0L })) return false
        synchronized(bufferClearLock) {
            operationSnapshots[operation.id] = CaptureBufferOperationSnapshot(CaptureBufferOperationPhase.CLEARING, null)
        }
        if (activeBufferSlot == buffer && audioRecord != null) stopCaptureOnAudioThread()
        sealActiveChunks()
        return true
    }

    /**
     * Executor step of a clear: waits for preparation, then empties the store chunk by chunk,
     * publishing progress and checking for a cancel before each chunk; a cancel keeps the rest.
     */
    fun runBufferClear(operation: BufferClearOperation, task: FutureTask<Boolean>) {
        try {
            if (!task.get()) {
                finishBufferClearOperation(operation, BufferClearPhase.CANCELLED, 0L, 0L, 0, 0)
                return
            }
            val store = stores.getValue(operation.bufferSlot)
            val bytes = store.payloadBytes
            val chunks = store.chunkCount
            do {
                val remainingBytes = store.payloadBytes
                val remainingChunks = store.chunkCount
                val cancelled = synchronized(bufferClearLock) {
                    bufferClearStatus = BufferClearStatus(
                        operationId = operation.id,
                        bufferSlot = operation.bufferSlot,
                        phase = if (operation.cancelled) BufferClearPhase.CANCELLING else BufferClearPhase.RUNNING,
                        totalBytes = bytes,
                        remainingBytes = remainingBytes,
                        totalChunks = chunks,
                        remainingChunks = remainingChunks,
                        cancellationRequested = operation.cancelled,
                    )
                    operation.cancelled
                }
                if (cancelled) {
                    finishBufferClearOperation(operation, BufferClearPhase.CANCELLED, bytes, remainingBytes, chunks, remainingChunks)
                    return
                }
            } while (store.clearOldestChunk())
            if (operation.bufferSlot == BufferSlot.ONE_SHOT) oneShotFull = false
            finishBufferClearOperation(operation, BufferClearPhase.COMPLETED, bytes, 0L, chunks, 0)
        } catch (e: Exception) {
            synchronized(bufferClearLock) {
                operationSnapshots[operation.id] = CaptureBufferOperationSnapshot(CaptureBufferOperationPhase.FAILED, e)
            }
            reportPersistentStoreFailure("clear history", e)
            finishBufferClearOperation(operation, BufferClearPhase.FAILED, 0L, 0L, 0, 0)
        }
    }

    fun finishBufferClearOperation(
        operation: BufferClearOperation,
        phase: BufferClearPhase,
        totalBytes: Long,
        remainingBytes: Long,
        totalChunks: Int,
        remainingChunks: Int,
    ) {
        synchronized(bufferClearLock) {
            if (activeBufferClearOperation === operation) activeBufferClearOperation = null
            bufferClearStatus = BufferClearStatus(
                operationId = operation.id,
                bufferSlot = operation.bufferSlot,
                phase = phase,
                totalBytes = totalBytes,
                remainingBytes = remainingBytes,
                totalChunks = totalChunks,
                remainingChunks = remainingChunks,
            )
            val previous = operationSnapshots[operation.id]
            if (previous?.failure == null) {
                operationSnapshots[operation.id] = CaptureBufferOperationSnapshot(
                    if (phase == BufferClearPhase.FAILED) CaptureBufferOperationPhase.FAILED else CaptureBufferOperationPhase.IDLE,
                    if (phase == BufferClearPhase.FAILED) IOException("Buffer clear failed") else null,
                )
            }
        }
        audioHandler.post(ComponentActivityExternalSyntheticLambda11(this, operation, 10))
        ensureRetentionMaintenanceOnlyForegroundIfNeeded()
        mainHandler.post { publishState() }
    }

    /**
     * Cancels the active clear operationId before its next chunk; a repeated request is refused
     * unless forced. A user's request shows the clear as cancelling until it stops.
     */
    fun requestBufferClearCancellation(operationId: Long, force: Boolean, userRequested: Boolean): Boolean = synchronized(bufferClearLock) {
        val operation = activeBufferClearOperation?.takeIf { it.id == operationId } ?: return false
        if (operation.cancelled && !force) return false
        operation.cancelled = true
        if (userRequested) {
            bufferClearStatus = bufferClearStatus?.takeIf { it.operationId == operationId && !it.phase.isTerminal }
                ?.copy(phase = BufferClearPhase.CANCELLING, cancellationRequested = true) ?: bufferClearStatus
        }
        true
    }

    fun captureBufferOperationSnapshot(operationId: Long): CaptureBufferOperationSnapshot = synchronized(bufferClearLock) {
        operationSnapshots[operationId] ?: CaptureBufferOperationSnapshot(CaptureBufferOperationPhase.IDLE, null)
    }

    // ---- silence sampling ----

    /** Adds sample to the captured stream, opening the input just for it when not listening. */
    internal fun startSilenceSample(sample: SilenceSampleRequest, expected: SilenceCalibrationInput?) {
        check(Looper.myLooper() == audioHandler.looper)
        silenceSamples += sample
        if (audioRecord != null) return
        try {
            if (!captureStoresReady) loadConfigurationOnAudioThread()
            startCaptureOnAudioThread(null)
        } catch (e: Exception) {
            audioRecord?.let { releaseAudioRecordIfOwned(CaptureInputOperationOwner(it, audioRecordGeneration, audioRecordGeneration)) }
            silenceSamples.remove(sample)
            sample.failSamplingTimeout(userFacingError(getString(R.string.silence_sample_failed), e))
        }
    }

    /** Runs work on the audio thread unless the service is going down. */
    fun postCaptureWork(work: () -> Unit): Boolean = !serviceDestroying && audioHandler.post(work)

    private class RejectedSaveException(message: String) : IOException(message)

    companion object {
        const val ACTION_APPLY_SETTINGS = "app.garravan.reverb.APPLY_SETTINGS"
        const val ACTION_BUFFER_CLEAR_KEEPALIVE = "app.garravan.reverb.BUFFER_CLEAR_KEEPALIVE"
        const val ACTION_CAPTURE = "app.garravan.reverb.CAPTURE"
        const val ACTION_STOP = "app.garravan.reverb.STOP"
        const val ACTION_QUICK_SAVE = "app.garravan.reverb.QUICK_SAVE"
        const val EXTRA_BUFFER_SLOT = "buffer-slot"
        const val EXTRA_SECONDS = "seconds"
        private const val NOTIFICATION_ID = 42
        private const val STOP_DRAIN_TIMEOUT_MS = 2_000L
        private const val VISUALIZATION_BINS = 32

        /** The frame whose activity the visualization callbacks were last handed; main thread only. */
        @JvmStatic
        var latestVisualizationFrame = VisualizationFrame(FloatArray(0), 0f, false)
            private set

        /** Forces AudioRecord release when a stop's drain stalls. */
        @JvmStatic
        val stopReadWatchdog: ScheduledThreadPoolExecutor by lazy {
            ScheduledThreadPoolExecutor(1, ReverbServiceThreadFactory(3)).apply { removeOnCancelPolicy = true }
        }

        /** message, with the cause's own text in brackets when it has one. */
        @JvmStatic
        fun userFacingError(message: String, error: Throwable): String =
            error.localizedMessage?.takeIf { it.isNotBlank() }?.let { "$message ($it)" } ?: message

        @JvmStatic
        internal fun toggleWaveformLoading(revision: NativeRecordingInlinePlayerController.Revision) {
            revision.waveformLoading = !revision.waveformLoading
        }
    }
}

/**
 * Foreground types for the work bits (nonzero: saves or clears, dataSync) plus microphone while
 * capturing, or dataSync alone when keepAlive.
 */
fun foregroundServiceTypesForWork(work: Int, capturing: Boolean, keepAlive: Boolean): Int =
    (if (capturing) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
        (if (work != 0 || keepAlive) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)

/** Phase and failure of one capture buffer operation, polled by the Home screen. */
class CaptureBufferOperationSnapshot(val phase: CaptureBufferOperationPhase, val failure: Throwable?)

enum class CaptureBufferOperationPhase { IDLE, CLEARING, FAILED }
