/*
 * Adapts ReverbSilenceSettingsView to app state by routing everything through one
 * QuickSaveFileReceiver. The public constructor creates that receiver with the first state and
 * actions. The private constructor then passes it to the superclass as actions, whose curve graph
 * writes the selected segment's index into requestedSeconds. Later bind calls swap in the new state and
 * actions and tell the superclass whether configuration data changed, while close drops the
 * actions reference.
 */
package app.garravan.reverb.nativeui

import android.content.Context

import app.garravan.reverb.QuickSaveFileReceiver
import app.garravan.reverb.R

import java.util.Objects

import kotlinx.coroutines.CoroutineScope

import garravan.ui.components.NativeArcDialRange
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.settings.ReverbSilenceCalibrationLabels
import garravan.ui.reverb.settings.ReverbSilenceSettingsView

internal class SettingsSilenceView private constructor(
    context: Context,
    state: SettingsSilenceState,
    environment: ReverbEnvironment,
    inputRoot: () -> Any?,
    ownerScope: CoroutineScope,
    val binding: QuickSaveFileReceiver,
) : ReverbSilenceSettingsView(
    context = context,
    state = state,
    environment = environment,
    inputRoot = inputRoot,
    ownerScope = ownerScope,
    labels = labels(context),
    dialSpec = NativeArcDialRange(),
    actions = binding,
) {
    // The receiver must exist before the superclass call, so it is built here as a constructor
    // argument rather than in a body.
    constructor(
        context: Context,
        initialState: SettingsSilenceState,
        environment: ReverbEnvironment,
        inputRoot: () -> Any?,
        ownerScope: CoroutineScope,
        actions: SettingsSilenceActions,
    ) : this(
        context = context,
        state = initialState,
        environment = environment,
        inputRoot = inputRoot,
        ownerScope = ownerScope,
        binding = createReceiver(state = initialState, actions = actions),
    )

    fun bind(state: SettingsSilenceState, environment: ReverbEnvironment, actions: SettingsSilenceActions) {
        // The cast relies on appContext only ever being set to a SettingsSilenceState, here and in
        // createReceiver.
        val previous = binding.appContext as SettingsSilenceState
        // Only points, maximumHz and sampledPeaks count, so a change in calibration flags or
        // progress alone leaves configurationChanged false.
        val configurationChanged = previous.config.points != state.config.points ||
            previous.maximumHz != state.maximumHz ||
            previous.sampledPeaks != state.sampledPeaks
        // This is stored after the comparison, because storing it first would make previous equal
        // to state.
        binding.appContext = state
        binding.delegate = actions
        bind(
            state = state,
            environment = environment,
            replaceCallbacks = configurationChanged,
        )
    }

    override fun close() {
        try {
            super.close()
        } finally {
            // This runs even if super.close throws, so the receiver never keeps the actions after
            // close.
            binding.delegate = null
        }
    }

    companion object {
        /**
         * coerceAtMost only caps requestedSeconds: three points give 1, one point gives 0, and no
         * points give -1.
         */
        private fun createReceiver(
            state: SettingsSilenceState,
            actions: SettingsSilenceActions,
        ): QuickSaveFileReceiver = QuickSaveFileReceiver().apply {
            appContext = state
            delegate = actions
            // Start on the second point when there is one.
            requestedSeconds = state.config.points.lastIndex.coerceAtMost(1)
        }

        /**
         * The arguments are positional, so their order must follow the
         * ReverbSilenceCalibrationLabels constructor. The formatters use the configuration's first
         * locale, so -12.34 gives "-12.3 dB" and segment index 0 shows as "1".
         */
        private fun labels(context: Context): ReverbSilenceCalibrationLabels {
            val title = context.getString(R.string.silence_title)
            val hint = context.getString(R.string.silence_calibration_hint)
            val cancel = context.getString(R.string.cancel)
            return ReverbSilenceCalibrationLabels(
                title,
                context.getString(R.string.silence_calibrate),
                hint,
                context.getString(R.string.silence_release_to_finish),
                cancel,
                context.getString(R.string.silence_sampling),
                Objects.requireNonNull(context.getString(R.string.silence_fit_description)),
                // The fit reset needs nothing from the settings view.
                { _: Context -> },
                { level: Float -> String.format(context.resources.configuration.locales[0], "%.1f dB", level) },
                { index: Int -> String.format(context.resources.configuration.locales[0], "%d", index + 1) },
            )
        }
    }
}
