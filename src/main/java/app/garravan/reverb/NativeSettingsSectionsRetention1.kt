package app.garravan.reverb

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import app.garravan.reverb.nativeui.SettingsRetentionInputView
import app.garravan.reverb.nativeui.SettingsRetentionSection
import app.garravan.reverb.nativeui.SettingsRetentionValueView
import app.garravan.reverb.nativeui.toReverbRetentionMode
import kotlin.jvm.internal.Ref
import garravan.ui.components.CalibrationActionSurfaceExternalSyntheticLambda1
import garravan.ui.components.NativeColorScheme
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.settings.ReverbSettingsSection
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter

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
        val mode = retentionMode.toReverbRetentionMode()
        val section = this.body
        val errorView = section.error
        val theme = environment.theme
        val palette = theme.palette as NativeColorScheme
        // Both comparisons are taken before section.environment is overwritten and bindMode runs,
        // so they reflect the previous bind.
        val modeChanged = section.selectedMode != mode
        val environmentChanged = section.environment != environment
        section.environment = environment
        // Title, error style, density and field surface are rebound only when the environment
        // instance changes.
        if (environmentChanged) {
            Matrix.bindSectionTitle(section.title, environment)
            environment.bindParagraphStyle(errorView, NativeTypographyRole.BODY_SMALL, palette.error)
            section.body.setDensity((theme.density as DensityWithConverter).density)
            val fields = section.fields
            val surface = section.surface
            fields.bindSurface(surface, palette)
        }
        section.bindMode(mode)
        // With no error, the line is emptied and removed from layout.
        errorView.setText(error ?: "")
        errorView.visibility = if (error == null) View.GONE else View.VISIBLE
        // The numbers move only when the mode changed and at least one number set exists.
        if (modeChanged && (section.oneShotNumbers != null || section.loopingNumbers != null)) {
            // Only animate the numbers while the section is actually on screen.
            if (section.isAttachedToWindow && section.isShown && section.windowVisibility == View.VISIBLE
                && ValueAnimator.areAnimatorsEnabled()
            ) {
                // The animator is created once and then reused. Later binds only cancel and
                // restart it.
                var animation = section.animation
                if (animation == null) {
                    animation = ValueAnimator.ofFloat(0.0f, 1.0f)
                    animation.duration = 150L
                    animation.interpolator = DecelerateInterpolator()
                    animation.addUpdateListener(CalibrationActionSurfaceExternalSyntheticLambda1(section, 1.toByte()))
                    section.animation = animation
                }
                // A running animation continues from its current offset to avoid a jump. Otherwise
                // the numbers start 8 dp above their rest position.
                section.startOffset = if (animation.isRunning) section.offset else -section.dp(8).toFloat()
                animation.cancel()
                section.publishNumbers(section.startOffset)
                animation.start()
                // The return skips settleNumbers, so the animation places the numbers. When the
                // section is not visible, they settle at once instead.
                return
            }
            section.settleNumbers()
        }
    }

    override fun close() {
        // Editor callbacks are released before the section body closes.
        this.firstEditor.releaseCallbacks()
        this.secondEditor.releaseCallbacks()
        this.body.close()
    }
}
