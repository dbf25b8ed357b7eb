package app.garravan.reverb

import android.graphics.Rect
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** The start after onboarding: MainActivity opens on Home, with its capture and Library controls. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MainActivityTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun launchShowsHomeControls() {
        val app = RuntimeEnvironment.getApplication()
        val root = launchHome().window.decorView
        for (label in listOf(R.string.record_all_memory, R.string.export_range_title, R.string.files_tab)) {
            assertNotNull("Home shows ${app.getString(label)}; on screen: ${labels(root)}", findLabelled(root, app.getString(label)))
        }
    }

    /** Job 3: with capture running on the one-shot buffer, Home's Save button writes a recording of it. */
    @Test
    fun homeSaveWritesRecording() {
        // The microphone hears a 440 Hz tone (16-bit mono at 48 kHz), paced in real time.
        var frame = 0L
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { clear() }
                    repeat(sizeInBytes / 2) { out.putShort((sin(frame++ * 2 * PI * 440 / 48_000) * 10_000).toInt().toShort()) }
                    Thread.sleep(sizeInBytes / 96L)
                    return sizeInBytes / 2 * 2
                }
            }
        }
        try {
            val activity = launchHome()
            val root = activity.window.decorView
            fun tap(label: Int) {
                val at: Rect = requireNotNull(findLabelled(root, activity.getString(label))) { "no ${activity.getString(label)}: ${labels(root)}" }
                tap(root, at.exactCenterX(), at.exactCenterY())
                settle(1_500)
            }
            tap(R.string.tap_to_start_buffer)
            settle(1_500)
            tap(R.string.record_all_memory)
            settle(1_500)
            val saved = getSharedMusicRecordingsDirectory().listFiles().orEmpty()
            assertTrue("a recording is written: ${saved.toList()}", saved.any { it.length() > 44 })
            // Capture stops here, so that no stop of it reaches the next test's main looper.
            tap(R.string.tap_to_pause_buffer)
        } finally {
            ShadowAudioRecord.clearSource()
        }
    }
}
