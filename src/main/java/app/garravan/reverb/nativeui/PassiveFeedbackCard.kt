/*
 * Shows one FeedbackEvent as a card: a surface layout holding a single PassiveFeedbackRow. bind
 * picks the background and content colours by tone, tints the background when it matches the plain
 * surface, and hands the message to the row. Measurement and layout both go straight to the
 * surface.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.FeedbackEvent
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

import kotlin.math.ln

import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb

class PassiveFeedbackCard(
    context: Context,
    environment: ReverbViewEnvironment,
) : ViewGroup(context) {
    val surface = ReverbGroupLayout(context, 18f)
    val row = PassiveFeedbackRow(context, environment)
    /**
     * A single node that exposes the surface as its view and ignores both dispatched drag events
     * and cancellation.
     */
    val pointerNodes: List<NativeViewPhasePointerNode> = listOf(
        object : NativeViewPhasePointerNode {
            override val view: View
                get() = surface

            override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit

            override fun cancel() = Unit
        },
    )

    init {
        // The card itself is hidden from accessibility, and turning off clipping lets the surface
        // draw beyond the card's bounds.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        surface.content.addView(
            row,
            ReverbGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        addView(surface)
    }

    fun bind(event: FeedbackEvent, environment: ReverbViewEnvironment) {
        val palette = environment.palette
        // Tone ordinal 0 uses the high surface container, 1 the primary container and 2 the error
        // container; any other ordinal throws.
        var colors = when (event.tone.ordinal) {
            0 -> Pair(palette.surfaceContainerHigh, palette.onSurface)
            1 -> Pair(palette.primaryContainer, palette.onPrimaryContainer)
            2 -> Pair(palette.errorContainer, palette.onErrorContainer)
            else -> throw NoWhenBranchMatchedException()
        }
        // The tint alpha is (ln 3 × 4.5 + 2) / 100 ≈ (4.94 + 2) / 100 ≈ 0.069, so about 7%
        // surfaceTint is blended over the card colour.
        if (colors.first == palette.surface) {
            // Overlay the surface tint when the card colour equals the plain surface colour.
            val tinted = Color(palette.surfaceTint)
                .copy(alpha = (ln(3.0).toFloat() * 4.5f + 2f) / 100f)
                .compositeOver(Color(colors.first))
                .toArgb()
            colors = Pair(tinted, colors.second)
        }
        val (background, content) = colors
        surface.setPalette(background, 0)
        row.bind(event.message, content, environment)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's specs pass to the surface unchanged, so the card reports exactly the
        // surface's measured size.
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        surface.layout(0, 0, width, height)
    }
}
