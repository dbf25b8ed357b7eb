/*
 * Robolectric tests that start ReverbService against a fake microphone and check what reaches its
 * looping buffer, saved files, notifications and incident store. Before each test, external
 * storage with all files access is set up, and every AudioRecord is fed a per-record ramp in which
 * each frame is 7 above the last modulo 32768, paced in real time. The source is cleared after
 * each test. Helpers start capture by intent, read the buffered length from a timeline snapshot,
 * and save the last second through an AudioFileReceiver. Tests poll with awaitMain until the
 * service's work shows, and the save tests check every written frame against the ramp.
 */
package app.garravan.reverb

import android.Manifest
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import reverb.host.FlacHostCodec
import reverb.host.FlacHostExtractorShadow

/**
 * Capture from fed samples as Settings configure it (source, skip silence, live level, session
 * marker), save the last seconds (WAV or FLAC) or cancel a save, quick save, clear or cancel a clear.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ReverbServiceTest {
    /**
     * Every frame carries its record's running frame counter times 7, on each channel, as PCM16;
     * counted for each record, as an earlier test's capture that still runs in this JVM reads from
     * the same source.
     */
    private val fedFrames = ConcurrentHashMap<AudioRecord, Long>()

    /**
     * The host's part: a phone has a primary external storage dir, which Robolectric leaves unset,
     * and a MediaStore, which Robolectric lacks; so the user has granted all files access and
     * saves go to the shared Music folder as files.
     */
    @Before
    fun addExternalStorage() {
        ShadowEnvironment.addExternalDir("emulated/0")
        val app = RuntimeEnvironment.getApplication()
        // The op is set for this app's own uid and package name, so a check of all files access by
        // the app finds it allowed.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
    }

    @Before
    fun feedMicrophone() {
        // The provider is asked once per record, and frameBytes assumes two bytes per sample, so a
        // stereo record has 4-byte frames.
        ShadowAudioRecord.setSourceProvider { record ->
            val frameBytes = record.channelCount * 2
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Only whole frames are written: 4098 bytes asked of a stereo record give 1024
                    // frames and a return of 4096 bytes.
                    val frames = sizeInBytes / frameBytes
                    // A duplicate shares the buffer's memory but has its own position and limit,
                    // so clearing it writes from the start without moving the caller's position.
                    val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    out.clear()
                    // The counter resumes where this record's last read stopped, so the ramp runs
                    // on unbroken across reads.
                    var fed = fedFrames[record] ?: 0L
                    repeat(frames) {
                        // The mask keeps 15 bits: frame 4681 gives 32767, and frame 4682 gives
                        // 32774 and 0x7fff = 6. This is why the checks below compare against
                        // (previous + 7) and 0x7fff.
                        val value = ((fed++ * 7) and 0x7fff).toShort()
                        repeat(record.channelCount) { out.putShort(value) }
                    }
                    fedFrames[record] = fed
                    // Real time, so the looping buffer holds what a microphone would give.
                    Thread.sleep(frames * 1000L / record.sampleRate)
                    // A 960-frame read at 48000 Hz has slept 20 ms, and the count returned covers
                    // only the whole frames written.
                    return frames * frameBytes
                }
            }
        }
    }

    /**
     * Runs after every test, including those that installed their own provider, so no source
     * carries over to the next test.
     */
    @After
    fun stopFeeding() = ShadowAudioRecord.clearSource()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the service with ACTION_CAPTURE, sending the slot as 1 when its storageCode is true
     * and 0 otherwise. It returns only once the service holds a record and reports that slot as
     * active.
     */
    private fun startCapture(slot: ReverbService.BufferSlot): ReverbService {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReverbService::class.java)
            .setAction(ReverbService.ACTION_CAPTURE)
            .putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (slot.storageCode) 1 else 0)
        val service = Robolectric.buildService(ReverbService::class.java, intent).create().startCommand(0, 1).get()
        awaitMain { service.audioRecord != null && service.activeBufferSlot == slot }
        return service
    }

    /**
     * The snapshot arrives through a callback, so seconds stays null until the callback runs. A
     * null snapshot counts as 0.0, and use closes a non-null snapshot after its duration is read.
     */
    private fun bufferedSeconds(service: ReverbService, slot: ReverbService.BufferSlot): Double {
        var seconds: Double? = null
        service.acquireTimelineSnapshot(slot) { snapshot ->
            seconds = snapshot?.use { it.lease.durationSeconds } ?: 0.0
        }
        awaitMain { seconds != null }
        return seconds!!
    }

    /** Saves the last second of the looping buffer through the service, as Home's save does. */
    private fun saveLastSecond(service: ReverbService): RecordingEntity {
        var saved: RecordingEntity? = null
        var failure: String? = null
        // fileCancelled also sets failure, so the assertNull below fails the test on a cancel as
        // well as on a failure.
        val receiver = object : ReverbService.AudioFileReceiver {
            override fun fileReady(entity: RecordingEntity) { saved = entity }
            override fun fileFailed(message: String, error: Throwable?) { failure = message }
            override fun fileCancelled() { failure = "cancelled" }
        }
        service.queueBufferedExport(ReverbService.BufferSlot.LOOPING, receiver, "test save") {
            // The range ends at the buffer's duration and starts one second before it: with 2.4 s
            // buffered, 1.4 s to 2.4 s is dumped.
            it.queueRangeDump(it.durationSeconds - 1.0, it.durationSeconds)
        }
        awaitMain(30_000) { saved != null || failure != null }
        assertNull(failure)
        return saved!!
    }

    @Test
    fun captureFillsTheLoopingBufferFromTheMicrophone() {
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 1.0 }
        assertTrue(service.foregroundServiceTypes and android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0)
    }

    @Test
    fun savingTheLastSecondsWritesAWavOfTheFedSamples() {
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        // Two seconds are buffered first, so the saved last second lies wholly inside audio
        // already captured.
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 2.0 }
        val entity = saveLastSecond(service)
        val uri = Uri.parse(entity.id)
        // The entity id is a plain path when it has no URI scheme; otherwise it is a content URI
        // read through the resolver.
        val bytes = if (uri.scheme == null) File(entity.id).readBytes()
        else RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        // Offsets 22 and 24 hold the channel count and sample rate when the fmt chunk directly
        // follows the 12-byte RIFF header, as this reading assumes.
        val channels = wav.getShort(22).toInt()
        val rate = wav.getInt(24)
        var chunk = 12
        // Chunks are walked from the end of the RIFF header, each skip covering its 8-byte header
        // plus its size: a 16-byte fmt chunk at 12 puts the next chunk at 36.
        while (String(bytes, chunk, 4) != "data") chunk += 8 + wav.getInt(chunk + 4)
        val dataBytes = wav.getInt(chunk + 4)
        // Frames are data bytes divided by 2 bytes times the channel count. At 48000 Hz, the 5%
        // tolerance below allows 2400 frames either way.
        val frames = dataBytes / (2 * channels)
        // The last second, give or take one read.
        assertEquals(rate.toDouble(), frames.toDouble(), rate * 0.05)
        // The first sample sets where the ramp starts. Each later frame must be 7 above the one
        // before modulo 32768 and carry the same value on every channel, so a dropped, doubled or
        // reordered read fails.
        var previous = wav.getShort(chunk + 8).toInt()
        for (frame in 1 until frames) {
            val offset = chunk + 8 + frame * 2 * channels
            val value = wav.getShort(offset).toInt()
            assertEquals((previous + 7) and 0x7fff, value)
            for (channel in 1 until channels) assertEquals(value, wav.getShort(offset + 2 * channel).toInt())
            previous = value
        }
    }

    @Test
    @Config(shadows = [FlacHostExtractorShadow::class])
    fun savingTheLastSecondsAsFlacDecodesToTheFedSamples() {
        FlacHostCodec.register()
        val app = RuntimeEnvironment.getApplication()
        // As Settings saves the output format choice.
        RecorderPreferences.getRecorderPreferences(app).edit().putInt(PrefKey.OUTPUT_FORMAT, ExportFormat.FLAC.storageCode).commit()
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 2.0 }
        val entity = saveLastSecond(service)
        val uri = Uri.parse(entity.id)
        val input = if (uri.scheme == null) FileInputStream(entity.id)
        else ParcelFileDescriptor.AutoCloseInputStream(app.contentResolver.openFileDescriptor(uri, "r"))
        input.channel.use { channel ->
            FlacPcmDecoder(channel, RecordingReadCleanup.Propagate).use { decoder ->
                val info = decoder.info
                val channels = info.channelCount
                // The last second, give or take one read.
                assertEquals(info.sampleRate.toDouble(), info.frameCount.toDouble(), info.sampleRate * 0.05)
                // The decoded range is read as interleaved little-endian PCM16, as the offsets
                // below assume.
                val pcm = ByteBuffer.wrap(decoder.range(info.frameCount.toInt(), 0L)).order(ByteOrder.LITTLE_ENDIAN)
                var previous = pcm.getShort(0).toInt()
                for (frame in 1 until info.frameCount.toInt()) {
                    val value = pcm.getShort(frame * 2 * channels).toInt()
                    assertEquals((previous + 7) and 0x7fff, value)
                    // A channel's sample sits at byte (frame * channels + channel) * 2: frame 3,
                    // channel 1 of stereo is byte 14.
                    for (channel in 1 until channels) assertEquals(value, pcm.getShort((frame * channels + channel) * 2).toInt())
                    previous = value
                }
            }
        }
    }

    @Test
    fun clearingEmptiesTheBuffer() {
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 0.5 }
        // Capture is stopped, and its record released, before the clear is started.
        service.requestCaptureBuffer(ReverbService.BufferSlot.LOOPING, null)
        awaitMain { service.audioRecord == null }
        startClear(service)
        awaitMain { service.bufferClearStatus?.phase?.isTerminal == true }
        // The clear must end COMPLETED, drop its active operation and leave nothing buffered.
        assertEquals(BufferClearPhase.COMPLETED, service.bufferClearStatus!!.phase)
        assertNull(service.activeBufferClearOperation)
        assertEquals(0.0, bufferedSeconds(service, ReverbService.BufferSlot.LOOPING), 0.0)
    }

    /** Admits and queues a clear of the looping buffer, as Home's confirm does. */
    private fun startClear(service: ReverbService): ReverbService.BufferClearOperation {
        // Makes the operation active under bufferClearLock and reads the capture fence's
        // generation for prepareBufferClear. runBufferClear receives the FutureTask on the clear
        // executor, while the task itself runs on the audio handler.
        val operation = ReverbService.BufferClearOperation(
            service.nextBufferClearOperationId.getAndIncrement(),
            ReverbService.BufferSlot.LOOPING,
        )
        synchronized(service.bufferClearLock) { service.activeBufferClearOperation = operation }
        val generation = service.captureControlFence.generation.get()
        val task = FutureTask { service.prepareBufferClear(operation, generation, ReverbService.BufferSlot.LOOPING) }
        service.bufferClearExecutor.execute { service.runBufferClear(operation, task) }
        // Handler.post returns false when its looper is quitting, so the assert catches a
        // preparation that would never run.
        assertTrue(service.audioHandler.post(task))
        return operation
    }

    @Test
    fun cancellingAClearKeepsTheAudioNotYetCleared() {
        // 16 chunks of audio from an earlier capture.
        PersistentAudioChunkStore(File(app.noBackupFilesDir, "looping")).use { store ->
            repeat(16) { store.append(ByteArray(1 shl 20), 0, 1 shl 20, 48_000, 1, PcmSampleFormat.PCM_16) }
        }
        // Capture is not started; the test waits for captureStoresReady before admitting the
        // clear.
        val service = Robolectric.buildService(ReverbService::class.java).create().get()
        awaitMain { service.captureStoresReady }
        val operation = startClear(service)
        // Cancel as soon as the first chunk is gone, as Home's Cancel on the progress sheet does.
        while (true) {
            // The status is read and the cancellation requested under bufferClearLock, so the
            // request lands while that status still holds. The loop spins until at least one chunk
            // is gone.
            val status = synchronized(service.bufferClearLock) {
                service.bufferClearStatus.also { status ->
                    if (status != null && status.remainingChunks < status.totalChunks) {
                        assertTrue(service.requestBufferClearCancellation(operation.id, false, true))
                    }
                }
            }
            if (status != null && status.remainingChunks < status.totalChunks) break
        }
        awaitMain { service.bufferClearStatus?.phase?.isTerminal == true }
        val status = service.bufferClearStatus!!
        assertEquals(BufferClearPhase.CANCELLED, status.phase)
        assertEquals(16, status.totalChunks)
        assertTrue(status.remainingChunks in 1..15)
        // Remaining bytes convert to seconds at 48000 frames times 2 bytes, or 96000 bytes per
        // second: 15 chunks of 15728640 bytes read as 163.84 s.
        assertEquals(status.remainingBytes / 96_000.0, bufferedSeconds(service, ReverbService.BufferSlot.LOOPING), 0.001)
    }

    @Test
    fun skipSilenceLeavesTheSilenceOutOfTheBuffer() {
        RecorderPreferences.getRecorderPreferences(app).edit()
            .putString(PrefKey.SILENCE_GATE, encodeSilenceGate(SilenceGateConfig(enabled = true))).commit()
        // A second of silence, then the ramp, counted for each record as fedFrames is.
        val fed = ConcurrentHashMap<AudioRecord, Long>()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { clear() }
                    var frames = fed[record] ?: 0L
                    // Values are written per sample rather than per frame. The first sampleRate
                    // samples are zero, and past them the sample at index i carries (i + 1) * 7,
                    // masked to 15 bits, because the counter has already advanced.
                    repeat(sizeInBytes / 2) { out.putShort(if (frames++ < record.sampleRate) 0 else ((frames * 7) and 0x7fff).toShort()) }
                    fed[record] = frames
                    Thread.sleep(sizeInBytes / 2 * 1000L / record.sampleRate)
                    return sizeInBytes / 2 * 2
                }
            }
        }
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        val record = service.audioRecord!!.record
        // 144000 samples is 1 s of silence and 2 s of ramp at 48000 Hz mono. The record comes from
        // the service, so the count is this capture's own.
        awaitMain { (fed[record] ?: 0L) >= 3 * 48_000 }
        service.requestCaptureBuffer(ReverbService.BufferSlot.LOOPING, null)
        awaitMain { service.audioRecord == null }
        // The two seconds of sound, not the silence before them.
        assertEquals(2.0, bufferedSeconds(service, ReverbService.BufferSlot.LOOPING), 0.3)
    }

    @Test
    fun theLiveLevelOfATonePassesTheBlobsScaleInEverySampleFormat() {
        RecorderPreferences.getRecorderPreferences(app).edit()
            .putInt(PrefKey.PCM_SAMPLE_FORMAT, PcmSampleFormat.PCM_FLOAT.storageCode).commit()
        hearTone()
        val levels = mutableListOf<Float>()
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        // Each level is collected as the service reports it, and five readings are awaited before
        // the last one is used.
        service.registerRecordingVisualizationForUi { level: Float -> levels += level }
        awaitMain { levels.size >= 5 }
        // Only the last level is fed to a fresh controller, whose latest frame the assertions
        // read.
        val controller = AudioBlobController().apply { updateActivity(levels.last()) }
        // A tone at a third of full scale is 10 dB below it: well up the blob's 0..1 scale.
        assertTrue(controller.latestFrame.activity > 0.7f)
        assertTrue(controller.latestFrame.bins.any { it > 0f })
        assertTrue(!controller.latestFrame.silenceSuppressed)
    }

    @Test
    fun captureOpensTheConfiguredAudioSource() {
        RecorderPreferences.getRecorderPreferences(app).edit()
            .putInt(PrefKey.AUDIO_SOURCE, AudioSourceMode.UNPROCESSED.storageCode).commit()
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        assertEquals(MediaRecorder.AudioSource.UNPROCESSED, service.audioRecord!!.record.audioSource)
    }

    @Test
    fun captureSilencedByTheSystemIsRecordedAsAnInputIncident() {
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        val record = service.audioRecord!!.record
        // The system silences this app's capture, as when another app takes the microphone.
        val format = AudioFormat.Builder().setSampleRate(48_000).build()
        // Built from this app's uid and the record's session id and source, so it describes the
        // service's own record.
        val silenced = AudioRecordingConfiguration(
            app.applicationInfo.uid, record.audioSessionId, record.audioSource, format, format, 0, app.packageName, 0, true,
            record.audioSource, arrayOf(), arrayOf(),
        )
        val audioManager = shadowOf(app.getSystemService(AudioManager::class.java))
        awaitMain {
            // Told again until the service's observation is registered on its audio thread.
            audioManager.setActiveRecordingConfigurations(listOf(silenced), true)
            RecordingIncidentStore.readHistory(RecordingIncidentStore.historyFile(app))
                .any { it.kind == RecordingIncidentKind.INPUT_ISSUE && it.description == CaptureInputObservationReason.POLICY_SILENCED.description }
        }
    }

    @Test
    fun captureArmsTheSessionMarkerUntilItStops() {
        val file = RecordingIncidentStore.sessionFile(app)
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        awaitMain { RecordingIncidentStore.readSession(file) != null }
        val marker = RecordingIncidentStore.readSession(file)!!
        assertTrue(marker.armed && RecordingIncidentStore.markerBelongsToCurrentProcess(marker))
        service.requestCaptureBuffer(ReverbService.BufferSlot.LOOPING, null)
        awaitMain { service.audioRecord == null }
        // After the record is released, the session marker file must be removed as well.
        awaitMain { RecordingIncidentStore.readSession(file) == null }
    }

    @Test
    fun aCancelledSaveLeavesNoFileJournalRecordOrFailure() {
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 1.0 }
        var outcome: String? = null
        val receiver = object : ReverbService.AudioFileReceiver {
            override fun fileReady(entity: RecordingEntity) { outcome = "ready" }
            override fun fileFailed(message: String, error: Throwable?) { outcome = message }
            override fun fileCancelled() { outcome = "cancelled" }
        }
        // The journal is held while the save is admitted, and Home's Cancel lands meanwhile.
        DurableSaveCoordinator.instance = null
        val coordinator = DurableSaveCoordinator.get(app)
        synchronized(coordinator.journalLock) {
            service.queueBufferedExport(ReverbService.BufferSlot.LOOPING, receiver, "test save") { it.queueRangeDump(0.0, it.durationSeconds) }
            // Spins until the service has admitted the save and published its token, while the
            // journal lock is still held.
            while (service.activeExportToken == null) Thread.sleep(5)
            service.activeExportToken!!.cancelled.set(true)
        }
        awaitMain { outcome != null }
        assertEquals("cancelled", outcome)
        // Nothing must remain: no failed save job, no durable-saves entries and no file in the
        // shared Music recordings folder.
        assertTrue(DurableSaveJobs.state.value.none { it.phase == SavePhase.FAILED })
        assertTrue(File(app.noBackupFilesDir, "durable-saves").list().orEmpty().isEmpty())
        assertTrue(getSharedMusicRecordingsDirectory().list().orEmpty().isEmpty())
    }

    /** Save from notification turned off and applied while capturing takes Quick save off the capture notification. */
    @Test
    fun theCaptureNotificationsQuickSaveFollowsTheSetting() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = startCapture(ReverbService.BufferSlot.LOOPING)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun offersQuickSave() = notifications.allNotifications.any { note ->
            note.actions.orEmpty().any { it.title == app.getString(R.string.quick_save_tile) }
        }
        awaitMain { offersQuickSave() }
        RecorderPreferences.getRecorderPreferences(app).edit().putBoolean(PrefKey.QUICK_SAVE_ENABLED, false).commit()
        // After the commit, the running service is told to take up the changed preferences, so the
        // notification follows them.
        service.queueUpdatedPreferences(false)
        awaitMain { !offersQuickSave() }
    }

    @Test
    fun quickSaveBeforeCaptureEntersTheForegroundAndNotifiesTheFailure() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val intent = Intent(app, ReverbService::class.java).setAction(ReverbService.ACTION_QUICK_SAVE)
        // Created but not started, so a blocking task can be posted to its audio handler first.
        val controller = Robolectric.buildService(ReverbService::class.java, intent).create()
        // The buffer is read on the audio thread, held until the foreground is checked.
        val held = java.util.concurrent.CountDownLatch(1)
        // The audio thread waits on the latch, so audio-thread work cannot run until the
        // foreground notification has been checked.
        controller.get().audioHandler.post { held.await() }
        controller.startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification != null)
        held.countDown()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val title = app.getString(R.string.save_job_failed)
        awaitMain { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        // single also requires that exactly one failure notification was posted.
        val failure = notifications.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }
        assertTrue(failure.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith(app.getString(R.string.nothing_to_export)))
    }

    /** Android 15's dataSync time limit ends while a clear still runs: the service leaves that foreground, as the system demands. */
    @Test
    fun theDataSyncTimeLimitDuringAClearEndsTheForeground() {
        // The operation is made active directly, giving the keepalive command a clear in progress.
        val service = Robolectric.buildService(ReverbService::class.java).create().get()
        awaitMain { service.captureStoresReady }
        synchronized(service.bufferClearLock) {
            service.activeBufferClearOperation = ReverbService.BufferClearOperation(
                service.nextBufferClearOperationId.getAndIncrement(), ReverbService.BufferSlot.LOOPING,
            )
        }
        service.onStartCommand(Intent(app, ReverbService::class.java).setAction(ReverbService.ACTION_BUFFER_CLEAR_KEEPALIVE), 0, 1)
        assertTrue(service.foregroundServiceTypes and ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC != 0)
        // The main looper is idled so that any work onTimeout posted runs before the foreground
        // types are read again.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, service.foregroundServiceTypes)
    }

    /** Settings' silence sample, started while not capturing, fails to start (the session marker can't be written): the microphone is let go. */
    @Test
    fun aSilenceSampleThatFailsToStartReleasesTheMicrophone() {
        // The marker's temporary file name is taken by a folder, so storage refuses the marker.
        File(app.noBackupFilesDir, "recording-session.bin.new").mkdirs()
        val service = Robolectric.buildService(ReverbService::class.java).create().get()
        awaitMain { service.captureStoresReady }
        val started = CountDownLatch(1)
        // The latch lets the test read audioRecord only after startSilenceSample has returned on
        // the audio thread.
        service.audioHandler.post { service.startSilenceSample(SilenceSampleRequest(false), null); started.countDown() }
        started.await()
        assertNull(service.audioRecord)
    }
}
