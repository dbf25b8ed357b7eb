/*
 * Wraps a duration wheel so that a drag, a D-pad key or an accessibility scroll can change a
 * notification duration, and reports the result through change only while the wheel still shows
 * the owner that readOwner returns. bind pushes the rendered seconds, maximum, enabled flag and
 * owner into the shared binding. It bumps the binding's revision whenever any of these differ, so
 * state captured when an interaction started no longer matches. An interaction start stores a
 * fresh token and, when the owners agree, the current revision and owner. The interaction end
 * hands the outcome to binding.finishInteraction. Lifecycle ON_STOP retires the interaction until
 * the next enabled bind, and ON_DESTROY closes the wheel for good; interactionChanged fires after
 * every such transition.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.NotificationDurationBinding
import app.garravan.reverb.NotificationDurationCommit
import app.garravan.reverb.R
import app.garravan.reverb.StateSlots
import garravan.ui.components.NativeDurationWheelStyle
import garravan.ui.components.NativeDurationWheelView
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.runtime.ValueState

internal class NativeNotificationDurationWheel(
    context: Context,
    private val lifecycle: LifecycleRegistry,
    savedStateRegistry: StateSlots,
    private val readOwner: () -> Long?,
    private val change: (Int) -> NotificationDurationCommit?,
    private val stepDuration: (
        currentDurationSeconds: Int,
        maximumDurationSeconds: Int,
        forward: Boolean
    ) -> Int = NotificationDurationStep,
    internal val interactionChanged: () -> Unit
) : AutoCloseable {
    val view = NativeDurationWheelView(context, NativeDurationWheelStyle.Default)
    internal val binding = NotificationDurationBinding(savedStateRegistry)
    /**
     * Mirrors the last bind's flag and is cleared by cancelInteraction; it gates interaction
     * starts and key handling.
     */
    private var enabled = false
    /**
     * Set by cancelInteraction so repeated stops do nothing; only a bind with enabled true clears
     * it.
     */
    private var interactionRetired = false
    /**
     * The last bound maximum clamped to 1..86400, fed to stepDuration.
     */
    private var maximum = 1
    /**
     * Once true, start callbacks, cancelInteraction and close all do nothing.
     */
    private var closed = false
    private val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_STOP -> cancelInteraction()
            Lifecycle.Event.ON_DESTROY -> close()
            else -> Unit
        }
    }
    init {
        lifecycle.addObserver(observer)
        view.setAccessibilityLabel(context.getString(R.string.range_export_duration))
        view.setOnInteractionStart {
            if (enabled && !closed) {
                val ownerId = readOwner()
                val interactionState = binding.interactionState
                val token = Any()
                (interactionState.impl as MutableSet<Any>).add(token)
                (interactionState.recreatorProvider as ValueState<Boolean>).value = true
                // Ends the previous token and clears its captured revision, owner and pending
                // seconds before the new token is stored, so only one token is held at a time.
                releaseInteraction()
                binding.interactionToken = token
                if (binding.enabled && ownerId != null) {
                    val renderedOwner = binding.renderedOwner
                    // Only a wheel showing the current owner's value may commit on release.
                    if (renderedOwner != null && ownerId == renderedOwner) {
                        // The captured revision differs from binding.revision once a later bind
                        // changes the rendered state.
                        binding.interactionRevision = binding.revision
                        binding.ownerRevision = ownerId
                    }
                }
                interactionChanged()
            }
        }
        // Wheel movements are passed to binding.select as they happen.
        view.setOnDurationChanged(binding::select)
        view.setOnInteractionEnd {
            try {
                // interactionChanged runs in finally, so listeners hear about the end even if
                // finishing throws.
                binding.finishInteraction(readOwner(), change) { view.setDurationSeconds(it.toDouble()) }
            } finally {
                interactionChanged()
            }
        }
        view.setOnKeyListener { _, keyCode, event -> handleKey(keyCode, event) }
        view.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            // Scroll actions step the duration; when step returns false, the default handling gets
            // the action.
            override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean =
                actionAvailable(action) || super.performAccessibilityAction(host, action, args)
        })
    }

    fun bind(
        durationSeconds: Int,
        maximumDurationSeconds: Int,
        enabled: Boolean,
        ownerId: Long,
        environment: ReverbEnvironment
    ) {
        // For example, a maximum of 0 becomes 1 and 100000 becomes 86400; the same clamp applies
        // to the duration below.
        maximum = maximumDurationSeconds.coerceIn(1, 86400)
        this.enabled = enabled
        if (enabled) interactionRetired = false
        val seconds = durationSeconds.coerceIn(1, 86400)
        val maximumSeconds = maximum.coerceIn(1, 86400)
        // Any change of the rendered state invalidates a running interaction.
        if (binding.seconds != seconds || binding.maximum != maximumSeconds ||
            binding.enabled != enabled || binding.renderedOwner != ownerId
        ) {
            // Binding identical values twice leaves the revision unchanged, while a new ownerId
            // alone bumps it by one.
            binding.revision += 1L
        }
        binding.seconds = seconds
        binding.maximum = maximumSeconds
        binding.enabled = enabled
        binding.renderedOwner = ownerId
        view.isEnabled = this.enabled
        val theme = environment.theme
        view.setAppearance(theme.appearance.durationWheel, theme.palette)
        view.setMaximumDurationSeconds(maximum.toDouble())
        // The view shows the clamped value, so it may differ from the durationSeconds argument.
        view.setDurationSeconds(binding.seconds.toDouble())
    }

    fun cancelInteraction() {
        if (closed || interactionRetired) return
        interactionRetired = true
        enabled = false
        view.isEnabled = false
        binding.enabled = false
        // With no rendered owner, commit refuses and a new interaction captures no revision until
        // the next bind.
        binding.renderedOwner = null
        releaseInteraction()
        interactionChanged()
    }

    override fun close() {
        if (closed) return
        closed = true
        lifecycle.removeObserver(observer)
        binding.enabled = false
        binding.renderedOwner = null
        releaseInteraction()
        interactionChanged()
        // Detaching every listener keeps the view from calling back into a closed wheel.
        view.setOnInteractionStart(null)
        view.setOnDurationChanged(null)
        view.setOnInteractionEnd(null)
        view.setOnKeyListener(null)
        view.setAccessibilityDelegate(null)
    }

    private fun releaseInteraction() {
        val interactionToken = binding.interactionToken
        binding.interactionToken = null
        binding.interactionRevision = null
        binding.ownerRevision = null
        binding.pendingSeconds = null
        if (interactionToken != null) binding.interactionState.end(interactionToken)
    }

    /**
     * A commit needs the wheel enabled, a known owner equal to the rendered one, and no drag
     * holding a token, so a key press during a drag returns false; a null result from
     * binding.commit also yields false.
     */
    private fun commit(seconds: Int): Boolean = try {
        val ownerId = readOwner()
        val renderedOwner = binding.renderedOwner
        val committed = if (binding.enabled && ownerId != null && renderedOwner != null &&
            ownerId == renderedOwner && binding.interactionToken == null
        ) {
            binding.commit(seconds, ownerId, change)
        } else {
            null
        }
        if (committed != null) {
            view.setDurationSeconds(committed.toDouble())
            true
        } else {
            false
        }
    } finally {
        interactionChanged()
    }

    /**
     * The next value comes from stepDuration applied to the bound seconds and the clamped maximum.
     */
    fun step(forward: Boolean): Boolean =
        commit(stepDuration(binding.seconds, maximum, forward))

    private fun handleKey(key: Int, event: KeyEvent): Boolean {
        // Only key-down events while enabled are handled; key-up and disabled presses return
        // false.
        if (!enabled || event.action != KeyEvent.ACTION_DOWN) return false
        // Center and Enter are consumed without a change, and other keys are left unhandled.
        val forward = when (key) {
            KeyEvent.KEYCODE_DPAD_UP -> true
            KeyEvent.KEYCODE_DPAD_DOWN -> false
            else -> return key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
        }
        return step(forward)
    }

    private fun actionAvailable(action: Int): Boolean =
        when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> step(true)
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> step(false)
            else -> false
        }
}
