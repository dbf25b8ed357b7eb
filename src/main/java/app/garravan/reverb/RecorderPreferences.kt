/*
 * The recorder's stored settings, kept in one SharedPreferences file so they survive restarts of
 * the app. Each getConfigured/current reader returns the stored choice, or the default when the
 * key is missing or holds an unknown code. The rest are the sizes and limits that follow from a
 * capture format: bytes per second, the longest output a container can hold, and the labels the
 * settings show for sample rates and durations. The durable-preference helpers below capture a
 * key's raw value, with whether it was present at all, so a failed commit can write it back.
 */
package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import garravan.ui.common.DropdownGroupKt
import java.io.IOException
import java.util.Locale

object RecorderPreferences {
    private const val FILE_NAME = "recorder_preferences"
    private const val DEFAULT_SAMPLE_RATE = 48_000
    private const val DEFAULT_FLAC_COMPRESSION = 5
    internal const val DEFAULT_QUICK_SAVE_SECONDS = 120
    private const val DEFAULT_ONE_SHOT_SECONDS = 600
    private const val DEFAULT_LOOPING_SECONDS = 300

    // A WAV file's RIFF sizes are 32-bit, so its data chunk ends at 4 GiB less the 44-byte header.
    private const val WAV_MAX_DATA_BYTES = 0xFFFF_FFFFL - 44L

    // FLAC's STREAMINFO counts total samples in 36 bits.
    private const val FLAC_MAX_FRAMES = (1L shl 36) - 1L

    @JvmField
    val STANDARD_SAMPLE_RATES: List<Int> = listOf(8_000, 11_025, 16_000, 22_050, 32_000, 44_100, 48_000, 88_200, 96_000)

    @JvmStatic
    fun getRecorderPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    private fun preferences(context: Context) = getRecorderPreferences(context)

    @JvmStatic
    fun getConfiguredOutputFormat(context: Context): ExportFormat =
        ExportFormat.fromStorageCode(preferences(context).safeInt(PrefKey.OUTPUT_FORMAT, -1)) ?: ExportFormat.WAV

    @JvmStatic
    fun getConfiguredThemeMode(context: Context): AppThemeMode {
        val code = preferences(context).safeInt(PrefKey.THEME_MODE, -1)
        return AppThemeMode.entries.firstOrNull { it.storageCode == code } ?: AppThemeMode.SYSTEM
    }

    @JvmStatic
    fun getConfiguredFlacCompression(context: Context): Int =
        preferences(context).safeInt(PrefKey.FLAC_COMPRESSION_LEVEL, DEFAULT_FLAC_COMPRESSION).coerceIn(0, 8)

    /** A buffer is on while its length in the retention mode in use (time or size) is above 0. */
    @JvmStatic
    fun getConfiguredBufferAvailability(context: Context): ConfiguredBufferAvailability {
        val retention = retentionConfigurationForRead(context)
        val bySize = retention.mode == RetentionMode.SIZE
        return ConfiguredBufferAvailability(
            (if (bySize) retention.oneShotSizeBytes else retention.oneShotSeconds) > 0L,
            (if (bySize) retention.loopingSizeBytes else retention.loopingSeconds) > 0L,
        )
    }

    /**
     * Writes both buffers' lengths in one commit, as Settings does: 0 for a buffer turned off, the
     * default for one turned on whose length is 0; true when the commit reached storage.
     */
    internal fun setBufferAvailability(context: Context, oneShotEnabled: Boolean, loopingEnabled: Boolean): Boolean {
        val stored = retentionConfigurationForRead(context)
        val defaults = PcmNormalizer.defaultRetentionConfiguration()
        fun length(enabled: Boolean, value: Long, default: Long) = if (!enabled) 0L else value.takeIf { it > 0L } ?: default
        val retention = RetentionConfiguration(
            stored.mode,
            length(oneShotEnabled, stored.oneShotSeconds, defaults.oneShotSeconds),
            length(oneShotEnabled, stored.oneShotSizeBytes, defaults.oneShotSizeBytes),
            length(loopingEnabled, stored.loopingSeconds, defaults.loopingSeconds),
            length(loopingEnabled, stored.loopingSizeBytes, defaults.loopingSizeBytes),
        )
        PcmNormalizer.persistRetentionConfiguration(context, retention, null)
        return preferences(context).edit().putRetention(retention).commit()
    }

    @JvmStatic
    fun getConfiguredSampleRate(context: Context): Int =
        preferences(context).safeInt(PrefKey.SAMPLE_RATE, DEFAULT_SAMPLE_RATE).takeIf { it > 0 } ?: DEFAULT_SAMPLE_RATE

    @JvmStatic
    fun getConfiguredPcmSampleFormat(context: Context): PcmSampleFormat =
        PcmSampleFormat.fromStorageCode(preferences(context).safeInt(PrefKey.PCM_SAMPLE_FORMAT, -1)) ?: PcmSampleFormat.PCM_16

    @JvmStatic
    fun getConfiguredInputRouteMode(context: Context): InputRouteMode =
        InputRouteMode.fromStorageCode(preferences(context).safeInt(PrefKey.INPUT_ROUTE, -1)) ?: InputRouteMode.AUTO

    @JvmStatic
    fun getConfiguredChannelMode(context: Context): ChannelMode =
        ChannelMode.fromStorageCode(preferences(context).safeInt(PrefKey.CHANNEL_MODE, -1)) ?: ChannelMode.MONO

    @JvmStatic
    fun getConfiguredAudioSourceMode(context: Context): AudioSourceMode {
        val code = preferences(context).safeInt(PrefKey.AUDIO_SOURCE, -1)
        return AudioSourceMode.eligibleModes.firstOrNull { it.storageCode == code } ?: AudioSourceMode.MIC
    }

    @JvmStatic
    fun currentOneShotRetentionSeconds(context: Context): Int =
        preferences(context).safeLong(PrefKey.ONE_SHOT_RETENTION_SECONDS, DEFAULT_ONE_SHOT_SECONDS.toLong())
            .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    @JvmStatic
    fun currentRetentionSeconds(context: Context): Int =
        preferences(context).safeLong(PrefKey.RETENTION_SECONDS, DEFAULT_LOOPING_SECONDS.toLong())
            .coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    @JvmStatic
    fun currentOneShotRetentionSizeBytes(context: Context): Long =
        preferences(context).safeLong(
            PrefKey.ONE_SHOT_AUDIO_MEMORY_SIZE,
            bytesForRetentionSeconds(getConfiguredSampleRate(context), getConfiguredChannelMode(context).channelCount,
                DEFAULT_ONE_SHOT_SECONDS, getConfiguredPcmSampleFormat(context)),
        )

    @JvmStatic
    fun currentRetentionSizeBytes(context: Context): Long =
        preferences(context).safeLong(
            PrefKey.AUDIO_MEMORY_SIZE,
            bytesForRetentionSeconds(getConfiguredSampleRate(context), getConfiguredChannelMode(context).channelCount,
                DEFAULT_LOOPING_SECONDS, getConfiguredPcmSampleFormat(context)),
        )

    @JvmStatic
    fun currentSampleFormat(context: Context): PcmSampleFormat = getConfiguredPcmSampleFormat(context)

    @JvmStatic
    fun currentFlacCompression(context: Context): Int = getConfiguredFlacCompression(context)

    @JvmStatic
    fun currentSource(context: Context): AudioSourceMode = getConfiguredAudioSourceMode(context)

    @JvmStatic
    fun currentChannelMode(context: Context): ChannelMode = getConfiguredChannelMode(context)

    @JvmStatic
    fun currentRoute(context: Context): InputRouteMode = getConfiguredInputRouteMode(context)

    @JvmStatic
    fun currentSampleRate(context: Context): Int = getConfiguredSampleRate(context)

    /** The chosen document tree for saves, or null for the default folder. */
    @JvmStatic
    fun currentExportDirectoryUri(context: Context): Uri? =
        preferences(context).safeString(PrefKey.EXPORT_DIRECTORY_URI)?.takeIf { it.isNotBlank() }?.let(Uri::parse)

    @JvmStatic
    fun isQuickSaveEnabled(context: Context): Boolean = preferences(context).safeBoolean(PrefKey.QUICK_SAVE_ENABLED, true)

    @JvmStatic
    fun quickSaveSeconds(context: Context): Int =
        preferences(context).safeInt(PrefKey.QUICK_SAVE_SECONDS, DEFAULT_QUICK_SAVE_SECONDS).takeIf { it > 0 }
            ?: DEFAULT_QUICK_SAVE_SECONDS

    @JvmStatic
    fun isWakeLockEnabled(context: Context): Boolean = preferences(context).safeBoolean(PrefKey.WAKE_LOCK_ENABLED, false)

    @JvmStatic
    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    /** The capture intent that survives restarts: whether to resume, and on which buffer. */
    @JvmStatic
    fun readDurableCaptureIntentPreferences(preferences: SharedPreferences): DurableCaptureIntentPreferences =
        DurableCaptureIntentPreferences(
            preferences.safeBoolean(PrefKey.DURABLE_LISTENING_INTENT, false),
            ReverbService.BufferSlot.fromStorageCode(preferences.safeInt(PrefKey.CAPTURE_BUFFER_SLOT, Int.MIN_VALUE)),
        )

    /** Stores the capture intent when capture starts or stops; the buffer stays remembered after a stop. */
    @JvmStatic
    fun writeDurableCaptureIntentPreferences(context: Context, intent: DurableCaptureIntentPreferences) {
        val editor = preferences(context).edit().putBoolean(PrefKey.DURABLE_LISTENING_INTENT, intent.enabled)
        intent.bufferSlot?.let { editor.putInt(PrefKey.CAPTURE_BUFFER_SLOT, if (it.storageCode) 1 else 0) }
        editor.apply()
    }

    /** The keys under which the last range export of buffer keeps its selection length and end offset. */
    @JvmStatic
    fun rememberedRangeExportKeys(buffer: ReverbService.BufferSlot): Pair<String, String> =
        "RANGE_EXPORT_${buffer.name}_SELECTION_MILLIS" to "RANGE_EXPORT_${buffer.name}_END_OFFSET_MILLIS"

    /** Only the built-in microphone can be pinned, so it is offered when the device has one. */
    @JvmStatic
    fun supportedInputRouteModes(context: Context): List<InputRouteMode> {
        val devices = runCatching {
            context.getSystemService(AudioManager::class.java)?.getDevices(AudioManager.GET_DEVICES_INPUTS)
        }.getOrNull().orEmpty()
        return if (devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }) {
            InputRouteMode.entries
        } else {
            listOf(InputRouteMode.AUTO)
        }
    }

    /** The preferred rate first, then the other positive rates in ascending order, each once. */
    @JvmStatic
    fun orderSampleRatesByPreference(rates: List<Int>, preferredRate: Int): List<Int> {
        val others = rates.filter { it > 0 && it != preferredRate }.distinct().sorted()
        return if (preferredRate > 0 && preferredRate in rates) listOf(preferredRate) + others else others
    }

    /** WAV takes any positive rate; FLAC's STREAMINFO holds rates up to 655350 Hz and 8 channels. */
    @JvmStatic
    fun isCodecSupported(format: ExportFormat, codec: ExportCodec, sampleRate: Int, channelMode: ChannelMode): Boolean =
        codec == ExportCodec.PCM_16 && sampleRate > 0 && when (format) {
            ExportFormat.WAV -> true
            ExportFormat.FLAC -> sampleRate <= 655_350 && channelMode.channelCount in 1..8
        }

    @JvmStatic
    fun bytesPerSecond(sampleRate: Int, channelCount: Int, sampleFormat: PcmSampleFormat): Long =
        sampleRate.coerceAtLeast(0).toLong() * channelCount.coerceAtLeast(0) * sampleFormat.bytesPerSample

    @JvmStatic
    fun bytesForRetentionSeconds(sampleRate: Int, channelCount: Int, seconds: Int, sampleFormat: PcmSampleFormat): Long =
        bytesPerSecond(sampleRate, channelCount, sampleFormat) * seconds.coerceAtLeast(0)

    /**
     * The most frames one output of format can hold: a WAV data chunk is limited to 32-bit sizes,
     * and FLAC to its 36-bit sample count. FLAC output is always 16-bit.
     */
    @JvmStatic
    fun exportFrameLimit(
        sampleRate: Int,
        channelCount: Int,
        codec: ExportCodec,
        format: ExportFormat,
        sampleFormat: PcmSampleFormat,
    ): Long {
        require(sampleRate > 0 && channelCount > 0)
        return when (format) {
            ExportFormat.WAV -> WAV_MAX_DATA_BYTES / (channelCount.toLong() * sampleFormat.bytesPerSample)
            ExportFormat.FLAC -> FLAC_MAX_FRAMES
        }
    }

    @JvmStatic
    fun exportDurationLimitExactSeconds(
        sampleRate: Int,
        channelCount: Int,
        codec: ExportCodec,
        format: ExportFormat,
        sampleFormat: PcmSampleFormat,
    ): Double = exportFrameLimit(sampleRate, channelCount, codec, format, sampleFormat).toDouble() / sampleRate

    /** For example 48000 gives "48 kHz" and 44100 gives "44.1 kHz". */
    @JvmStatic
    fun sampleRateLabel(sampleRate: Int): String {
        val kilohertz = sampleRate / 1000.0
        val text = if (sampleRate % 1000 == 0) {
            (sampleRate / 1000).toString()
        } else {
            String.format(Locale.ROOT, "%.3f", kilohertz).trimEnd('0').trimEnd('.')
        }
        return "$text kHz"
    }

    @JvmStatic
    fun formatDurationInput(seconds: Int): String = DropdownGroupKt.formatDurationInput(seconds.toLong())

    @JvmStatic
    fun formatDurationInput(seconds: Long): String = DropdownGroupKt.formatDurationInput(seconds)

    /**
     * Writes the buffers chosen in onboarding and completes the onboarding audio choices; on a
     * failed read-back the stored one-shot flag is kept and the original audio restored.
     */
    internal fun commitOnboardingChoices(
        application: Context,
        oneShot: Boolean,
        looping: Boolean,
        originalAudio: OnboardingAudioSelection,
        selectedAudio: OnboardingAudioSelection,
    ): Boolean {
        RecorderBufferPreferences.setBuffers(application, oneShot, looping)
        if (RecorderBufferPreferences.getBufferConfiguration(application) == ConfiguredBufferAvailability(oneShot, looping) &&
            completeOnboardingPersisted(application, originalAudio, selectedAudio)
        ) {
            return true
        }
        val recordedOneShot = RecorderBufferPreferences.getBufferConfiguration(application).oneShotEnabled
        RecorderBufferPreferences.setBuffers(application, recordedOneShot, looping)
        return RecorderBufferPreferences.getBufferConfiguration(application) ==
            ConfiguredBufferAvailability(recordedOneShot, looping) &&
            AudioEffectPreferences.restore(application, originalAudio) &&
            OnboardingCompletePreferences.markCompleted(application, originalAudio.outputCompressionEnabled)
    }
}

/** The stored Int, or default when the key is missing or holds another type. */
fun SharedPreferences.safeInt(key: String, default: Int): Int = (all[key] as? Int) ?: default

/** The stored Long, or default when the key is missing or holds another type; an Int widens. */
fun SharedPreferences.safeLong(key: String, default: Long): Long =
    when (val value = all[key]) {
        is Long -> value
        is Int -> value.toLong()
        else -> default
    }

fun SharedPreferences.safeBoolean(key: String, default: Boolean): Boolean = (all[key] as? Boolean) ?: default

fun SharedPreferences.safeString(key: String): String? = all[key] as? String

/** The raw stored value of key and whether the key was present. */
internal fun Map<String, *>.durablePreferenceValueSnapshot(key: String): DurablePreferenceValueSnapshot =
    DurablePreferenceValueSnapshot(this[key], containsKey(key))

/** Stages snapshot back under key: an absent snapshot removes the key. */
internal fun SharedPreferences.Editor.restoreDurablePreferenceValue(
    key: String,
    snapshot: DurablePreferenceValueSnapshot,
): SharedPreferences.Editor {
    if (!snapshot.present) return remove(key)
    @Suppress("UNCHECKED_CAST")
    return when (val value = snapshot.value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is Set<*> -> putStringSet(key, value as Set<String>)
        else -> remove(key)
    }
}

/** True when writing snapshot back restores exactly what was stored. */
internal fun durablePreferenceSnapshotIsExactlyRestorable(snapshot: DurablePreferenceValueSnapshot): Boolean {
    if (!snapshot.present) return true
    return when (val value = snapshot.value) {
        is Boolean, is Int, is Long, is Float, is String -> true
        is Set<*> -> value.all { it is String }
        else -> false
    }
}

/** The string set stored under key (empty when absent); any other stored type is an error. */
@Throws(IOException::class)
internal fun requireDurableStringSet(preferences: SharedPreferences, key: String): Set<String> {
    val value = preferences.all[key] ?: return emptySet()
    if (value !is Set<*> || value.any { it !is String }) throw IOException("Preference $key is not a string set")
    @Suppress("UNCHECKED_CAST")
    return HashSet(value as Set<String>)
}

/** Puts a retention configuration's mode, four lengths and digest, as the settings store them. */
internal fun SharedPreferences.Editor.putRetention(retention: RetentionConfiguration): SharedPreferences.Editor =
    putInt(PrefKey.RETENTION_MODE, if (retention.mode.storageCode) 1 else 0)
        .putLong(PrefKey.ONE_SHOT_RETENTION_SECONDS, retention.oneShotSeconds)
        .putLong(PrefKey.ONE_SHOT_AUDIO_MEMORY_SIZE, retention.oneShotSizeBytes)
        .putLong(PrefKey.RETENTION_SECONDS, retention.loopingSeconds)
        .putLong(PrefKey.AUDIO_MEMORY_SIZE, retention.loopingSizeBytes)
        .putString(PrefKey.RETENTION_CONFIG_DIGEST, retentionConfigurationDigest(retention))
