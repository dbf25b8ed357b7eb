/*
 * Builds the recording settings section from five child views (audio choices, FLAC compression, a
 * warning paragraph, the silence gate and quick-save notification) and keeps them in step with the
 * owner's draft state. Initial child states are computed during construction. Each bind recomputes
 * every state, pushes it into its child and then signals a structure change. User edits flow back
 * through the owner's select and update methods. Decoded silence gate and histogram objects are
 * cached against their raw strings. Closing unregisters the section from the shared recordings
 * list before closing the four closeable children.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeSettingsSection
import app.garravan.reverb.nativeui.ReverbParagraphStyles
import app.garravan.reverb.nativeui.ReverbTextRole
import app.garravan.reverb.nativeui.SettingsAudioChoicesSection
import app.garravan.reverb.nativeui.SettingsAudioChoicesState
import app.garravan.reverb.nativeui.SettingsAudioSelections
import app.garravan.reverb.nativeui.SettingsNotificationSaveState
import app.garravan.reverb.nativeui.SettingsNotificationSaveView
import app.garravan.reverb.nativeui.SettingsOutputCompressionState
import app.garravan.reverb.nativeui.SettingsOutputCompressionView
import app.garravan.reverb.nativeui.SettingsRecordingSection
import app.garravan.reverb.nativeui.SettingsSilenceState
import app.garravan.reverb.nativeui.SettingsSilenceView
import kotlin.collections.emptySet
import kotlin.ranges.coerceIn

class Recording(private val sections: NativeSettingsSections) : NativeSettingsSection {
    private var activation: Any? = sections.owner.draft.state.activation
    /**
     * Raw gate string last decoded by silenceState. It starts null, so the first silenceState call
     * re-decodes unless the displayed gate string is also null, in which case silence keeps the
     * value decoded from the owner's snapshot.
     */
    private var silenceRaw: String? = null
    private var silence: SilenceGateConfig? = decodeSilenceGate(sections.owner.snapshot.silenceGate)
    /**
     * Cached the same way as the gate; histogram stays null until silenceState sees a differing
     * raw histogram string.
     */
    private var histogramRaw: String? = null
    private var histogram: SilenceCalibrationHistogram? = null
    /**
     * selectFlacBits maps a bit depth back to the first PcmSampleFormat entry with that
     * bitsPerSample; first throws NoSuchElementException if no entry matches.
     */
    private val choices = SettingsAudioChoicesSection(
        context = sections.context,
        labelStyle = ReverbParagraphStyles.get(ReverbTextRole.BODY_SMALL),
        menuTextStyle = ReverbParagraphStyles.get(ReverbTextRole.BODY_LARGE),
        fieldTextStyle = ReverbParagraphStyles.get(ReverbTextRole.LABEL_LARGE),
        textDensity = sections.environment().textDensity,
        sharedFontResolver = sections.environment().sharedFontResolver,
        state = audioState(),
        palette = sections.environment().palette,
        selections = SettingsAudioSelections(
            selectMode = sections.owner::selectChannelMode,
            selectFlacBits = { bits ->
                sections.owner.selectSampleFormat(PcmSampleFormat.entries.first { it.bitsPerSample == bits })
            },
            selectRate = sections.owner::selectSampleRate,
            selectSource = sections.owner::selectInputSource,
            selectRoute = sections.owner::selectInputRoute
        ),
        frames = sections.frames,
        ownerScope = sections.animationScope,
        inputRoot = sections.inputRoot
    )
    private val compression = SettingsOutputCompressionView(
        context = sections.context,
        initialState = compressionState(),
        environment = sections.environment(),
        inputRoot = sections.inputRoot,
        ownerScope = sections.animationScope,
        parentInterested = sections.parentInterested,
        startDrag = sections.dragFrames::start,
        selectLevel = { level ->
            val state = sections.owner.draft.state
            if (state.active && state.interactionReady && !state.persisting) {
                // Reached only when the draft is active, interaction-ready and not persisting; in
                // any other state the chosen level is dropped without reaching the owner.
                sections.owner.selectFlacCompression(level)
            }
        }
    )
    /**
     * Error-coloured paragraph built from the flac_pcm_required string; bind re-applies its style
     * with the current palette.
     */
    private val warning = sections.environment().paragraph(
        sections.context,
        sections.context.getString(R.string.flac_pcm_required),
        ReverbTextRole.BODY_SMALL,
        sections.environment().palette.error
    )
    /**
     * Named arguments are evaluated in the order written, so silenceState() refreshes silence
     * before silenceActions() captures it.
     */
    private val skip = SettingsSilenceView(
        context = sections.context,
        initialState = silenceState(),
        environment = sections.environment(),
        inputRoot = sections.inputRoot,
        ownerScope = sections.animationScope,
        actions = silenceActions()
    )
    /**
     * onChange applies the view's transform to the current enabled flag.
     * MonitoringNotificationPreferences then reconciles enabled and seconds together, and both are
     * written in one snapshot update that also flushes the notification duration.
     */
    private val notification = SettingsNotificationSaveView(
        context = sections.context,
        initialState = notificationState(),
        environment = sections.environment(),
        inputRoot = sections.inputRoot,
        lifecycle = sections.lifecycle,
        interaction = sections.owner.notificationDurationInteraction,
        onChange = { transform ->
            sections.owner.updateSnapshot({ snapshot ->
                val change = MonitoringNotificationPreferences.changePendingQuickSaveEnabled(
                    snapshot.quickSaveEnabled,
                    snapshot.quickSaveSeconds,
                    transform(snapshot.quickSaveEnabled)
                )
                // Seconds is taken from the change result rather than the old snapshot, so any
                // adjustment made alongside the toggle is kept.
                snapshot.copy(
                    quickSaveEnabled = change.enabled,
                    quickSaveSeconds = change.seconds
                )
            }, flushNotificationDuration = true)
        },
        onSecondsChange = sections.owner::notificationSecondsChanged,
        readEditRevision = sections.owner::notificationEditRevision
    )
    override fun getView() = view
    /**
     * Declared after the children it composes, because Kotlin runs property initialisers in
     * declaration order.
     */
    private val view = SettingsRecordingSection(
        context = sections.context,
        choicesSection = choices,
        compressionSection = compression,
        warningSection = warning,
        silenceSection = skip,
        notificationSection = notification,
        environment = sections.environment()
    )

    /**
     * Reads the owner's snapshot, not the draft's displayed one. requireNotNull throws
     * IllegalArgumentException if channel mode, source or route is unset. No audio actions are
     * ever offered here.
     */
    private fun audioState(): SettingsAudioChoicesState {
        val snapshot = sections.owner.snapshot
        return SettingsAudioChoicesState(
            channelMode = requireNotNull(snapshot.channelMode),
            channelModes = sections.owner.audioOptions.channels,
            sampleFormat = snapshot.sampleFormat,
            sampleFormats = PcmSampleFormat.entries,
            sampleRate = snapshot.sampleRate,
            sampleRates = sections.owner.audioOptions.rates,
            source = requireNotNull(snapshot.source),
            sources = sections.owner.audioOptions.sources,
            route = requireNotNull(snapshot.route),
            routes = sections.owner.audioOptions.routes,
            audioActions = emptySet()
        )
    }

    /**
     * Compression is enabled only when the displayed format is FLAC, and it is interactive only
     * while the draft is ready and not persisting.
     */
    private fun compressionState(): SettingsOutputCompressionState {
        sections.owner.draft.state.let { state ->
            val settings = state.displayed.snapshot
            return SettingsOutputCompressionState(
                level = settings.flacCompression,
                enabled = settings.format == ExportFormat.FLAC,
                interactionReady = state.interactionReady && !state.persisting
            )
        }
    }

    /**
     * maxSeconds is the exact export duration limit for the displayed rate, channel count, format
     * and sample format with a PCM_16 codec, converted to Int and clamped to 1..86400. For
     * example, a limit of 100000 becomes 86400 and a limit of 0 becomes 1.
     */
    private fun notificationState(): SettingsNotificationSaveState {
        val state = sections.owner.draft.state
        val settings = state.displayed.snapshot
        return SettingsNotificationSaveState(
            enabled = settings.quickSaveEnabled,
            seconds = settings.quickSaveSeconds,
            maxSeconds = RecorderPreferences.exportDurationLimitExactSeconds(
                settings.sampleRate,
                requireNotNull(settings.channelMode).channelCount,
                ExportCodec.PCM_16,
                requireNotNull(settings.format),
                settings.sampleFormat
            ).toInt().coerceIn(1, 86400),
            interactionReady = state.interactionReady && !state.persisting,
            editRevision = state.editRevision
        )
    }

    /**
     * Re-decodes the gate and the histogram only when their raw strings differ from the last call,
     * so repeated binds reuse the cached objects.
     */
    private fun silenceState(): SettingsSilenceState {
        val state = sections.owner.draft.state
        val settings = state.displayed.snapshot
        if (silenceRaw != settings.silenceGate) {
            silenceRaw = settings.silenceGate
            silence = decodeSilenceGate(settings.silenceGate)
        }
        if (histogramRaw != settings.silenceHistogram) {
            histogramRaw = settings.silenceHistogram
            histogram = decodeSilenceCalibrationHistogram(settings.silenceHistogram)
        }
        // Histogram bars are shown only if the histogram was recorded for this same calibration
        // input. The saved gate counts as matching only when the baseline's input equals it.
        val input = settings.silenceCalibrationInput()
        // Running, holding, progress and error are read live from the calibration controller on
        // every call.
        val controller = sections.owner.calibrationBinding.controller
        // maximumThreshold is the smaller of 20000 and half the sample rate: 48000 Hz gives 20000,
        // and 16000 Hz gives 8000.
        return SettingsSilenceState(
            silence = silence,
            interactionReady = state.interactionReady && !state.persisting,
            maximumThreshold = minOf(20000, settings.sampleRate / 2),
            histogramBars = histogram?.takeIf { it.input == input }?.peaks,
            contextMatchesSavedGate =
                state.baseline.silenceCalibrationInput() == input,
            measuring = controller.running,
            holding = controller.holding,
            progress = controller.progress,
            error = controller.error,
            mustApplyError = sections.context.getString(R.string.silence_apply_input_first)
        )
    }

    /**
     * Captures the current activation, cached gate and edit revision in a new actions object. bind
     * builds it right after silenceState, so the captured gate matches the state just bound.
     */
    private fun silenceActions(): RecordingSilenceActions {
        val state = sections.owner.draft.state
        return RecordingSilenceActions(
            sections,
            state.activation,
            silence,
            state.editRevision
        )
    }

    /**
     * Order matters here: open menus are dismissed before choices is rebound, each child gets
     * freshly computed state, and structureChanged runs last.
     */
    override fun bind() {
        sections.owner.draft.state.let { state ->
            activation = state.activation
            val environment = sections.environment()
            // Once the draft is inactive, any open choice menus are dismissed; this is skipped
            // when choices is already closed.
            if (!state.active && !choices.closed) {
                // Dismiss every open menu, rethrowing the first failure with the rest suppressed.
                val menus = choices.menus
                var failure: Throwable? = null
                // Iterates a copy of the keys, so the loop is unaffected if dismiss changes the
                // sessions map.
                for (choice in menus.sessions.keys.toList()) {
                    try {
                        menus.dismiss(choice)
                    } catch (e: Throwable) {
                        if (failure == null) {
                            failure = e
                        } else if (failure !== e) {
                            failure.addSuppressed(e)
                        }
                    }
                }
                // A failed dismissal aborts the whole bind, so no child is rebound and
                // structureChanged is not called.
                if (failure != null) throw failure
            }
            choices.bind(audioState(), environment.palette)
            compression.bind(compressionState(), environment)
            environment.bindParagraphStyle(warning, ReverbTextRole.BODY_SMALL, environment.palette.error)
            skip.bind(silenceState(), environment, silenceActions())
            // These callbacks are reassigned on every bind, pointing the view at the owner's
            // current methods.
            notification.onSecondsChange = sections.owner::notificationSecondsChanged
            notification.readEditRevision = sections.owner::notificationEditRevision
            notification.onInteractionChanged = sections.owner::childInteractionChanged
            notification.bind(notificationState(), environment)
            val snapshot = sections.owner.snapshot
            // The flag is true only for FLAC output whose sample format is not PCM_16, read from
            // the owner's snapshot rather than the displayed draft.
            view.bind(
                environment,
                snapshot.format == ExportFormat.FLAC &&
                    snapshot.sampleFormat != PcmSampleFormat.PCM_16
            )
            sections.structureChanged()
        }
    }

    override fun close() {
        // Unregistered first, so the section leaves recordings even if a child's close throws.
        sections.recordings.remove(this)
        // Close every child, rethrowing the first failure with the rest suppressed.
        var failure: Throwable? = null
        for (closeable in listOf<AutoCloseable>(choices, compression, skip, notification)) {
            try {
                closeable.close()
            } catch (e: Throwable) {
                if (failure == null) {
                    failure = e
                } else if (failure !== e) {
                    failure.addSuppressed(e)
                }
            }
        }
        // The first failure is rethrown only after every child has had its close attempted.
        if (failure != null) throw failure
    }
}
