/*
 * Stand-in for the host (Robolectric), not the app's code: the host's media player. A phone's
 * MediaPlayer learns a recording's length from the file it is handed; Robolectric's MediaPlayer
 * shadow plays only a source it has been told of (ShadowMediaPlayer.addMediaInfo). register()
 * tells it of each file the app hands it, as it is handed (a path, a file: or a content: URI):
 * its duration read from the file's own WAV (fmt and data chunks) or FLAC (STREAMINFO) header,
 * prepared at once. Any other source stays unknown to it, as before. The shadow's own clock then
 * moves the position on while it plays and completes it at the end.
 */
package reverb.host

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object HostMediaPlayer {
    @JvmStatic
    fun register(context: Context) = ShadowMediaPlayer.setMediaInfoProvider { source ->
        runCatching { open(context, source)?.use { durationMillis(it.readNBytes(65_536)) } }.getOrNull()
            ?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
    }

    private fun open(context: Context, source: DataSource): InputStream? {
        val text = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val uri = Uri.parse(text)
        return when (uri.scheme) {
            null -> File(text).inputStream()
            "file" -> File(uri.path!!).inputStream()
            "content" -> context.contentResolver.openInputStream(uri)
            else -> null
        }
    }

    /** The duration in milliseconds that a WAV or FLAC header gives, or null for neither. */
    private fun durationMillis(header: ByteArray): Int? {
        val le = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        if (header.size >= 42 && le.getInt(0) == 0x43614c66) { // "fLaC", then STREAMINFO
            val packed = ByteBuffer.wrap(header).getLong(18)
            val rate = (packed ushr 44).toInt() and 0xfffff
            val frames = packed and 0xfffffffffL
            return if (rate > 0) (frames * 1000 / rate).toInt() else null
        }
        if (header.size < 12 || le.getInt(0) != 0x46464952 || le.getInt(8) != 0x45564157) return null // "RIFF", "WAVE"
        var position = 12
        var byteRate = 0
        while (position + 8 <= header.size) {
            val id = le.getInt(position)
            val size = le.getInt(position + 4)
            if (id == 0x20746d66 && position + 20 <= header.size) byteRate = le.getInt(position + 16) // "fmt "
            if (id == 0x61746164) return if (byteRate > 0) ((size.toLong() and 0xffffffffL) * 1000 / byteRate).toInt() else null // "data"
            position += 8 + size + (size and 1)
        }
        return null
    }
}
