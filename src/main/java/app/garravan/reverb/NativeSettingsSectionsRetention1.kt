package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.ReverbTextRole
import app.garravan.reverb.nativeui.SettingsRetentionInputView
import app.garravan.reverb.nativeui.SettingsRetentionSection
import app.garravan.reverb.nativeui.SettingsRetentionValueView
import app.garravan.reverb.nativeui.bindSectionTitle
import kotlin.jvm.internal.Ref
import garravan.ui.reverb.settings.ReverbSettingsSection

internal class NativeSettingsSectionsRetention1(
    private val body: SettingsRetentionSection,
    sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
    private val firstEditor: SettingsRetentionInputView,
    private val firstLabel: String,
    private val secondEditor: SettingsRetentionInputView,
    private val secondLabel: String,
    private val first: SettingsRetentionValueView,
    private val second: SettingsRetentionValueView
) : ReverbSettingsSection {

    private val sections: NativeSettingsSections = sections

    private val view: SettingsRetentionSection = body

    override fun getView(): View {
        return this.view
    }

    override fun bind() {
        val sections = this.sections
        val state = sections.owner.draft.state
        // The shared ref is updated before the editors are bound, and handlers read element at
        // input time, so edits are checked against this activation.
        this.activation.element = state.activation
        val displayed = state.displayed
        val retentionMode = displayed.snapshot.retentionMode
        val environment = sections.environment().viewEnvironment()
        val focus = sections.focusRetention()
        val owner = sections.owner
        // Focus is shown only while input from this activation is accepted, and otherwise neither
        // editor is focused.
        val visibleFocus = (if (!owner.acceptsInput(this.activation.element)) null else focus) as ReverbService.BufferSlot?
        val oneShotValue =
            if (retentionMode == RetentionMode.TIME) displayed.oneShotTimeText else displayed.oneShotSizeText
        val oneShotFocused = visibleFocus == ReverbService.BufferSlot.ONE_SHOT
        val oneShotEdited = NativeSettingsSectionsRetention1ExternalSyntheticLambda0(sections, 0.toByte())
        val oneShotChanged =
            NativeSettingsSectionsRetention1ExternalSyntheticLambda1(retentionMode, sections, this.activation, 0.toByte())
        this.firstEditor.bind(
            oneShotValue,
            retentionMode,
            this.firstLabel,
            environment,
            oneShotFocused,
            oneShotEdited,
            oneShotChanged
        )
        val loopingValue =
            if (retentionMode == RetentionMode.TIME) displayed.loopingTimeText else displayed.loopingSizeText
        val loopingFocused = visibleFocus == ReverbService.BufferSlot.LOOPING
        val loopingEdited = NativeSettingsSectionsRetention1ExternalSyntheticLambda0(sections, 1.toByte())
        val loopingChanged =
            NativeSettingsSectionsRetention1ExternalSyntheticLambda1(retentionMode, sections, this.activation, 1.toByte())
        this.secondEditor.bind(
            loopingValue,
            retentionMode,
            this.secondLabel,
            environment,
            loopingFocused,
            loopingEdited,
            loopingChanged
        )
        val snapshot = owner.snapshot
        val sampleFormat = snapshot.sampleFormat
        val sampleRate = snapshot.sampleRate
        val channelMode = snapshot.channelMode
        // Without a channel mode the estimates assume one channel.
        val channelCount: Int = if (channelMode != null) channelMode.channelCount else 1
        // A non-positive sample rate skips the arithmetic and shows zero for every estimate.
        val estimates = if (sampleRate <= 0) {
            NativeSettingsRetentionEstimates(0.0, 0.0, 0L, 0L)
        } else {
            val oneShotBytes = RecorderPreferences.bytesForRetentionSeconds(
                sampleRate, channelCount, snapshot.oneShotRetentionTime, sampleFormat
            )
            // Negative byte counts are treated as 0 and then expressed in MiB. For example,
            // 2097152 bytes show as 2.0.
            val oneShotSizeMb = (if (oneShotBytes < 0L) 0L else oneShotBytes) / 1.048576E06
            val loopingBytes = RecorderPreferences.bytesForRetentionSeconds(
                sampleRate, channelCount, snapshot.loopingRetentionTime, sampleFormat
            )
            val loopingSizeMb = (if (loopingBytes < 0L) 0L else loopingBytes) / 1.048576E06
            val oneShotRetentionSizeBytes = snapshot.oneShotRetentionSizeBytes
            val bytesPerSecond = RecorderPreferences.bytesPerSecond(sampleRate, channelCount, sampleFormat)
            // Seconds come from whole-number division. For example, 1000000 bytes at 96000 bytes
            // per second give 10 seconds. A zero rate or zero size gives 0.
            val oneShotSeconds = if (bytesPerSecond > 0L && oneShotRetentionSizeBytes > 0L) {
                oneShotRetentionSizeBytes / bytesPerSecond
            } else {
                0L
            }
            val loopingRetentionSizeBytes = snapshot.loopingRetentionSizeBytes
            val loopingBytesPerSecond = RecorderPreferences.bytesPerSecond(sampleRate, channelCount, sampleFormat)
            val loopingSeconds = if (loopingBytesPerSecond > 0L && loopingRetentionSizeBytes > 0L) {
                loopingRetentionSizeBytes / loopingBytesPerSecond
            } else {
                0L
            }
            NativeSettingsRetentionEstimates(oneShotSizeMb, loopingSizeMb, oneShotSeconds, loopingSeconds)
        }
        this.first.bind(
            retentionMode,
            estimates.oneShotSizeMb,
            estimates.oneShotSeconds,
            environment
        )
        this.second.bind(
            retentionMode,
            estimates.loopingSizeMb,
            estimates.loopingSeconds,
            environment
        )
        val errors = owner.errors
        // Only errors for the active mode are shown, and the one-shot error takes precedence over
        // the looping one.
        val errorResource =
            if (retentionMode == RetentionMode.TIME) (errors.oneShotTime ?: errors.loopingTime)
            else (errors.oneShotSize ?: errors.loopingSize)
        // The stored resource id is converted to Int for getString.
        val error = if (errorResource != null) sections.context.getString(errorResource.toInt()) else null
        val section = this.body
        val errorView = section.error
        val palette = environment.palette
        // Taken before section.environment is overwritten, so it reflects the previous bind.
        val environmentChanged = section.environment != environment
        section.environment = environment
        // Title, error style and surface are rebound only when the environment instance changes.
        if (environmentChanged) {
            bindSectionTitle(section.title, environment)
            environment.bindParagraphStyle(errorView, ReverbTextRole.BODY_SMALL, palette.error)
            section.surface.setPalette(palette.surfaceContainerLow, palette.border)
        }
        section.modes.bind(retentionMode, environment)
        // With no error, the line is emptied and removed from layout.
        errorView.setText(error ?: "")
        errorView.visibility = if (error == null) View.GONE else View.VISIBLE
        section.requestLayout()
    }

    override fun close() {
        // Editor callbacks are released before the section body closes.
        this.firstEditor.releaseCallbacks()
        this.secondEditor.releaseCallbacks()
        this.body.close()
    }
}
