/*
 * Holds suspend helpers for the settings toolbar. One fades a hint pulse. One runs a recording
 * availability check after background deletes. One submits a rename and reports a Result. One
 * shows a tooltip whose dismissal is tied to a lifecycle. A throttled loop turns pending scroll
 * samples into accessibility events.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.collection.ArraySet
import androidx.lifecycle.Lifecycle
import app.garravan.reverb.NativeWindowScrollAccessibilityEvents
import app.garravan.reverb.RecordingRepository
import app.garravan.reverb.withMoveAvailabilityAdmission
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import garravan.ui.animation.core.tween
import garravan.ui.foundation.MutatePriority
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.settings.ReverbAudioChoices

object NativeToolbarHintBindAction {
    /**
     * The overlay jumps to full strength, then its strength follows progress down to 0 over
     * hintDurationMillis. The final reset runs on completion, failure or cancellation, but only
     * while hint.token is still this same object (identity check). If another caller has set a new
     * token, that caller keeps control of the overlay.
     */
    suspend fun pulseHint(style: NativeToolbarStyle, hint: NativeToolbarHint, token: Any) {
        try {
            hint.progress.snapTo(1f)
            hint.strength = 1f
            hint.publish()
            // With animations disabled the hint is held for its duration instead of fading out.
            if (Matrix.readCachedAnimatorDurationScale(hint.owner.context) == 0f) {
                delay(style.hintDurationMillis.toLong())
            } else {
                hint.progress.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(style.hintDurationMillis),
                ) {
                    hint.strength = value
                    hint.publish()
                }
            }
        } finally {
            if (hint.token === token) {
                hint.strength = 0f
                hint.publish()
            }
        }
    }

    suspend fun awaitDeletesThenCheck(
        enabled: () -> Boolean,
        context: Context,
        name: String,
    ): Boolean {
        // If the check is disabled, this returns false at once, without waiting for deletes or
        // taking the mutex.
        if (!enabled()) return false
        RecordingRepository.awaitBackgroundDeletes()
        return withMoveAvailabilityAdmission(RecordingRepository.mutex, enabled) {
            RecordingRepository.hasMovableKnownRecordings(context, name)
        }
    }

    suspend fun <T> submitRename(
        check: suspend () -> Boolean,
        submit: suspend () -> T,
        callback: (Result<T>) -> Unit,
    ): Boolean {
        // If check fails, submit and callback are never called and the result is false. Otherwise
        // the result is true, whether submit succeeded or threw.
        if (!check()) return false
        val result = try {
            Result.success(submit())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        callback(result)
        return true
    }

    /**
     * As a data class, two binds for the same tooltip compare equal. Invoking a bind cancels its
     * tooltip.
     */
    private data class NativeActionSheetBind(
        private val tooltip: NativeSheetTooltip,
    ) : () -> Unit {
        override fun invoke() {
            tooltip.dismiss()
        }
    }

    suspend fun showTooltip(
        tooltip: NativeSheetTooltip,
        lifecycleState: StateFlow<Lifecycle.State>,
    ) {
        // Motion is read before show, so the finally block checks the same motion object even if
        // show throws or is cancelled.
        val motion = tooltip.motion
        try {
            tooltip.show(MutatePriority.PreventUserInput)
        } finally {
            if (motion.shouldExist) {
                // Released once the lifecycle falls below STARTED (the screen is no longer shown).
                try {
                    lifecycleState.first { !it.isAtLeast(Lifecycle.State.STARTED) }
                } finally {
                    NativeActionSheetBind(tooltip).invoke()
                }
            }
        }
    }

    /**
     * Runs once per signal from route. When enabled, it walks a copy of the samples so the set can
     * change meanwhile. Each event is handed to source only if choices is still open and enabled
     * when the event is built.
     */
    suspend fun pumpScrollEvents(choices: ReverbAudioChoices) {
        val root = choices.dropdowns as ViewGroup
        val accessibleClass = View::class.java.name
        val samples = choices.source as ArraySet<NativeWindowScrollAccessibilityEvents.Registration>
        val source = choices.sample as (AccessibilityEvent) -> Unit
        val emittedSubtree = ArraySet<View>()
        try {
            for (signal in choices.route as Channel<Unit>) {
                if (choices.isEnabled()) {
                    samples.toList().forEach { sample ->
                        if (!sample.isLiveAndAttached) return@forEach
                        val subtree = sample.subtreeTarget()?.takeIf { candidate ->
                            candidate.isAttachedToWindow && Matrix.belongsTo(candidate, root)
                        }
                        // ArraySet.add returns false for a subtree already handled this round. So
                        // several samples under one subtree produce a single content-changed
                        // event.
                        if (subtree != null && emittedSubtree.add(subtree)) {
                            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                                .apply {
                                    isEnabled = true
                                    className = accessibleClass
                                    packageName = root.context.packageName
                                    setSource(subtree)
                                    contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                                }
                                .takeIf { !choices.closed && choices.isEnabled() }
                                ?.let(source)
                        }
                        // Liveness is checked again here, after the subtree event was dispatched.
                        if (sample.isLiveAndAttached &&
                            (sample.pendingHorizontal || sample.pendingVertical)
                        ) {
                            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED)
                                .apply {
                                    isEnabled = true
                                    className = accessibleClass
                                    packageName = root.context.packageName
                                    setSource(sample.source)
                                    if (sample.pendingHorizontal) {
                                        // Scroll fields are filled only for pending axes, and
                                        // values are truncated by toInt, so 12.7 becomes 12.
                                        sample.horizontal?.invoke()?.let { range ->
                                            scrollX = range.value.toInt()
                                            maxScrollX = range.maximum.toInt()
                                        }
                                    }
                                    if (sample.pendingVertical) {
                                        sample.vertical?.invoke()?.let { range ->
                                            scrollY = range.value.toInt()
                                            maxScrollY = range.maximum.toInt()
                                        }
                                    }
                                }
                                .takeIf { !choices.closed && choices.isEnabled() }
                                ?.let(source)
                        }
                    }
                    emittedSubtree.clear()
                    if (!choices.closed) (choices.group as () -> Unit)()
                }
                // This runs even while disabled, so pending scrolls from a disabled period are
                // dropped rather than reported later.
                samples.forEach { sample ->
                    sample.pendingHorizontal = false
                    sample.pendingVertical = false
                }
                samples.clear()
                // The 100 ms pause caps processing at about ten rounds per second.
                delay(100L)
            }
        } finally {
            // Also clears samples when the loop ends through cancellation or an exception.
            samples.clear()
        }
    }
}
