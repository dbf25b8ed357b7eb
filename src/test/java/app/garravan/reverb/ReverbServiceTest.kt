package app.garravan.reverb

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

/** Jobs 1, 3 and 6 through the service: capture from fed samples, save the last seconds (WAV or FLAC), clear. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ReverbServiceTest {
    /** Every frame carries the running frame counter times 7, on each channel, as PCM16. */
    private var fedFrames = 0L

    /**
     * The host's part: a phone has a primary external storage dir, which Robolectric leaves unset,
     * and a MediaStore, which Robolectric lacks; so the user has granted all files access and
     * saves go to the shared Music folder as files.
     */
    @Before
    fun addExternalStorage() {
        ShadowEnvironment.addExternalDir("emulated/0")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
    }

    @Before
    fun feedMicrophone() {
        ShadowAudioRecord.setSourceProvider { record ->
            val frameBytes = record.channelCount * 2
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    val frames = sizeInBytes / frameBytes
                    val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                    out.clear()
                    repeat(frames) {
                        val value = ((fedFrames++ * 7) and 0x7fff).toShort()
                        repeat(record.channelCount) { out.putShort(value) }
                    }
                    // Real time, so the looping buffer holds what a microphone would give.
                    Thread.sleep(frames * 1000L / record.sampleRate)
                    return frames * frameBytes
                }
            }
        }
    }

    @After
    fun stopFeeding() = ShadowAudioRecord.clearSource()

    private fun startCapture(slot: ReverbService.BufferSlot): ReverbService {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReverbService::class.java)
            .setAction(ReverbService.ACTION_CAPTURE)
            .putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (slot.storageCode) 1 else 0)
        val service = Robolectric.buildService(ReverbService::class.java, intent).create().startCommand(0, 1).get()
        awaitMain { service.audioRecord != null && service.activeBufferSlot == slot }
        return service
    }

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
        val receiver = object : ReverbService.AudioFileReceiver {
            override fun fileReady(entity: RecordingEntity) { saved = entity }
            override fun fileFailed(message: String, error: Throwable?) { failure = message }
            override fun fileCancelled() { failure = "cancelled" }
        }
        service.queueBufferedExport(ReverbService.BufferSlot.LOOPING, receiver, "test save") {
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
        awaitMain { bufferedSeconds(service, ReverbService.BufferSlot.LOOPING) >= 2.0 }
        val entity = saveLastSecond(service)
        val uri = Uri.parse(entity.id)
        val bytes = if (uri.scheme == null) File(entity.id).readBytes()
        else RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        val channels = wav.getShort(22).toInt()
        val rate = wav.getInt(24)
        var chunk = 12
        while (String(bytes, chunk, 4) != "data") chunk += 8 + wav.getInt(chunk + 4)
        val dataBytes = wav.getInt(chunk + 4)
        val frames = dataBytes / (2 * channels)
        // The last second, give or take one read.
        assertEquals(rate.toDouble(), frames.toDouble(), rate * 0.05)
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
                val pcm = ByteBuffer.wrap(decoder.range(info.frameCount.toInt(), 0L)).order(ByteOrder.LITTLE_ENDIAN)
                var previous = pcm.getShort(0).toInt()
                for (frame in 1 until info.frameCount.toInt()) {
                    val value = pcm.getShort(frame * 2 * channels).toInt()
                    assertEquals((previous + 7) and 0x7fff, value)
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
        service.requestCaptureBuffer(ReverbService.BufferSlot.LOOPING, null)
        awaitMain { service.audioRecord == null }
        val operation = ReverbService.BufferClearOperation(
            service.nextBufferClearOperationId.getAndIncrement(),
            ReverbService.BufferSlot.LOOPING,
        )
        synchronized(service.bufferClearLock) { service.activeBufferClearOperation = operation }
        val generation = service.captureControlFence.generation.get()
        val task = FutureTask { service.prepareBufferClear(operation, generation, ReverbService.BufferSlot.LOOPING) }
        service.bufferClearExecutor.execute { service.runBufferClear(operation, task) }
        assertTrue(service.audioHandler.post(task))
        awaitMain { service.bufferClearStatus?.phase?.isTerminal == true }
        assertEquals(BufferClearPhase.COMPLETED, service.bufferClearStatus!!.phase)
        assertNull(service.activeBufferClearOperation)
        assertEquals(0.0, bufferedSeconds(service, ReverbService.BufferSlot.LOOPING), 0.0)
    }
}
