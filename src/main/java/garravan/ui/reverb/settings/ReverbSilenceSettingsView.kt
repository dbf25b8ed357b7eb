/*
 * Builds the silence-detection settings section: a toggle row as the header and an expandable body
 * that the expansion view creates from its factory. Toggle changes are forwarded through
 * `actions`, which `close` clears. `bind` swaps in new state and environment, taking a light path
 * when only the calibration progress value changed. Because the body may not exist yet, everything
 * that touches it allows null.
 */
package garravan.ui.reverb.settings

import android.content.Context

import app.garravan.reverb.QuickSaveFileReceiver
import app.garravan.reverb.nativeui.SettingsSilenceState

import kotlinx.coroutines.CoroutineScope

import garravan.ui.common.SegmentedSelectorLayoutCache
import garravan.ui.common.ToggleRow
import garravan.ui.common.ToggleState
import garravan.ui.components.NativeArcDialRange
import garravan.ui.components.NativeExpandableSettingsSectionLayout
import garravan.ui.components.NativeExpansionView
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbTextSheet

abstract class ReverbSilenceSettingsView(
    context: Context,
    state: SettingsSilenceState,
    environment: ReverbEnvironment,
    isActive: () -> Boolean,
    scope: CoroutineScope,
    val labels: ReverbSilenceCalibrationLabels,
    sensitivityRange: NativeArcDialRange,
    selector: SegmentedSelectorLayoutCache,
    actions: QuickSaveFileReceiver?,
) : NativeExpandableSettingsSectionLayout(context), AutoCloseable {
    var state = state
    var environment = environment
    var actions = actions
    val toggle = ReverbTextSheet(
        context,
        environment.theme,
        ToggleState(labels.title, state.config.enabled, state.enabled, null),
        ReverbSettingsToggleRole.SILENCE_DETECTION,
        isActive,
    ) { enabled -> this.actions?.onSilenceEnabledChanged(enabled) }
    val expansion = NativeExpansionView(
        context = context,
        initiallyExpanded = state.config.enabled,
        scope = scope,
        allowSharedElements = true,
    ) { SilenceBody(context, this, isActive, sensitivityRange, selector) }

    init {
        // The base layout is given the header row and the reveal view; the cast assumes the
        // sheet's actions are a `ToggleRow`.
        super.toggle = (toggle.actions as ToggleRow).row
        reveal = expansion
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The header row is added first, so it sits above the expansion.
        addView((toggle.actions as ToggleRow).row)
        addView(expansion)
    }

    /**
     * This is null until the expansion has created content, or when that content is not a
     * `SilenceBody`.
     */
    private val body: SilenceBody?
        get() = expansion.content as? SilenceBody

    fun bind(state: SettingsSilenceState, environment: ReverbEnvironment, replaceCallbacks: Boolean) {
        val exactCalibration = state.calibrationProgress
        val body = this.body
        val previous = this.state
        // Only calibration progress may differ; everything else is already bound.
        val reuse = !replaceCallbacks && environment === this.environment
            && previous.config.enabled == state.config.enabled
            && previous.enabled == state.enabled
            && previous.config.clearanceDb == state.config.clearanceDb
            && previous.calibrationAllowed == state.calibrationAllowed
            && previous.calibrating == state.calibrating
            && previous.holdingCalibration == state.holdingCalibration
            && previous.calibrationError == state.calibrationError
            && previous.calibrationUnavailableReason == state.calibrationUnavailableReason
            && (previous.calibrationProgress == null) == (exactCalibration == null)
        // The fields are updated before branching, so both paths leave them current.
        this.state = state
        this.environment = environment
        if (reuse) {
            body?.let {
                // This compares against what the body last showed, not `previous`.
                if (it.state.calibrationProgress != exactCalibration) it.calibrate.bindProgress(exactCalibration, state.calibrating)
                it.state = state
            }
            return
        }
        toggle.bind(ToggleState(labels.title, state.config.enabled, state.enabled, null), environment.theme)
        body?.bind(state, environment)
        // Expansion follows the enabled flag, matching the initial state.
        expansion.visible(state.config.enabled)
        requestLayout()
    }

    /**
     * This is null whenever no body exists.
     */
    val calibrationPointerNode: NativeViewPhasePointerNode?
        get() = body?.pointerNode

    override fun close() {
        try {
            toggle.close()
            expansion.close()
        } finally {
            actions = null
        }
    }

}
