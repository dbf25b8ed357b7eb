/*
 * Wraps a CalibrationActionSurface in a container that gives it a minimum size of 48 times the
 * text density on each axis and centers it. bind pushes the label, an enabled-dependent color,
 * typography and the environment into the surface, and close is delegated to it.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.ViewGroup
import kotlin.math.roundToInt
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb

internal class SettingsCalibrationActionView(
    context: Context,
    var environment: ReverbViewEnvironment,
    onClick: () -> Unit,
    icon: ReverbIcon?,
    onPressedChanged: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    val visual = CalibrationActionSurface(
        context = context,
        environment = environment,
        onClick = onClick,
        leadingIcon = icon,
        onPressedChanged = onPressedChanged,
    )

    val textView: ParagraphView
        get() = visual.label

    init {
        // Only this container is left out of accessibility; the surface child is not affected by
        // this flag.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Clipping is turned off so the surface may draw outside this container's bounds.
        clipChildren = false
        clipToPadding = false
        addView(visual)
    }

    fun bind(label: String, enabled: Boolean, environment: ReverbViewEnvironment) {
        this.environment = environment
        val textView = visual.label
        // Read before the surface's environment is replaced below, so the comparison sees the
        // previous density.
        val oldDensity = visual.environment.textDensity.density
        val newDensity = environment.textDensity
        val densityUnchanged = oldDensity == newDensity.density
        val foreground =
            if (enabled) {
                environment.palette.primary
            } else {
                // Disabled text and icon use onSurfaceVariant at 38% alpha.
                environment.palette.onSurfaceVariant
                    .let(::Color)
                    .copy(alpha = .38f)
                    .toArgb()
            }
        visual.apply {
            this.enabled = enabled
            this.environment = environment
            interactions.bind(foreground, enabled)
            isEnabled = enabled
            isFocusable = enabled
        }
        textView.apply {
            setText(label)
            setTypography(reverbButtonTextStyle(), newDensity, environment.sharedFontResolver)
            setTextColor(foreground)
        }
        visual.leadingIcon?.let { vector -> visual.icon?.bind(vector, foreground) }
        // A new layout pass is requested only when the text density changed.
        if (!densityUnchanged) visual.requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        visual.measure(widthMeasureSpec, heightMeasureSpec)
        // With density 2.75 the minimum is 132 px; resolveSize can still shrink it under an
        // AT_MOST or EXACTLY spec.
        val minimum = (48f * environment.textDensity.density).roundToInt()
        setMeasuredDimension(
            resolveSize(maxOf(minimum, visual.measuredWidth), widthMeasureSpec),
            resolveSize(maxOf(minimum, visual.measuredHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childWidth = visual.measuredWidth
        val childHeight = visual.measuredHeight
        // Centers the surface; for example, a width of 132 and a child of 100 gives a left offset
        // of 16.
        val childLeft = ((width - childWidth) / 2f).roundToInt()
        val childTop = ((height - childHeight) / 2f).roundToInt()
        visual.layout(
            childLeft,
            childTop,
            childLeft + childWidth,
            childTop + childHeight,
        )
    }

    override fun close() {
        visual.close()
    }
}
