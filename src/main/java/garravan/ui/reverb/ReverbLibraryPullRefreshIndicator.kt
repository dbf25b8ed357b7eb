/*
 * Draws a pull-to-refresh indicator: a surface that slides down with the owner's pull distance and
 * holds an arrow while pulling or a spinner while refreshing, cross-fading between the two.
 * Attaching creates a child coroutine scope, builds the first child view at full opacity and
 * registers bindVisual as an observer on the owner. Detaching undoes all of that. bindVisual
 * positions the surface on every owner change and after layout, and it starts a fade when the
 * refreshing state flips. bindEnvironment pushes theme density, style and colours into the surface
 * and its children.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.components.NativeBoundsClipLayout
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativePullRefreshArrowView
import garravan.ui.components.NativePullRefreshIndicatorStyle
import garravan.ui.components.NativePullRefreshSurface
import garravan.ui.runtime.MonotonicFrameClock
import app.garravan.reverb.nativeui.NativeLibraryPullRefreshOwner

internal class ReverbLibraryPullRefreshIndicator(
    context: Context,
    environment: ReverbEnvironment,
    private val owner: NativeLibraryPullRefreshOwner,
    private val frames: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    private val durationScale: () -> Float,
) : NativeBoundsClipLayout(context, true) {
    /**
     * Kept mutable so that density and style, which read through it, follow whatever
     * bindEnvironment last supplied.
     */
    private var environment = environment
    private val density: Float
        get() = environment.theme.density.density

    private val style: NativePullRefreshIndicatorStyle
        get() = environment.theme.appearance.listDecorations.refresh

    /**
     * Created once and kept across attach cycles; only its arrow and spinner children are added
     * and removed.
     */
    private val surface =
        NativePullRefreshSurface(context, density, style, environment.theme.palette.surfaceContainerHigh)
    private var arrow: NativePullRefreshArrowView? = null
    private var spinner: NativeCircularProgress? = null
    private var arrowFade: Animatable<Float, AnimationVector1D>? = null
    private var spinnerFade: Animatable<Float, AnimationVector1D>? = null
    private var transition: Job? = null
    /**
     * Bumped by each new transition and on detach; a finished transition removes the faded-out
     * view only if the counter still matches its own value.
     */
    private var transitionGeneration = 0L
    /**
     * Last refreshing state acted on; bindVisual compares it with the owner so that fades start
     * only on a change.
     */
    private var targetRefreshing = owner.isRefreshing
    /**
     * Non-null only between attach and detach; bindVisual returns early without it and
     * ensureContent requires it.
     */
    private var scope: CoroutineScope? = null
    private var observation: AutoCloseable? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(surface)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    fun bindEnvironment(environment: ReverbEnvironment) {
        // The old density and style must be captured before the field is replaced, because both
        // getters read the current environment.
        val previousDensity = density
        val previousStyle = style
        val nextTheme = environment.theme
        val nextPalette = nextTheme.palette
        val stateChanged =
            previousDensity != nextTheme.density.density ||
                previousStyle != nextTheme.appearance.listDecorations.refresh
        this.environment = environment
        val nextDensity = density
        val nextStyle = style
        // Relayout of the surface is requested only when its density or style actually differs.
        if (surface.density != nextDensity || surface.style != nextStyle) {
            surface.density = nextDensity
            surface.style = nextStyle
            surface.requestLayout()
        }
        surface.setColor(nextPalette.surfaceContainerHigh)
        val foreground = nextPalette.onSurfaceVariant
        arrow?.let { progressArrow ->
            val arrowDensity = density
            val arrowStyle = style
            if (progressArrow.density != arrowDensity || progressArrow.style != arrowStyle) {
                progressArrow.density = arrowDensity
                progressArrow.style = arrowStyle
                // Converts 2.5 dp to pixels, for example 7.5 px at density 3.
                progressArrow.paint.strokeWidth = arrowDensity * 2.5f
                progressArrow.updateInkTarget()
                progressArrow.invalidate()
            }
            progressArrow.setColor(foreground)
        }
        spinner?.bindSurfacePreset(nextPalette.surfacePreset)
        spinner?.setStrokeWidthDp(2.5f)
        spinner?.setColor(foreground)
        // Needed because onMeasure sizes this view from density.
        if (stateChanged) requestLayout()
    }

    fun bindVisual() {
        val activeScope = scope ?: return
        val gesture = owner.distance
        val progress = gesture.value
        // At zero progress the surface sits its full height above its resting spot; with
        // thresholdPx 200, progress 0.5 and height 120 it is offset by -20.
        surface.translationY = owner.thresholdPx * progress - surface.height
        // The 3 dp shadow exists only while pulled or refreshing, so a resting indicator casts
        // none.
        surface.elevation = if (progress > 0f || owner.isRefreshing) density * 3f else 0f
        arrow?.let { progressArrow ->
            if (progressArrow.progress != progress) {
                progressArrow.progress = progress
                progressArrow.updateGeometry()
                progressArrow.updateInkTarget()
                progressArrow.invalidate()
            }
        }
        // An unchanged state leaves any running fade alone.
        if (targetRefreshing == owner.isRefreshing) return

        targetRefreshing = owner.isRefreshing
        // The incoming view is created fully transparent if it is missing; the outgoing view keeps
        // its current alpha and fades from there.
        ensureContent(0f, owner.isRefreshing)
        val generation = transitionGeneration + 1
        transitionGeneration = generation
        // Velocities are read before the old transition is cancelled, so an interrupted fade
        // carries its momentum into the new one.
        val arrowVelocity = arrowFade?.velocity ?: 0f
        val spinnerVelocity = spinnerFade?.velocity ?: 0f
        transition?.cancel()
        transition = activeScope.launch {
            coroutineScope {
                // The arrow heads to opaque when not refreshing and to transparent otherwise; the
                // spinner below does the opposite.
                val arrowAnimation = arrowFade?.let { animatable ->
                    launch {
                        animatable.animateTo(
                            targetValue = if (!targetRefreshing) 1f else 0f,
                            animationSpec = style.effects,
                            initialVelocity = arrowVelocity,
                        ) {
                            arrow?.alpha = value
                        }
                    }
                }
                val spinnerAnimation = spinnerFade?.let { animatable ->
                    launch {
                        animatable.animateTo(
                            targetValue = if (targetRefreshing) 1f else 0f,
                            animationSpec = style.effects,
                            initialVelocity = spinnerVelocity,
                        ) {
                            spinner?.alpha = value
                        }
                    }
                }
                // Both fades must finish before the outgoing view is removed.
                listOfNotNull(arrowAnimation, spinnerAnimation).joinAll()
            }
            // A newer transition owns the views once the generation has moved on.
            if (generation == transitionGeneration) {
                // When refreshing, the arrow has faded out and is dropped; otherwise the spinner
                // is.
                if (targetRefreshing) {
                    arrow?.let { surface.removeView(it) }
                    arrow = null
                    arrowFade = null
                } else {
                    spinner?.let { surface.removeView(it) }
                    spinner = null
                    spinnerFade = null
                }
            }
        }
    }

    private fun ensureContent(
        initialAlpha: Float,
        refreshing: Boolean,
    ) {
        val activeScope = checkNotNull(scope)
        // Only the missing view is built. If the state reverses mid-fade, the existing view is
        // reused and fades back from its current alpha.
        if (refreshing && spinner == null) {
            spinnerFade = Animatable(initialAlpha)
            val indeterminate = NativeCircularProgress(
                context = context,
                color = environment.theme.palette.onSurfaceVariant,
                frames = frames,
                scope = activeScope,
                durationScale = durationScale,
                thicknessDp = 2.5f,
            )
            indeterminate.bindSurfacePreset(environment.theme.palette.surfacePreset)
            indeterminate.alpha = initialAlpha
            surface.addView(indeterminate)
            spinner = indeterminate
        } else if (!refreshing && arrow == null) {
            arrowFade = Animatable(initialAlpha)
            val progressArrow =
                NativePullRefreshArrowView(
                    context = context,
                    initialDensity = density,
                    initialStyle = style,
                    initialColor = environment.theme.palette.onSurfaceVariant,
                    initialProgress = owner.distance.value,
                    scope = activeScope,
                )
            progressArrow.alpha = initialAlpha
            surface.addView(progressArrow)
            arrow = progressArrow
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val parentContext = parentScope.coroutineContext
        // A child Job of the parent's job: cancelling it on detach leaves the parent running,
        // while cancelling the parent still stops this scope.
        scope = CoroutineScope(parentContext + Job(parentContext[Job]))
        // The owner launches its pull steps and releases on the same scope, so they stop on detach.
        owner.attachedScope = scope
        targetRefreshing = owner.isRefreshing
        ensureContent(initialAlpha = 1f, refreshing = targetRefreshing)
        val onChange: () -> Unit = ::bindVisual
        // Registering on a closed owner is treated as an error.
        check(!owner.closed)
        // The observer array is replaced rather than changed in place.
        owner.observers = owner.observers + onChange
        // Makes closing the observation idempotent.
        var removed = false
        observation = AutoCloseable {
            if (!removed) {
                removed = true
                // Identity comparison removes exactly this registration, even if an equal lambda
                // was added elsewhere.
                owner.observers = owner.observers.filter { it !== onChange }.toTypedArray()
            }
        }
        owner.attach()
        // Applies the current theme to the child views just created.
        bindEnvironment(environment)
        bindVisual()
    }

    override fun onDetachedFromWindow() {
        observation?.close()
        observation = null
        // The owner's attached scope is cleared before it is cancelled.
        val attachedScope = owner.attachedScope
        owner.attachedScope = null
        attachedScope?.cancel()
        // Invalidates any in-flight transition, so it cannot remove views after detach; cancelling
        // the scope also stops it.
        transitionGeneration++
        transition = null
        scope?.cancel()
        scope = null
        // Children are discarded here; the next attach rebuilds the right one at full opacity.
        surface.removeAllViews()
        arrow = null
        spinner = null
        arrowFade = null
        spinnerFade = null
        super.onDetachedFromWindow()
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // The surface fills this view. bindVisual runs afterwards because its translation depends
        // on the surface's new height.
        surface.layout(0, 0, width, height)
        bindVisual()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Default size is a 40 dp square, for example 110 px at density 2.75; resolveSize then
        // applies the parent's constraints.
        val hitSize = (40f * density).roundToInt()
        val desiredWidth = resolveSize(hitSize, widthMeasureSpec)
        val desiredHeight = resolveSize(hitSize, heightMeasureSpec)
        val surfaceWidth = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY)
        val surfaceHeight = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY)
        surface.measure(surfaceWidth, surfaceHeight)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }
}
