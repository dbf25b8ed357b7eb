package app.garravan.reverb

import android.content.ActivityNotFoundException

internal class NativeSettingsSectionsRecordingExternalSyntheticLambda1(
    private val sections: NativeSettingsSections,
    private val recording: NativeSettingsSectionsRecording,
    private val classId: Byte
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId.toInt()) {
            0 -> {
                val mode = value as ChannelMode
                val owner = sections.owner
                val activation = recording.activation
                if (owner.acceptsInput(activation)) {
                    val snapshot = owner.snapshot.copy(channelMode = mode)
                    // The audio options are rebuilt from the new channel mode before the edit,
                    // because audioState builds the channel, rate, source and route lists from
                    // owner.audioOptions.
                    owner.audioOptions = nativeSettingsAudioOptions(snapshot, owner.routes)
                    owner.editSnapshot(snapshot)
                }
            }

            1 -> {
                val enabled = value as Boolean
                val owner = sections.owner
                val activation = recording.activation
                val context = owner.context
                // Both directions need the saved choice to be loaded. Turning auto-start on is
                // also refused while a save is running, but turning it off is not.
                if (owner.featureInputReady(activation) && owner.autoStartChoice.loaded
                    && (!enabled || !owner.autoStartChoice.saving)
                ) {
                    // Any earlier pending permission request is dropped first, so at most one
                    // stays recorded.
                    owner.cancelAutoStartPermissionRequest()
                    if (enabled) {
                        // When enabling without overlay access, the activation is stored as the
                        // pending request and the overlay screen opens. The method then returns
                        // without writing autoStart. If the screen cannot open, the pending
                        // request is cancelled and an error is shown.
                        if (!overlayAvailable(context)) {
                            owner.autoStartPermissionRequest = activation
                            owner.notifyChanged()
                            try {
                                context.startActivity(overlayReviewIntent(context))
                            } catch (e: ActivityNotFoundException) {
                                owner.cancelAutoStartPermissionRequest()
                                owner.feedback(R.string.settings_restart_access_failed, e)
                            } catch (e: SecurityException) {
                                owner.cancelAutoStartPermissionRequest()
                                owner.feedback(R.string.settings_restart_access_failed, e)
                            }
                            return
                        }
                    }
                    // This line is reached when disabling, or when enabling with overlay access
                    // already available.
                    owner.editSnapshot(owner.snapshot.copy(autoStartAfterRestart = enabled))
                }
            }

            2 -> {
                val format = value as PcmSampleFormat
                val owner = sections.owner
                val activation = recording.activation
                if (owner.acceptsInput(activation)) {
                    owner.editResolvedAudio(owner.snapshot.copy(sampleFormat = format))
                }
            }

            3 -> {
                val rate = value as Int
                val owner = sections.owner
                val activation = recording.activation
                if (owner.acceptsInput(activation)) {
                    owner.editSnapshot(owner.snapshot.copy(sampleRate = rate))
                }
            }

            4 -> {
                val mode = value as AudioSourceMode
                val owner = sections.owner
                val activation = recording.activation
                if (owner.acceptsInput(activation)) {
                    owner.editResolvedAudio(owner.snapshot.copy(source = mode))
                }
            }

            5 -> {
                val mode = value as InputRouteMode
                val owner = sections.owner
                val activation = recording.activation
                if (owner.acceptsInput(activation)) {
                    owner.editResolvedAudio(owner.snapshot.copy(route = mode))
                }
            }

            6 -> {
                val flac = value as Boolean
                val owner = sections.owner
                val activation = recording.activation
                if (owner.featureInputReady(activation)) {
                    // true selects FLAC and false selects WAV. This edit goes straight to
                    // draft.edited with true as the second argument, unlike the other controls.
                    val snapshot = owner.snapshot.copy(format = if (flac) ExportFormat.FLAC else ExportFormat.WAV)
                    val draft = owner.draft
                    draft.edited(draft.state.displayed.copy(snapshot = snapshot), true)
                }
            }

            7 -> {
                val level = value as Int
                val owner = sections.owner
                val activation = recording.activation
                if (owner.featureInputReady(activation)) {
                    // The compression level is stored exactly as the control reports it. No range
                    // check happens here.
                    owner.editSnapshot(owner.snapshot.copy(flacCompression = level))
                }
            }

            else -> {
                // classId 8 and any other value switch quick save.
                val enabled = value as Boolean
                val owner = sections.owner
                val activation = recording.activation
                if (owner.featureInputReady(activation)) {
                    owner.editSnapshot(owner.snapshot.copy(quickSaveEnabled = enabled))
                }
            }
        }
    }
}
