/*
 * Binds a wake-lock settings row to the current draft. bind reads the displayed snapshot's
 * wakeLockEnabled flag and stores the draft's activation in a reference shared with the caller. It
 * then styles the surface, the row text and the switch from the environment palette, and retargets
 * the switch's spring drivers toward the on or off look. close hands cleanup to the wrapped view.
 */
package app.garravan.reverb

import garravan.ui.text.view.ParagraphView

import garravan.ui.components.NativeColorScheme

import android.view.View

import app.garravan.reverb.nativeui.ReverbGroupLayout
import app.garravan.reverb.nativeui.ReverbTextRole
import app.garravan.reverb.nativeui.ReverbViewEnvironment
import app.garravan.reverb.nativeui.SettingsWakeLockView
import app.garravan.reverb.nativeui.WakeLockRow
import app.garravan.reverb.nativeui.WakeSwitch
import app.garravan.reverb.nativeui.reverbColorWithAlpha

import kotlin.jvm.internal.Ref
import garravan.ui.reverb.settings.ReverbSettingsSection

import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.graphics.Color
import garravan.ui.unit.Dp

class NativeSettingsSectionsWakeLock1(
    private val view: SettingsWakeLockView,
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any>,
) :
    ReverbSettingsSection {
    private val body = view
    override fun getView(): View = view
    override fun bind() {
        val state = sections.owner.draft.state
        // The caller holds the same Ref, so it sees the activation from the most recent bind.
        activation.element = state.activation
        val wakeLockEnabled = state.displayed.snapshot.wakeLockEnabled
        val environment: ReverbViewEnvironment = sections.environment().viewEnvironment()
        val view = body
        view.environment = environment
        val surface: ReverbGroupLayout = view.surface
        val palette: NativeColorScheme = environment.palette
        surface.setPalette(palette.surfaceContainerLow, palette.border)
        val row: WakeLockRow = view.row
        row.checked = wakeLockEnabled
        row.environment = environment
        environment.bindParagraphStyle(row.title, ReverbTextRole.BODY_LARGE, palette.onSurface)
        val summary: ParagraphView = row.summary
        val onSurfaceVariant = palette.onSurfaceVariant
        environment.bindParagraphStyle(summary, ReverbTextRole.BODY_SMALL, onSurfaceVariant)
        val switch: WakeSwitch = row.switch
        switch.environment = environment
        val trackDriver: ViewSpringDriver = switch.trackDriver
        // With the lock enabled, the track goes to primary, the thumb to onPrimary and the offset
        // to 18 dp. With it disabled, they go to surfaceContainerHigh, onSurfaceVariant at 0.84
        // alpha, and 0 dp.
        trackDriver.retarget(Color(if (wakeLockEnabled) palette.primary else palette.surfaceContainerHigh))
        val thumbDriver: ViewSpringDriver = switch.thumbDriver
        thumbDriver.retarget(
            Color(if (wakeLockEnabled) palette.onPrimary else reverbColorWithAlpha(0.84f, onSurfaceVariant))
        )
        val offsetDriver: ViewSpringDriver = switch.offsetDriver
        offsetDriver.retarget(Dp(if (wakeLockEnabled) 18.0f else 0.0f))
        // The track is redrawn and layout is requested from the switch up to the section view, so
        // the new targets are shown and measured again.
        switch.trackView.invalidate()
        switch.requestLayout()
        row.requestLayout()
        view.requestLayout()
    }

    override fun close() {
        body.close()
    }
}
