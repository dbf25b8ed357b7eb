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
import app.garravan.reverb.nativeui.SettingsSilenceActions
import app.garravan.reverb.nativeui.SettingsSilenceState

import kotlinx.coroutines.CoroutineScope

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
    inputRoot: () -> Any?,
    ownerScope: CoroutineScope,
    val labels: ReverbSilenceCalibrationLabels,
    dialSpec: NativeArcDialRange,
    actions: QuickSaveFileReceiver?,
) : NativeExpandableSettingsSectionLayout(context), AutoCloseable {
    var state = state
    var environment = environment
    var actions = actions
    // The row is handed the input-root getter (typed () -> Unit there); erasure keeps its result.
    @Suppress("UNCHECKED_CAST")
    val toggleSheet = ReverbTextSheet(
        context,
        environment.theme,
        ToggleState(labels.title, state.config.enabled, state.enabled, null),
        ReverbSettingsToggleRole.SILENCE_DETECTION,
        inputRoot as () -> Unit,
    ) { enabled ->
        (this.actions?.delegate as SettingsSilenceActions?)?.configChanged(this.state.config.copy(enabled = enabled))
    }
    val expansion = NativeExpansionView(
        context = context,
        initiallyExpanded = state.config.enabled,
        scope = ownerScope,
        allowSharedElements = true,
    ) {
        val graph = ReverbTextSheet(context, this.environment.theme.appearance.calibration, this.actions!!)
        SilenceBody(context, this.state, this.environment, inputRoot, labels, dialSpec, graph, this)
    }

    init {
        // The base layout is given the header row and the reveal view; the cast assumes the
        // sheet's actions are a `ToggleRow`.
        super.toggle = (toggleSheet.actions as ToggleRow).row
        reveal = expansion
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The header row is added first, so it sits above the expansion.
        addView((toggleSheet.actions as ToggleRow).row)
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
        toggleSheet.bind(ToggleState(labels.title, state.config.enabled, state.enabled, null), environment.theme)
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
            toggleSheet.close()
            expansion.close()
        } finally {
            actions = null
        }
    }

}
