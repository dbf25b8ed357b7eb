/*
 * Holds one of two unrelated setups, chosen by which constructor runs and recorded in kind: a
 * panel of five audio dropdown fields inside a themed group surface, or a scroll accessibility
 * registry for one native window root. Every field is typed Any and cast back where it is used, so
 * bindLayout and the kind 0 branch of close expect dropdowns and headers, while registerScroll,
 * isEnabled and the kind 1 branch expect the window root, services, map, set, channel and job. In
 * kind 1, running sample sends a signal that a coroutine turns into clearing the source set. close
 * runs once and throws every release failure together as a single error.
 */
package garravan.ui.reverb.settings

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.collection.ArraySet
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.common.DropdownField
import garravan.ui.common.DropdownGroup
import app.garravan.reverb.`MainActivity$$ExternalSyntheticLambda8`
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeGroupSurfaceRecipe
import garravan.ui.components.NativeTextSurface
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.AboutBrandHeader
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbTheme
import garravan.ui.scroll.NativeWindowAccessibilityServices
import garravan.ui.scroll.NativeWindowScrollAccessibilityEvents.Registration

class ReverbAudioChoices : AutoCloseable {
    /**
     * Set once by close, and never reset; it makes repeated close calls return early, and
     * registerScroll refuses new work once it is set.
     */
    @JvmField var closed = false

    // 0: audio choice rows; 1: scroll accessibility events of a native window.
    @JvmField val kind: Byte
    /**
     * In kind 0 these hold the DropdownGroup, the surface recipe, the group layout, five
     * DropdownFields from channels to route, and two AboutBrandHeader rows in sample and input. In
     * kind 1 they hold the window root, two callbacks, a third callback in channels that close
     * runs, the accessibility services, an identity map of registrations, a view set, a signal
     * channel, a Runnable and the consumer Job.
     */
    @JvmField val dropdowns: Any
    @JvmField val fields: Any
    @JvmField val group: Any
    @JvmField val channels: Any
    @JvmField val format: AutoCloseable
    @JvmField val rate: Any
    @JvmField val source: Any
    @JvmField val route: Any
    @JvmField val sample: Any
    @JvmField val input: Any

    /**
     * Each field is built from its own option and action. format and rate share one header row, as
     * do source and route, while channels gets a full row of its own.
     */
    constructor(
        context: Context,
        theme: ReverbTheme,
        options: ReverbAudioOptions,
        actions: ReverbAudioActions,
        inputRoot: () -> View?,
        inputAllowed: `MainActivity$$ExternalSyntheticLambda8`,
    ) {
        kind = 0
        val dropdowns = DropdownGroup(theme.controls, inputRoot, inputAllowed)
        this.dropdowns = dropdowns
        // The recipe is kept in fields so that bindLayout can apply a new palette to the same
        // group later.
        val recipe = ReverbDesign.appearance.groupSurfaces.settingsChoices
        fields = recipe
        val group = recipe.create(context) {
            it.invalidate()
        }
        group.textSurfaceInkInvalidator = NativeTextSurface::invalidate
        this.group = group
        val channels = dropdowns.field(context, options.channels, inputRoot, actions.channels)
        this.channels = channels
        val format = dropdowns.field(context, options.format, inputRoot, actions.format)
        this.format = format
        val rate = dropdowns.field(context, options.rate, inputRoot, actions.rate)
        this.rate = rate
        val source = dropdowns.field(context, options.source, inputRoot, actions.source)
        this.source = source
        val route = dropdowns.field(context, options.route, inputRoot, actions.route)
        this.route = route
        val sample = AboutBrandHeader(context, format.native, rate.native)
        this.sample = sample
        val input = AboutBrandHeader(context, source.native, route.native)
        this.input = input
        group.addRow(channels.native, NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        group.content.addView(
            sample,
            NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        group.content.addView(
            input,
            NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        // This must come after the addView calls, because bindLayout casts each header's
        // layoutParams to NativeGroupLayout.LayoutParams, and those params only exist once the
        // header has been added.
        bindLayout(theme)
    }

    constructor(
        dropdowns: ViewGroup,
        scope: CoroutineScope,
        fields: () -> Unit,
        group: () -> Unit,
        channels: () -> Unit,
    ) {
        kind = 1
        this.dropdowns = dropdowns
        this.fields = fields
        this.group = group
        this.channels = channels
        format = NativeWindowAccessibilityServices(dropdowns)
        rate = IdentityHashMap<View, Registration>()
        source = ArraySet<View>()
        // With a capacity of one, trySend fails while a signal is still pending, so a burst of
        // posts becomes a single clear of the source set.
        route = Channel<Unit>(1)
        // trySend never suspends, so this Runnable can be posted or run from code that cannot
        // wait.
        sample = Runnable { (route as Channel<Unit>).trySend(Unit) }
        // The job ends when the channel closes, the scope is cancelled or the loop fails, and any
        // of these calls close through invokeOnCompletion. When close itself cancels the job, the
        // closed flag makes that second call return at once.
        input = scope.launch {
            // Consumes scroll signals until the channel is closed.
            for (signal in route as Channel<Unit>) {
                (source as ArraySet<View>).clear()
            }
        }
        (input as Job).invokeOnCompletion { close() }
    }

    /**
     * The checks run in this order: closed, then at least one axis, then membership in the root
     * through Matrix.belongsTo, then no duplicate. For example, passing both horizontal and
     * vertical as null throws IllegalArgumentException, and registering the same view twice throws
     * IllegalStateException. The map is keyed by identity, so each View object owns at most one
     * Registration.
     */
    fun registerScroll(
        view: View,
        present: () -> Boolean,
        subtreeTarget: () -> View?,
        horizontal: (() -> Int)? = null,
        vertical: (() -> Int)? = null,
    ): Registration {
        val registrations = rate as IdentityHashMap<View, Registration>
        check(!closed) { "Native window accessibility events are disposed" }
        require(horizontal != null || vertical != null) { "A scroll registration needs an axis" }
        require(Matrix.belongsTo(view, dropdowns as ViewGroup)) { "Scroller must belong to this native window root" }
        check(!registrations.containsKey(view)) { "This source already owns a scroll registration" }
        val registration = Registration(this, view, present, subtreeTarget, horizontal, vertical)
        registrations[view] = registration
        return registration
    }

    /**
     * Returns true only when the services are not closed, the manager reports accessibility
     * enabled, and at least one service is enabled. The list comes from FEEDBACK_ALL_MASK on the
     * first call and is stored in services.enabledServices. Later calls reuse it while it is
     * non-null, and an empty stored list also keeps returning false.
     */
    fun isEnabled(): Boolean {
        val services = format as NativeWindowAccessibilityServices
        val manager = services.manager
        if (!services.closed && manager.isEnabled) {
            val enabledServices = services.enabledServices
                ?: manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .also { services.enabledServices = it }
            if (enabledServices.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * A header row is shown when either of its two fields is visible, and the right field draws a
     * start divider only when the left field is shown. Example: channels gone, format gone, rate
     * visible gives a visible sample row, no divider before rate, no top divider on sample, and a
     * top divider on input.
     */
    fun bindLayout(theme: ReverbTheme) {
        val input = this.input as AboutBrandHeader
        val sample = this.sample as AboutBrandHeader
        val route = this.route as DropdownField
        val source = this.source as DropdownField
        val rate = this.rate as DropdownField
        val format = this.format as DropdownField
        val showChannels = (channels as DropdownField).native.visibility != View.GONE
        val showSample = format.native.visibility != View.GONE || rate.native.visibility != View.GONE
        val showInput = source.native.visibility != View.GONE || route.native.visibility != View.GONE
        sample.visibility = if (showSample) View.VISIBLE else View.GONE
        input.visibility = if (showInput) View.VISIBLE else View.GONE
        rate.native.dividerAtStart = format.native.visibility != View.GONE
        route.native.dividerAtStart = source.native.visibility != View.GONE
        val sampleParams = sample.layoutParams as NativeGroupLayout.LayoutParams
        // requestLayout is called only when the flag actually changes, so rebinding with the same
        // visibility causes no extra layout pass.
        if (sampleParams.dividerTop != showChannels) {
            sampleParams.dividerTop = showChannels
            sample.requestLayout()
        }
        val inputDivider = showChannels || showSample
        val inputParams = input.layoutParams as NativeGroupLayout.LayoutParams
        if (inputParams.dividerTop != inputDivider) {
            inputParams.dividerTop = inputDivider
            input.requestLayout()
        }
        (fields as NativeGroupSurfaceRecipe).bind(group as NativeGroupLayout, theme.palette)
    }

    /**
     * Both branches set closed before releasing anything, so a close that re-enters or fails
     * partway cannot run twice.
     */
    override fun close() {
        when (kind.toInt()) {
            0 -> {
                if (closed) {
                    return
                }
                closed = true
                var error: Throwable? = null
                // The group closes first and every field is still closed afterward. The first
                // failure is thrown with later ones attached as suppressed.
                try {
                    (dropdowns as DropdownGroup).close()
                } catch (e: Throwable) {
                    error = e
                }
                for (field in listOf(
                    channels as DropdownField,
                    format as DropdownField,
                    rate as DropdownField,
                    source as DropdownField,
                    route as DropdownField,
                )) {
                    try {
                        field.close()
                    } catch (e: Throwable) {
                        if (error == null) {
                            error = e
                        } else if (e !== error) {
                            error.addSuppressed(e)
                        }
                    }
                }
                if (error != null) {
                    throw error
                }
            }
            else -> {
                val registrations = rate as IdentityHashMap<View, Registration>
                if (closed) {
                    return
                }
                // Closing the channel ends the consumer loop, and cancelling the job stops it even
                // while it is running. Registrations are marked retired before the map is cleared,
                // so any Registration object still held elsewhere is flagged.
                closed = true
                (route as Channel<Unit>).close()
                (input as Job).cancel()
                for (registration in registrations.values) {
                    registration.retired = true
                }
                registrations.clear()
                (source as ArraySet<*>).clear()
                var error: Throwable? = null
                try {
                    (format as NativeWindowAccessibilityServices).close()
                } catch (e: Throwable) {
                    error = e
                }
                // The services close and this callback run even when the other one throws, and the
                // two failures are combined into one.
                try {
                    (channels as () -> Unit)()
                } catch (e: Throwable) {
                    if (error == null) {
                        error = e
                    } else {
                        error.addSuppressed(e)
                    }
                }
                if (error != null) {
                    throw error
                }
            }
        }
    }
}
