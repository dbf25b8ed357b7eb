/*
 * Checks a settings draft before saving and returns either a feedback message, errors for one or
 * both retention fields, or a draft that holds the resolved retention times. The checks run in a
 * fixed order, and the first failure returns, so only one check's errors are reported at a time.
 * The checks cover the FLAC sample format, whether the time and size texts parse, sample rate and
 * codec support, a one-frame minimum size, and whether any buffer is enabled. The default
 * isCodecSupported can be replaced with another predicate.
 */
package app.garravan.reverb

internal fun validateNativeSettingsSave(
    persisted: SettingsSnapshot,
    draft: SettingsUiDraft,
    isCodecSupported: (ExportFormat, ExportCodec, Int, ChannelMode) -> Boolean = RecorderPreferences::isCodecSupported,
): NativeSettingsSaveValidation {
    val snapshot = draft.snapshot
    // checkNotNull throws IllegalStateException when format or channel mode is unset, so callers
    // must fill both before saving.
    val format = checkNotNull(snapshot.format)
    val channelMode = checkNotNull(snapshot.channelMode)
    val effectiveSampleFormat = snapshot.sampleFormat
    // This only applies when the format changes to FLAC, so a FLAC setting that is already saved
    // is not checked again here.
    if (
        format != persisted.format &&
        format == ExportFormat.FLAC &&
        effectiveSampleFormat != PcmSampleFormat.PCM_16
    ) {
        return NativeSettingsSaveValidation(feedback = R.string.flac_pcm_required)
    }
    // In TIME mode the trimmed text typed by the user wins; in any other mode the stored time is
    // kept unchanged.
    val oneShotRequestedTime = if (snapshot.retentionMode == RetentionMode.TIME) {
        parseRetentionTimeSeconds(draft.oneShotTimeText.trim())
    } else {
        snapshot.oneShotRetentionTime
    }
    // A null value means the text did not parse. A negative value is rejected, but zero passes
    // here and is judged by the buffer-required check below.
    if (oneShotRequestedTime == null || oneShotRequestedTime < 0) {
        return NativeSettingsSaveValidation(
            errors = NativeSettingsRetentionErrors(oneShotTime = R.string.retention_time_invalid),
        )
    }
    val loopingRequestedTime = if (snapshot.retentionMode == RetentionMode.TIME) {
        parseRetentionTimeSeconds(draft.loopingTimeText.trim())
    } else {
        snapshot.loopingRetentionTime
    }
    if (loopingRequestedTime == null || loopingRequestedTime < 0) {
        return NativeSettingsSaveValidation(
            errors = NativeSettingsRetentionErrors(loopingTime = R.string.retention_time_invalid),
        )
    }
    var oneShotRequestedSizeBytes = snapshot.oneShotRetentionSizeBytes
    var loopingRequestedSizeBytes = snapshot.loopingRetentionSizeBytes
    // The MiB values are only checked for parsing and sign; the byte limits below come from the
    // snapshot's byte fields.
    if (snapshot.retentionMode == RetentionMode.SIZE) {
        val oneShotSizeMiB = parseRetentionSizeMib(draft.oneShotSizeText.trim())
        if (oneShotSizeMiB == null || oneShotSizeMiB < 0.0) {
            return NativeSettingsSaveValidation(
                errors = NativeSettingsRetentionErrors(oneShotSize = R.string.custom_memory_size_invalid),
            )
        }
        val loopingSizeMiB = parseRetentionSizeMib(draft.loopingSizeText.trim())
        if (loopingSizeMiB == null || loopingSizeMiB < 0.0) {
            return NativeSettingsSaveValidation(
                errors = NativeSettingsRetentionErrors(loopingSize = R.string.custom_memory_size_invalid),
            )
        }
    }
    val sampleRate = snapshot.sampleRate
    // This returns a result built from defaults and skips the frame-size and buffer-required
    // checks.
    if (sampleRate <= 0) return NativeSettingsSaveValidation()
    if (!isCodecSupported(format, ExportCodec.PCM_16, sampleRate, channelMode)) {
        return NativeSettingsSaveValidation()
    }
    if (snapshot.retentionMode == RetentionMode.SIZE) {
        // A custom size must hold at least one frame.
        val minimumValidCustomSize = channelMode.channelCount.toLong() * effectiveSampleFormat.bytesPerSample
        // A size of zero is exempt and reaches the buffer-required check below as a disabled
        // buffer.
        if (oneShotRequestedSizeBytes != 0L && oneShotRequestedSizeBytes < minimumValidCustomSize) {
            return NativeSettingsSaveValidation(
                errors = NativeSettingsRetentionErrors(oneShotSize = R.string.custom_memory_size_invalid),
            )
        }
        if (loopingRequestedSizeBytes != 0L && loopingRequestedSizeBytes < minimumValidCustomSize) {
            return NativeSettingsSaveValidation(
                errors = NativeSettingsRetentionErrors(loopingSize = R.string.custom_memory_size_invalid),
            )
        }
    }
    // The when must be exhaustive, so adding a RetentionMode value forces an update here and
    // below.
    val oneShotResult = when (snapshot.retentionMode) {
        RetentionMode.SIZE -> oneShotRequestedSizeBytes > 0
        RetentionMode.TIME -> oneShotRequestedTime > 0
    }
    val loopingResult = when (snapshot.retentionMode) {
        RetentionMode.SIZE -> loopingRequestedSizeBytes > 0
        RetentionMode.TIME -> loopingRequestedTime > 0
    }
    // One buffer set to zero is allowed; both set to zero flag both fields of the active mode.
    if (!oneShotResult && !loopingResult) {
        return NativeSettingsSaveValidation(
            errors = if (snapshot.retentionMode == RetentionMode.TIME) {
                NativeSettingsRetentionErrors(
                    oneShotTime = R.string.buffer_required,
                    loopingTime = R.string.buffer_required,
                )
            } else {
                NativeSettingsRetentionErrors(
                    oneShotSize = R.string.buffer_required,
                    loopingSize = R.string.buffer_required,
                )
            },
        )
    }
    // Only the resolved times are written back, while the size fields keep their snapshot values.
    return NativeSettingsSaveValidation(
        draft = draft.copy(
            snapshot = snapshot.copy(
                oneShotRetentionTime = oneShotRequestedTime,
                loopingRetentionTime = loopingRequestedTime,
            ),
        ),
    )
}
