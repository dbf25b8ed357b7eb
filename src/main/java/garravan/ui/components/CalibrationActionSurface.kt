/*
 * Extends the material button with a calibration progress overlay. When progressSurface is set and
 * running, drawButtonOverlay fills the button from the leading edge in a translucent primary
 * colour. A known progress is animated by a spring driver toward that value, while an unknown
 * progress shows a full-width fill whose opacity pulses. updateMotion starts or stops these
 * animations from the attach, visibility and window-visibility callbacks, and close tears them
 * down once. bindColors recomputes tint and fill from the theme palette and retargets the overlay
 * colour.
 */
package garravan.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import kotlin.math.roundToInt

import garravan.ui.animation.SpringValue
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb

/** A progress fill starting at 0 that follows its target on a critically damped spring. */
internal fun smoothProgressSpring(): SpringValue =
    SpringValue(0f, FloatToVector, SpringSpec<Float>(visibilityThreshold = 0.001f))

/** The only environment is ReverbEnvironment, as the interface's own defaults assume. */
private val NativeSettingsVisualEnvironment.theme get() = (this as garravan.ui.reverb.ReverbEnvironment).theme

internal class CalibrationActionSurface(
    context: Context,
    @JvmField var environment: NativeSettingsVisualEnvironment,
    onPress: () -> Unit,
    private val leadingIcon: ((density: Float, color: Int) -> Drawable)?,
    private val progressSurface: Boolean,
    private val samplingLabel: () -> String,
    action: (() -> Unit)?,
) : NativeMaterialButtonView(
    context,
    false,
    environment.theme.appearance.typography.buttonLabelStyle,
    environment.theme.density,
    @Suppress("UNCHECKED_CAST")
    (environment.theme.fontResolver as androidx.core.util.Pools.SimplePool<android.graphics.Typeface>),
    environment.theme.appearance.calibration.actionSurface,
    NativeButtonInputPolicy(onPress),
    action ?: {},
    null,
) {
    /**
     * Guards close so teardown runs once, and keeps updateMotion from restarting animation after
     * close.
     */
    private var closed = false
    @JvmField var running = false
    @JvmField var progress: Float? = null
    private var heldPulse: ValueAnimator? = null
    private var fillDriver: ViewSpringDriver? = null
    /**
     * Opacity factor for the indeterminate fill; it stays at 0.7 when system animations are
     * disabled and no pulse runs.
     */
    @JvmField var heldOpacity = 0.7f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    @JvmField val fill = smoothProgressSpring()
    /**
     * Only progress surfaces hold the colour transition, so drawButtonOverlay returns early on
     * other buttons.
     */
    private val progressColors = if (progressSurface) {
        ViewColorTransition(this, intArrayOf(progressTint()), { invalidate() }, null)
    } else {
        null
    }

    init {
        bindIcon()
    }

    fun bindColors(id: String, selected: Boolean) {
        val colors = environment.theme.palette
        setSurfacePreset(colors.surfacePreset)
        // Progress surfaces use onSurface while selected or running; otherwise selection picks
        // primary, and anything else gets onSurfaceVariant at 38 % alpha.
        val tint = if (progressSurface && (selected || running)) {
            colors.onSurface
        } else if (selected) {
            colors.primary
        } else {
            Color(colors.onSurfaceVariant).copy(alpha = 0.38f).toArgb()
        }
        // Primary at 12 % alpha (selected or running) or 6 % (idle) is flattened onto
        // surfaceContainerHigh, giving an opaque fill; non-progress surfaces pass 0.
        val fill = if (progressSurface) {
            Color(colors.primary).copy(
                alpha = if (selected || running) {
                    0.12f
                } else {
                    0.06f
                },
            ).compositeOver(
                Color(colors.surfaceContainerHigh),
            ).toArgb()
        } else {
            0
        }
        bind(
            id,
            selected,
            fill,
            tint,
            action,
            tint,
        )
        // Keeps the overlay colour in step with the palette's primary after each bind.
        progressColors?.retarget(progressTint())
    }

    override fun close() {
        if (closed) return
        closed = true
        stopMotion()
        progressColors?.close()
        super.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMotion()
    }

    override fun onDetachedFromWindow() {
        stopMotion()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (isAttachedToWindow) updateMotion()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (isAttachedToWindow) updateMotion()
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        // Progress state is reported only while running: a known value becomes text such as 0.42 →
        // "42%" plus a 0..1 float range, otherwise the sampling label with no range.
        val info = super.createAccessibilityNodeInfo() ?: return null
        if (progressSurface && running) {
            AccessibilityNodeInfoCompat.wrap(info).stateDescription = progressDescription()
            progress?.let { value ->
                info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
                    AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                    0f,
                    1f,
                    value,
                )
            }
        }
        return info
    }

    override fun drawButtonOverlay(canvas: Canvas, path: Path) {
        if (!running) return
        val colors = progressColors ?: return
        val save = canvas.save()
        try {
            // Clipping to the button path keeps the fill inside the button's outline.
            canvas.clipPath(path)
            paint.color = colors.color(0)
            // Determinate fill reads the spring's current value clamped to 0..1. Indeterminate
            // fill covers the whole width but scales the paint alpha by the pulse, e.g. a tint
            // alpha of about 56 times 0.45 gives about 25.
            val value = if (progress != null) {
                fill.alpha.coerceIn(0f, 1f)
            } else {
                paint.alpha = (paint.alpha * heldOpacity).roundToInt()
                1f
            }
            // Fill grows from the leading edge: with width 200 and value 0.3 it spans 0..60 in LTR
            // and 140..200 in RTL.
            if (layoutDirection != View.LAYOUT_DIRECTION_RTL) {
                canvas.drawRect(0f, 0f, width * value, height.toFloat(), paint)
            } else {
                val left = width * (1f - value)
                canvas.drawRect(left, 0f, width.toFloat(), height.toFloat(), paint)
            }
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun mergedActionDescription(): CharSequence? = contentDescription

    /**
     * The icon is built once at construction with the theme's primary colour; bindColors does not
     * rebuild it.
     */
    fun bindIcon() {
        val leadingIcon = leadingIcon
        if (leadingIcon != null) {
            setLeadingIcon(
                leadingIcon(
                    environment.theme.density.density,
                    environment.theme.palette.primary,
                ),
            )
        }
    }

    private fun progressTint(): Int =
        Color(environment.theme.palette.primary).copy(alpha = 0.22f).toArgb()

    /**
     * Rounds to a whole percent; without a known progress the caller-provided sampling label is
     * used.
     */
    fun progressDescription(): String =
        progress?.let { value ->
            "${(value * 100f).roundToInt()}%"
        } ?: samplingLabel()

    fun updateMotion() {
        // Any state that cannot show motion stops both animations and snaps the spring to the
        // progress, or to 0, so the next start begins from a settled value.
        if (
            closed ||
            !isAttachedToWindow ||
            !isShown ||
            windowVisibility != View.VISIBLE ||
            !running
        ) {
            stopMotion()
            fill.snapTo(progress ?: 0f)
            return
        }
        val target = progress
        // Switching to determinate cancels the pulse and reuses, or lazily creates, one spring
        // driver, retargeting it to the new value.
        if (target != null) {
            heldPulse?.cancel()
            heldPulse = null
            (
                fillDriver ?: ViewSpringDriver(this, fill) { _ ->
                    invalidate()
                }.also { fillDriver = it }
            ).retarget(target)
        } else {
            // Switching to indeterminate releases the spring driver; the pulse is created only
            // once, and only when the system allows animators.
            fillDriver?.close()
            fillDriver = null
            if (heldPulse == null && ValueAnimator.areAnimatorsEnabled()) {
                // Swings heldOpacity between 0.45 and 1 over 900 ms each way, reversing
                // indefinitely and invalidating on every update.
                heldPulse = ValueAnimator.ofFloat(
                    0.45f,
                    1f,
                ).apply {
                    duration = 900L
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { animation ->
                        heldOpacity = animation.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }
        }
    }

    /**
     * Can run repeatedly, since each animation field is nulled after it is released.
     */
    fun stopMotion() {
        fillDriver?.close()
        fillDriver = null
        heldPulse?.cancel()
        heldPulse = null
    }
}
