/*
 * Draws a pull-to-refresh indicator whose surface slides down with the owner's pull distance and
 * whose content switches between an arrow and a loading view when the owner's refreshing flag
 * changes. Attaching creates a child coroutine scope, builds content for the current state,
 * registers bindVisual as an owner observer and calls attach. Detaching undoes these steps and
 * drops all content views. bindVisual is the one path from owner state to view properties; it runs
 * on each owner notification and each layout, and does nothing while no scope exists.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.ViewGroup
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.spring
import garravan.ui.runtime.MonotonicFrameClock

/**
 * Native Library pull-to-refresh indicator: an [IndicatorSurface]
 * holding either the pull-progress [PullArrowView] or the
 * [ReverbIncidentLoadingView] while refreshing.
 *
 * Surface placement, arrow progress and elevation are set directly on `View`
 * properties whenever the owner notifies its observers. Arrow ↔ spinner is a
 * cross-fade on `View.alpha`; each fade starts from its animatable's current
 * velocity so a reversed transition has no snap.
 */
internal class ReverbLibraryPullRefreshIndicator(
    context: Context,
    private var environment: ReverbViewEnvironment,
    private val owner: NativeLibraryPullRefreshOwner,
    private val frames: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    private val durationScale: () -> Float,
) : ViewGroup(context) {
    /**
     * Read once at construction, so a later environment replaced in bindPalette does not change
     * it.
     */
    private val density = environment.textDensity.density
    private val surface = IndicatorSurface(context, density)

    /**
     * Non-null only between attach and detach; ensureContent requires it and bindVisual returns
     * early without it.
     */
    private var scope: CoroutineScope? = null
    private var arrow: PullArrowView? = null
    private var spinner: ReverbIncidentLoadingView? = null
    private var arrowFade: Animatable<Float, AnimationVector1D>? = null
    private var spinnerFade: Animatable<Float, AnimationVector1D>? = null
    private var transition: Job? = null
    /**
     * Bumped by each new transition and on detach, so an older transition whose number no longer
     * matches leaves the views alone when it finishes.
     */
    private var transitionGeneration = 0L
    /**
     * Last refreshing state acted on; bindVisual starts a transition only when the owner's flag
     * differs from it.
     */
    private var targetRefreshing = owner.isRefreshing
    private var observation: AutoCloseable? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(surface)
        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }
    }

    fun bindPalette(palette: NativeColorScheme) {
        val onSurfaceVariant = palette.onSurfaceVariant
        val surfaceColor = palette.surfaceContainerHigh
        // Rebuilt so that content created later by ensureContent picks up the new onSurfaceVariant
        // color.
        environment = ReverbViewEnvironment(environment.textDensity, environment.sharedFontResolver, palette)
        surface.paint.color = surfaceColor
        surface.invalidate()
        arrow?.let {
            it.color = onSurfaceVariant
            it.invalidate()
        }
        spinner?.setColor(onSurfaceVariant)
    }

    fun bindVisual() {
        val scope = scope ?: return
        val distance = owner.distance
        val thresholdPx = owner.thresholdPx
        // Moves the surface's bottom edge to the pulled distance. For example, progress 0.5,
        // threshold 200 px and height 120 px give 100 − 120 = −20, leaving 20 px above the top,
        // where dispatchDraw clips it away. At progress 0 the surface sits wholly above the view.
        surface.translationY = distance.value * thresholdPx - surface.height
        // A 3 dp shadow appears only while pulled or refreshing, so the hidden surface casts none.
        surface.elevation = if (distance.value > 0f || owner.isRefreshing) 3f * density else 0f
        arrow?.bindProgress(distance.value)
        val refreshing = owner.isRefreshing
        if (targetRefreshing != refreshing) {
            targetRefreshing = refreshing
            // Creates the incoming view at alpha 0 only if it is missing. After an interrupted
            // transition both views still exist, and the existing one keeps its current alpha.
            ensureContent(0f, refreshing)
            val generation = ++transitionGeneration
            // Velocities are read before the old job is cancelled, so the new fades continue from
            // the old motion.
            val leavingArrowVelocity = arrowFade?.velocity ?: 0f
            val leavingSpinnerVelocity = spinnerFade?.velocity ?: 0f
            transition?.cancel()
            transition = scope.launch {
                coroutineScope {
                    val arrowAnimation = arrowFade?.let { animatable ->
                        launch {
                            animatable.animateTo(
                                if (targetRefreshing) 0f else 1f,
                                DefaultEffects,
                                leavingArrowVelocity,
                            ) {
                                arrow?.alpha = value
                            }
                        }
                    }
                    val spinnerAnimation = spinnerFade?.let { animatable ->
                        launch {
                            animatable.animateTo(
                                if (targetRefreshing) 1f else 0f,
                                DefaultEffects,
                                leavingSpinnerVelocity,
                            ) {
                                spinner?.alpha = value
                            }
                        }
                    }
                    // Removal below waits for both fades to end.
                    listOfNotNull(arrowAnimation, spinnerAnimation).joinAll()
                }
                // A newer transition or a detach has bumped the generation, so the view the
                // current state needs must not be removed here.
                if (generation != transitionGeneration) return@launch
                if (targetRefreshing) {
                    arrow?.let(surface::removeView)
                    arrow = null
                    arrowFade = null
                } else {
                    spinner?.let(surface::removeView)
                    spinner = null
                    spinnerFade = null
                }
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Clip everything above y = 0 so the surface stays hidden while it is
        // translated above the view.
        val checkpoint = canvas.save()
        // Unbounded on every side but the top, so only content above y = 0 is cut.
        canvas.clipRect(
            -Float.MAX_VALUE,
            0f,
            Float.MAX_VALUE,
            Float.MAX_VALUE,
        )
        super.dispatchDraw(canvas)
        canvas.restoreToCount(checkpoint)
    }

    private fun ensureContent(initialAlpha: Float, refreshing: Boolean) {
        // Precondition: called only while attached.
        val scope = checkNotNull(scope)
        val surface = surface
        // At most one view of each kind exists; an existing one is reused rather than rebuilt.
        if (refreshing && spinner == null) {
            spinnerFade = Animatable(initialAlpha)
            spinner = ReverbIncidentLoadingView(
                context = context,
                color = environment.palette.onSurfaceVariant,
                frames = frames,
                scope = scope,
                durationScale = durationScale,
                dotRadiusDp = 2.5f,
            ).apply {
                alpha = initialAlpha
                surface.addView(this)
            }
        } else if (!refreshing && arrow == null) {
            arrowFade = Animatable(initialAlpha)
            arrow = PullArrowView(
                context = context,
                density = density,
                color = environment.palette.onSurfaceVariant,
                initialProgress = owner.distance.value,
                scope = scope,
            ).apply {
                alpha = initialAlpha
                surface.addView(this)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The Job is a child of the parent's Job, so cancelling the parent stops this scope, while
        // cancelling this scope on detach leaves the parent running.
        scope = CoroutineScope(
            parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]),
        )
        targetRefreshing = owner.isRefreshing
        // Alpha 1 because no fade runs on attach.
        ensureContent(1f, targetRefreshing)

        val redraw: () -> Unit = ::bindVisual
        val slotCoordinator = owner
        // Throws IllegalStateException when the owner is already closed.
        if (slotCoordinator.closed) error("Check failed.")
        slotCoordinator.observers += redraw
        var removed = false
        // Unregisters the observer; later calls do nothing.
        observation = AutoCloseable {
            if (!removed) {
                removed = true
                // Identity comparison removes only this lambda, even if an equal one is registered
                // elsewhere.
                slotCoordinator.observers = slotCoordinator.observers.filter { it !== redraw }.toTypedArray()
            }
        }
        slotCoordinator.attach()

        // Reapplies the palette to the content just created and sets the surface color.
        bindPalette(environment.palette)
        bindVisual()
    }

    override fun onDetachedFromWindow() {
        val registration = observation
        registration?.close()
        observation = null
        val coordinator = owner
        coordinator.detach()
        // Invalidates any running transition before its scope is cancelled.
        transitionGeneration += 1L
        transition = null
        scope?.cancel()
        scope = null
        // Only the content views go; the surface itself stays and is reused on the next attach.
        surface.removeAllViews()
        arrow = null
        spinner = null
        arrowFade = null
        spinnerFade = null
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The surface fills the view; its visible position comes only from translationY.
        surface.layout(0, 0, width, height)
        // Rebinds here because translationY depends on surface.height, which is 0 before the first
        // layout.
        bindVisual()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Prefers 40 dp but follows the parent's limit. For example, density 2.5 gives 100 px, and
        // an AT_MOST 80 spec resolves to 80.
        val size = (40f * density).roundToInt()
        val width = resolveSize(size, widthMeasureSpec)
        val height = resolveSize(size, heightMeasureSpec)
        surface.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    companion object {
        /**
         * A damping ratio of 1 gives no overshoot, so the fades never pass their 0 or 1 targets.
         */
        private val DefaultEffects = spring<Float>(dampingRatio = 1f, stiffness = 1600f)
    }
}
