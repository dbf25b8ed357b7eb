/*
 * Settings row that shows a toggle for saving notifications and, while that toggle is on, a
 * duration wheel that springs open beneath it. `bind` compares the incoming state and environment
 * with the stored ones. It rebinds the toggle only on relevant changes, creates or disables the
 * wheel, and retargets the expansion spring. When the view is detached or the animator scale is
 * zero, it snaps the spring instead. `publishExpansion` pushes the spring fraction into the
 * wheel's alpha, accessibility and layout, and it releases the wheel once collapsed. `onMeasure`
 * scales the wheel's height by that same fraction. After `close`, any further `bind` fails its
 * check.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.os.LocaleList
import android.view.ViewGroup
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeNotificationDurationWheel
import kotlin.math.roundToInt
import garravan.ui.animation.SpringValue
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.common.ToggleRow
import garravan.ui.common.ToggleState
import garravan.ui.components.NativeViewAnimatorScale
import garravan.ui.components.exact
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbTextSheet

internal abstract class ReverbNotificationSaveSettings(
    context: Context,
    state: ReverbNotificationSaveState,
    environment: ReverbEnvironment,
    onToggle: (ReverbSettingsToggleRole) -> Unit,
    onToggleState: (ReverbSettingsToggleRole, Boolean) -> Unit,
    private val createWheel: () -> NativeNotificationDurationWheel,
) : ViewGroup(context), AutoCloseable, NativeAndroidInteropHost {
    override val nativeInteropRequests = NativeAndroidInteropRequests()
    private val toggle = ReverbTextSheet(
        context,
        environment.theme,
        ToggleState(
            label = context.getString(R.string.reverb_settings_feature_notification_save),
            checked = state.enabled,
            enabled = state.interactionReady,
        ),
        ReverbSettingsToggleRole.SAVE_NOTIFICATION,
        { onToggle(ReverbSettingsToggleRole.SAVE_NOTIFICATION) },
        { checked -> onToggleState(ReverbSettingsToggleRole.SAVE_NOTIFICATION, checked) },
    )
    private val row = (toggle.actions as ToggleRow).row
    /**
     * Expansion fraction from 0 (collapsed) to 1 (open), starting at the settled value so the
     * first display does not animate. Per-frame publishing comes from the driver's `onFrame`, not
     * from this one.
     */
    private val expansion = SpringValue(
        if (state.enabled) 1f else 0f,
        FloatToVector,
        SpringSpec(
            visibilityThreshold = 0.01f,
        ),
    )
    /**
     * Supplies the scale read by the spring driver; its `target` tracks the expansion target.
     */
    private val durationScale = NativeViewAnimatorScale(context)
    private var expansionDriver: ViewSpringDriver? = null
    /**
     * Once true, `close` returns at once and `bind` throws.
     */
    private var closed = false
    /**
     * Created on first enable; released and removed after a collapse finishes or on `close`.
     */
    private var wheel: NativeNotificationDurationWheel? = null
    /**
     * Null until the first `bind`, which marks that call as the first bind and forces the toggle
     * title to load.
     */
    private var boundLocales: LocaleList? = null
    private var state: ReverbNotificationSaveState = state
    private var environment: ReverbEnvironment = environment

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(row)
        // Runs while detached, so the first bind snaps the spring instead of animating and creates
        // the wheel only when enabled.
        bind(state, environment)
    }

    /**
     * The wheel's request is handed to its pointer node, so the Settings list leaves its drag to
     * it, before it goes up the normal view hierarchy.
     */
    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        nativeInteropRequests.request(disallowIntercept)
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    fun bind(
        state: ReverbNotificationSaveState,
        environment: ReverbEnvironment,
    ) {
        // Throws IllegalStateException after `close`.
        check(!closed)
        val locales = resources.configuration.locales
        val firstBind = boundLocales == null
        val sameLocales = boundLocales == locales
        // Skips all work only when the locales and state are equal and the environment is the very
        // same instance.
        if (sameLocales && this.state == state && this.environment === environment) {
            return
        }
        boundLocales = locales
        val oldState = this.state
        // Read before the environment is replaced; a density change alone still needs a remeasure
        // because every dp size changes.
        val sameDensity = this.environment.theme.density == environment.theme.density
        val environmentChanged = this.environment !== environment
        val checkedChanged = oldState.enabled != state.enabled
        this.state = state
        this.environment = environment
        // Rebinds the toggle only when its title locale, theme, checked flag or enabled flag may
        // differ. For example, a change to `seconds` alone leaves the toggle untouched.
        if (!sameLocales || environmentChanged || checkedChanged || oldState.interactionReady != state.interactionReady) {
            toggle.bind(
                ToggleState(
                    label = context.getString(R.string.reverb_settings_feature_notification_save),
                    checked = state.enabled,
                    enabled = state.interactionReady,
                ),
                environment.theme,
            )
        }
        val currentWheel = wheel
        if (state.enabled) {
            // Wheel is created lazily on enable, added as a child once and reused by later binds.
            val created = currentWheel ?: createWheel().also {
                wheel = it
                addView(it.view)
            }
            created.bind(
                durationSeconds = state.seconds,
                maximumDurationSeconds = state.maximumSeconds,
                enabled = state.interactionReady,
                ownerId = state.editRevision,
                environment = environment,
            )
        } else if (currentWheel != null) {
            // A disabled wheel stays in place while it collapses but is bound non-interactive. Any
            // in-progress interaction is cancelled only on the actual on-to-off switch.
            currentWheel.bind(
                durationSeconds = state.seconds,
                maximumDurationSeconds = state.maximumSeconds,
                enabled = false,
                ownerId = state.editRevision,
                environment = environment,
            )
            if (checkedChanged) currentWheel.cancelInteraction()
        }
        // The spring is retargeted only on the first bind or a checked change, so other rebinds
        // never restart the animation.
        if (firstBind || checkedChanged) {
            val target = if (state.enabled) 1f else 0f
            if (isAttachedToWindow) {
                // `target` and `denied` are reset only when the target actually moves.
                if (target != durationScale.target) {
                    durationScale.target = target
                    durationScale.denied = false
                }
                // Animate only while the system animator scale is non-zero; otherwise jump to the target.
                if (durationScale.read() != 0f) {
                    // Driver is created on first animated change and reused; its frames call
                    // `publishExpansion`.
                    val driver = expansionDriver ?: ViewSpringDriver(
                        this,
                        expansion,
                        { publishExpansion() },
                        durationScale::read,
                    ).also { expansionDriver = it }
                    driver.retarget(target)
                    publishExpansion()
                    // Returns so the snap below does not cut the animation short.
                    return
                }
            }
            // Detached or zero animator scale: jump straight to the end. If disabled,
            // `publishExpansion` then releases the wheel immediately.
            expansion.snapTo(target)
            publishExpansion()
        } else if (!sameDensity) {
            requestLayout()
        }
    }

    /**
     * Stops the driver and settles the spring so a reattached view shows the final state; a
     * disabled wheel is released here.
     */
    override fun onDetachedFromWindow() {
        expansionDriver?.close()
        expansionDriver = null
        expansion.snapTo(if (state.enabled) 1f else 0f)
        publishExpansion()
        super.onDetachedFromWindow()
    }

    override fun close() {
        if (closed) return
        closed = true
        toggle.close()
        expansionDriver?.close()
        expansionDriver = null
        val currentWheel = wheel ?: return
        val view = currentWheel.view
        wheel = null
        // The `try`/`finally` removes the view even if `release` throws.
        try {
            currentWheel.close()
        } finally {
            removeView(view)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        row.layout(0, 0, width, row.measuredHeight)
        val view = wheel?.view ?: return
        val style = environment.theme.appearance.durationWheel
        // Wheel sits below the toggle row plus spacing, inset on both sides, at its full measured
        // height.
        val wheelTop = row.measuredHeight + dp(SettingsDurationSpacingDp)
        val inset = dp(SettingsWheelInsetDp)
        view.layout(inset, wheelTop, width - inset, wheelTop + view.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val contentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val style = environment.theme.appearance.durationWheel
        // Row takes the exact width and whatever height it needs.
        row.measure(exact(contentWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val view = wheel?.view
        view?.measure(
            exact(contentWidth - dp(SettingsWheelInsetDp) * 2),
            exact(dp(SettingsWheelViewportDp)),
        )
        // Wheel height plus two spacings, scaled by the spring fraction. At density 2 this is 320
        // + 16·2 = 352 px, so at fraction 0.5 the row gains 176 px.
        val visibleWheelHeight = view?.let {
            val collapsedHeight = it.measuredHeight + dp(SettingsDurationSpacingDp) * 2f
            (collapsedHeight * expansion.alpha.coerceIn(0f, 1f)).roundToInt()
        } ?: 0
        setMeasuredDimension(
            resolveSize(contentWidth, widthMeasureSpec),
            resolveSize(row.measuredHeight + visibleWheelHeight, heightMeasureSpec),
        )
    }

    /**
     * Called on every spring frame and after each snap. Alpha follows the fraction, and a disabled
     * wheel is hidden from accessibility even mid-collapse.
     */
    private fun publishExpansion() {
        val view = wheel?.view
        if (view != null) {
            val fraction = expansion.alpha.coerceIn(0f, 1f)
            view.alpha = fraction
            view.importantForAccessibility = if (state.enabled) {
                IMPORTANT_FOR_ACCESSIBILITY_AUTO
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }
        // Releases the wheel only once disabled and the spring has stopped, so it fades fully
        // before removal.
        if (!state.enabled && !expansion.motion.running) {
            val currentWheel = wheel
            if (currentWheel != null) {
                val currentView = currentWheel.view
                wheel = null
                try {
                    currentWheel.close()
                } finally {
                    removeView(currentView)
                }
            }
        }
        // Remeasures every frame so the row height follows the spring.
        requestLayout()
    }

    /**
     * Rounds to the nearest pixel, e.g. 14 dp × 2.625 = 36.75 → 37 px.
     */
    private fun dp(value: Float): Int = (value * environment.theme.density.density).roundToInt()

}

/**
 * Gap between the toggle row and the wheel, also added below the wheel.
 */
private const val SettingsDurationSpacingDp = 8f

/**
 * Horizontal inset applied on each side of the wheel.
 */
private const val SettingsWheelInsetDp = 14f

/**
 * Fixed height the wheel is measured at.
 */
private const val SettingsWheelViewportDp = 160f
