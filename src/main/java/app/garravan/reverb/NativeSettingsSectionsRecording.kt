package app.garravan.reverb

import app.garravan.reverb.SettingsChildEditorPolicyKt.silenceCalibrationInput
import android.os.LocaleList
import android.view.View
import java.util.HashMap
import java.util.Objects
import garravan.ui.common.DropdownContent
import garravan.ui.common.DropdownField
import garravan.ui.common.DropdownGroup
import garravan.ui.common.SlotHolder4
import garravan.ui.common.ToggleRow
import garravan.ui.common.DropdownGroupKt.dropdownColors
import garravan.ui.reverb.ReverbTextSheet
import garravan.ui.reverb.settings.ReverbAudioActions
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.reverb.settings.ReverbAudioOptions
import garravan.ui.reverb.settings.ReverbNotificationSaveState
import garravan.ui.reverb.settings.ReverbOutputCompressionState
import garravan.ui.reverb.settings.ReverbOutputCompressionView
import garravan.ui.reverb.settings.ReverbRecordingPresentation
import garravan.ui.reverb.settings.ReverbRecordingSettingsView
import garravan.ui.reverb.settings.ReverbSettingsSection
import garravan.ui.reverb.settings.ReverbSettingsToggleRole
import app.garravan.reverb.nativeui.SettingsNotificationSaveView
import app.garravan.reverb.nativeui.SettingsSilenceState
import app.garravan.reverb.nativeui.SettingsSilenceView

class NativeSettingsSectionsRecording(sections: NativeSettingsSections) : ReverbSettingsSection {

    private var histogram: SilenceCalibrationHistogram? = null

    /**
     * This is the raw text the cached histogram was decoded from. silenceState decodes again only
     * when the snapshot's histogram text differs from it.
     */
    private var histogramRaw: String? = null

    /**
     * These are the locales the cached audio labels were resolved in. The field starts as null, so
     * the first audioState call records the current list.
     */
    private var optionLocales: LocaleList? = null

    /**
     * silence is decoded at construction, but this raw text starts as null. The first silenceState
     * call therefore decodes the gate once more, unless the gate text is itself null.
     */
    private var silenceRaw: String? = null

    private val sections: NativeSettingsSections = sections

    /**
     * The change handlers read this on every value change, and bind refreshes it from the draft.
     */
    var activation: Any = sections.owner.draft.state.activation

    private val translatedAudioLabels: HashMap<Int, String> = HashMap()

    /**
     * The rate-label provider fills this map. It is kept apart from the resource-keyed label
     * cache.
     */
    val sampleRateLabels: HashMap<Int, String> = HashMap()

    private var silence: SilenceGateConfig = decodeSilenceGate(sections.owner.snapshot.silenceGate)

    @JvmField internal val choices: ReverbAudioChoices

    @JvmField internal val compression: ReverbOutputCompressionView

    @JvmField internal val skip: SettingsSilenceView

    private val notification: SettingsNotificationSaveView

    private val autoStart: ReverbTextSheet

    @JvmField internal val view: ReverbRecordingSettingsView

    init {
        val owner = sections.owner
        val context = sections.context
        val theme = sections.environment().theme
        // Field initialisers above run before this block, so audioState can already use the label
        // caches while the children are not built yet.
        val audioState = this.audioState()
        // The handlers are created in the order channel mode (0), sample format (2), sample rate
        // (3), source (4) and route (5).
        val actions = ReverbAudioActions(
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 0.toByte()),
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 2.toByte()),
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 3.toByte()),
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 4.toByte()),
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 5.toByte())
        )
        val inputRoot = sections.inputRoot
        this.choices = ReverbAudioChoices(
            context,
            theme,
            audioState,
            actions,
            inputRoot,
            `MainActivity$$ExternalSyntheticLambda8`(sections, this, 12.toByte())
        )
        this.compression = ReverbOutputCompressionView(
            context,
            this.compressionState(),
            sections.environment(),
            inputRoot,
            sections.animationScope,
            sections.parentInterested,
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 6.toByte()),
            NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 7.toByte())
        )
        val silenceState = this.silenceState()
        val hostEnvironment = sections.environment()
        val coordinator = this.silenceActions()
        this.skip = SettingsSilenceView(
            context,
            silenceState,
            hostEnvironment,
            inputRoot,
            sections.animationScope,
            coordinator
        )
        val notificationState = this.notificationState()
        val notificationEnvironment = sections.environment()
        val notificationLifecycle = sections.lifecycle
        val notificationEdited = NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 8.toByte())
        this.notification = SettingsNotificationSaveView(
            context,
            notificationState,
            notificationEnvironment,
            inputRoot,
            notificationLifecycle,
            owner.notificationDurationInteraction,
            notificationEdited,
            owner::notificationSecondsChanged,
            owner::notificationEditRevision
        )
        val autoStartTheme = sections.environment().theme
        val autoStartState = sections.autoStartState()
        val autoStartEdited = NativeSettingsSectionsRecordingExternalSyntheticLambda1(sections, this, 1.toByte())
        this.autoStart = ReverbTextSheet(
            context,
            autoStartTheme,
            autoStartState,
            ReverbSettingsToggleRole.AUTO_START,
            { inputRoot() },
            autoStartEdited
        )
        // The auto-start sheet's actions are expected to be a ToggleRow. Its row is placed
        // directly inside the recording view.
        val row = (this.autoStart.actions as ToggleRow).row
        this.view = ReverbRecordingSettingsView(
            context,
            this.choices,
            this.compression,
            this.skip,
            this.notification,
            row,
            this.recordingPresentation(),
            sections.environment().theme
        )
    }

    /**
     * The first request for a resource reads it from the context and stores it, and later requests
     * reuse the stored string. audioState clears the map when the locales change.
     */
    fun audioLabel(resource: Int): String {
        var text = this.translatedAudioLabels[resource]
        if (text == null) {
            text = this.sections.context.getString(resource)
            this.translatedAudioLabels[resource] = text
        }
        return text
    }

    fun audioState(): ReverbAudioOptions {
        val context = this.sections.context
        val owner = this.sections.owner
        val locales = context.resources.configuration.locales
        // Cached labels are only valid for the locales they were resolved in.
        if (this.optionLocales != locales) {
            this.optionLocales = locales
            this.translatedAudioLabels.clear()
        }
        val snapshot = owner.snapshot
        val options = owner.audioOptions
        val channelLabel = this.audioLabel(R.string.channel_mode_label)
        // channelMode, source and route must be non-null, and requireNotNull throws
        // IllegalArgumentException otherwise. sampleFormat and sampleRate are passed on unchecked.
        val channelMode = requireNotNull(snapshot.channelMode)
        val channels = DropdownContent(
            channelLabel,
            channelMode,
            options.channels,
            NativeSettingsSectionsRecordingExternalSyntheticLambda11(this, 0.toByte())
        )
        // The format dropdown always offers every PcmSampleFormat. The channel, rate, source and
        // route lists come from owner.audioOptions.
        val format = DropdownContent(
            this.audioLabel(R.string.sample_format_label),
            snapshot.sampleFormat,
            PcmSampleFormat.entries,
            NativeSettingsSectionsRecordingExternalSyntheticLambda11(this, 1.toByte())
        )
        val rate = DropdownContent(
            this.audioLabel(R.string.sample_rate_label),
            snapshot.sampleRate,
            options.rates,
            NativeSettingsSectionsRecordingExternalSyntheticLambda11(this, 2.toByte())
        )
        val sourceLabel = this.audioLabel(R.string.audio_source_label)
        val source = requireNotNull(snapshot.source)
        val sources = DropdownContent(
            sourceLabel,
            source,
            options.sources,
            NativeSettingsSectionsRecordingExternalSyntheticLambda11(this, 3.toByte())
        )
        val routeLabel = this.audioLabel(R.string.input_route_label)
        val route = requireNotNull(snapshot.route)
        val routes = DropdownContent(
            routeLabel,
            route,
            options.routes,
            NativeSettingsSectionsRecordingExternalSyntheticLambda11(this, 4.toByte())
        )
        return ReverbAudioOptions(channels, format, rate, sources, routes)
    }

    override fun getView(): View {
        return this.view
    }

    override fun bind() {
        val sections = this.sections
        // The activation is refreshed first, so handlers created at construction act on the
        // current draft activation.
        this.activation = sections.owner.draft.state.activation
        val environment = sections.environment()
        val options = this.audioState()
        val theme = environment.theme
        val choices = this.choices
        // Once the choices view is closed, its dropdowns are no longer touched.
        if (!choices.closed) {
            val dropdowns = choices.dropdowns as DropdownGroup
            val controls = theme.controls
            val colors = controls.mEmojiCharArray
            if (!dropdowns.closed) {
                val previous = dropdowns.theme as SlotHolder4
                val previousColors = previous.mEmojiCharArray
                dropdowns.theme = controls
                // The dropdown palette is rebuilt only when the control colour object changes, not
                // on every bind.
                if (previousColors != colors) {
                    dropdowns.palette = dropdownColors(controls)
                }
                // Open menus are closed when their look changes underneath them.
                if (previous.mMetadataList !== controls.mMetadataList
                    || previousColors != colors
                    || previous.mRootNode !== controls.mRootNode
                    || previous.mTypeface !== controls.mTypeface
                ) {
                    dropdowns.dismiss()
                }
            }
            (choices.channels as DropdownField).bind(options.channels)
            (choices.format as DropdownField).bind(options.format)
            (choices.rate as DropdownField).bind(options.rate)
            (choices.source as DropdownField).bind(options.source)
            (choices.route as DropdownField).bind(options.route)
            // Layout is rebound after the five fields receive their new content.
            choices.bindLayout(theme)
        }
        this.compression.bind(this.compressionState(), environment)
        val silenceState = this.silenceState()
        val coordinator = this.silenceActions()
        this.skip.bind(silenceState, environment, coordinator)
        val owner = sections.owner
        val notification = this.notification
        val incoming = notification.incoming
        // The notification callbacks are reassigned on each bind, so they always point at the
        // owner's current handlers.
        incoming.onSeconds = owner::notificationSecondsChanged
        incoming.readRevision = owner::notificationEditRevision
        incoming.interactionChanged = owner::childInteractionChanged
        notification.bind(this.notificationState(), environment)
        this.autoStart.bind(sections.autoStartState(), theme)
        this.view.bind(this.recordingPresentation(), theme)
        // structureChanged is reported once, after every child has been bound.
        sections.structureChanged()
    }

    override fun close() {
        // The section leaves sections.recordings before its children close.
        this.sections.recordings.remove(this)
        var failure: Throwable? = null
        val components: List<AutoCloseable> =
            listOf(this.choices, this.compression, this.skip, this.notification, this.autoStart)
        // Every child is closed even if one throws. The first failure is rethrown after the loop,
        // with later ones added as suppressed. The identity check avoids adding a throwable to
        // itself, which addSuppressed rejects.
        for (element: AutoCloseable in components) {
            try {
                element.close()
            } catch (e: Throwable) {
                if (failure == null) {
                    failure = e
                } else if (failure !== e) {
                    failure.addSuppressed(e)
                }
            }
        }
        if (failure != null) throw failure
    }

    fun compressionState(): ReverbOutputCompressionState {
        val state = this.sections.owner.draft.state
        val snapshot = state.displayed.snapshot
        val flac = snapshot.format == ExportFormat.FLAC
        val level = snapshot.flacCompression
        // Controls are editable only when interaction is ready and nothing is persisting.
        // notificationState and silenceState use the same rule.
        val editable = state.interactionReady && !state.persisting
        return ReverbOutputCompressionState(level, flac, editable)
    }

    fun notificationState(): ReverbNotificationSaveState {
        val state = this.sections.owner.draft.state
        val snapshot = state.displayed.snapshot
        val quickSaveEnabled = snapshot.quickSaveEnabled
        val quickSaveSeconds = snapshot.quickSaveSeconds
        val format = requireNotNull(snapshot.format)
        val sampleRate = snapshot.sampleRate
        val channelMode = requireNotNull(snapshot.channelMode)
        // The duration limit is computed with the PCM_16 codec and then clamped to 1 through 86400
        // seconds. A limit of 0 becomes 1, and anything larger than 86400 is capped.
        val seconds = RecorderPreferences.exportDurationLimitExactSeconds(
            sampleRate,
            channelMode.channelCount,
            ExportCodec.PCM_16,
            format,
            snapshot.sampleFormat
        ).toInt().coerceIn(1, 86400)
        val editable = state.interactionReady && !state.persisting
        return ReverbNotificationSaveState(
            quickSaveEnabled,
            quickSaveSeconds,
            seconds,
            editable,
            state.editRevision
        )
    }

    internal fun recordingPresentation(): ReverbRecordingPresentation {
        val snapshot = this.sections.owner.snapshot
        val context = this.sections.context
        val name = Objects.requireNonNull(
            context.getString(R.string.recording_settings_title)
        )
        // The warning appears only for FLAC export combined with a sample format other than
        // PCM_16.
        val warning =
            if ((snapshot.format == ExportFormat.FLAC) && (snapshot.sampleFormat != PcmSampleFormat.PCM_16)) {
                context.getString(R.string.flac_pcm_required)
            } else {
                null
            }
        return ReverbRecordingPresentation(name, warning)
    }

    fun silenceActions(): RecordingSilenceActions {
        val state = this.sections.owner.draft.state
        val activation = state.activation
        val editRevision = state.editRevision
        val silence = this.silence
        // A new coordinator is built from the activation and edit revision at call time, so each
        // bind hands the silence view current values.
        return RecordingSilenceActions(this.sections, activation, silence, editRevision)
    }

    fun silenceState(): SettingsSilenceState {
        val sections = this.sections
        val owner = sections.owner
        val state = owner.draft.state
        val snapshot = state.displayed.snapshot
        val silenceGate = snapshot.silenceGate
        val silenceHistogram = snapshot.silenceHistogram
        // The gate is decoded again only when its raw text changed since the last call.
        if (this.silenceRaw != silenceGate) {
            this.silenceRaw = silenceGate
            this.silence = decodeSilenceGate(silenceGate)
        }
        if (this.histogramRaw != silenceHistogram) {
            this.histogramRaw = silenceHistogram
            this.histogram = decodeSilenceCalibrationHistogram(silenceHistogram)
        }
        val sourceInput = silenceCalibrationInput(snapshot)
        val sourceSilence = this.silence
        val editable = state.interactionReady && !state.persisting
        // A histogram only counts when it was measured for the current input and has peaks.
        var calibrated = this.histogram
        if (calibrated != null && (if (calibrated.input != sourceInput) null else calibrated.peaks) == null) {
            calibrated = null
        }
        // A usable calibration supplies its measured rate, and otherwise the snapshot's sample
        // rate is used.
        val rate = if (calibrated != null) calibrated.measuredSampleRate else snapshot.sampleRate
        // The upper bound is half the rate, capped at 20000. For example, 48000 gives 24000 and is
        // capped to 20000, while 16000 gives 8000.
        val maximum = Math.min(20000, rate / 2)
        val histogram = this.histogram
        val peaks = if (histogram != null && histogram.input == sourceInput) histogram.peaks else null
        // Applicable means the input recorded in the draft baseline matches the displayed
        // snapshot's input.
        val applicable = silenceCalibrationInput(state.baseline) == sourceInput
        val running = owner.calibrationBinding.controller.running
        val holding = owner.calibrationBinding.controller.holding
        val controller = owner.calibrationBinding.controller
        val progress = controller.progress
        val error = controller.error
        val hint = sections.context.getString(R.string.silence_apply_input_first)
        return SettingsSilenceState(
            sourceSilence,
            editable,
            maximum,
            peaks,
            applicable,
            running,
            holding,
            progress,
            error,
            hint
        )
    }
}
