/*
 * The column inside a recording row's surface: the summary body, a header view that fades in over
 * the body while it is set (the old header fading out), and the expansion below both. Each
 * child takes the column's full width; the header and the outgoing header cover the body.
 */
package garravan.ui.reverb.library

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.animation.SpringValue

internal class RecordingCardColumn(context: Context, val body: RecordingRowBody) : ViewGroup(context) {
    /** The view below the body while the row has expansion content. */
    var expansion: View? = null
    /** The header over the body; while one is set the row takes no clicks. */
    var header: View? = null
        private set
    /** The current header's fade-in, null without a header. */
    var headerFade: SpringValue? = null
        private set
    /** The height the body and the header share: the taller of the two, measured in onMeasure. */
    private var coverHeight = 0
    /** The header being faded out, removed once its fade ends. */
    var outgoing: `RecordingCardColumn$Outgoing`? = null
        private set

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(body)
    }

    /** A duration scale of 0 shows the change at once. */
    fun setHeaderView(next: View?, durationScale: Float) {
        if (next === header) return
        outgoing?.let(::dropOutgoing)
        header?.let { old ->
            val fade = SpringValue(headerFade?.alpha ?: 1f).also { it.target(durationScale, false) }
            outgoing = `RecordingCardColumn$Outgoing`(old, fade, old.importantForAccessibility, if (old.isFocusable) 1 else 0)
            old.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            old.isFocusable = false
        }
        header = next
        headerFade = next?.let {
            addView(it)
            SpringValue(0f).also { fade -> fade.target(durationScale, true) }
        }
        body.importantForAccessibility =
            if (next != null) IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else IMPORTANT_FOR_ACCESSIBILITY_AUTO
        applyFades()
        requestLayout()
    }

    /** Advances both header fades by one frame. */
    fun frame(durationScale: Float, frameNanos: Long) {
        headerFade?.motion?.frame(durationScale, frameNanos)
        outgoing?.let { old ->
            old.fade.motion.frame(durationScale, frameNanos)
            if (!old.fade.motion.running) dropOutgoing(old)
        }
        applyFades()
    }

    fun finishHeaderMotion() {
        headerFade?.settle(true)
        outgoing?.let(::dropOutgoing)
        applyFades()
    }

    private fun dropOutgoing(old: `RecordingCardColumn$Outgoing`) {
        removeView(old.view)
        old.view.alpha = 1f
        old.view.importantForAccessibility = old.importance
        old.focusability?.let { old.view.isFocusable = it != 0 }
        if (outgoing === old) outgoing = null
    }

    private fun applyFades() {
        val shown = headerFade?.alpha ?: 0f
        header?.alpha = shown
        outgoing?.let { it.view.alpha = it.fade.alpha }
        body.alpha = 1f - maxOf(shown, outgoing?.fade?.alpha ?: 0f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        body.measure(exactWidth, heightMeasureSpec)
        // The header takes its own height (a rename field with its actions), at least the body's.
        header?.measure(exactWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        coverHeight = maxOf(body.measuredHeight, header?.measuredHeight ?: 0)
        val bodyHeight = MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY)
        header?.measure(exactWidth, bodyHeight)
        outgoing?.view?.measure(exactWidth, bodyHeight)
        var expansionHeight = 0
        expansion?.takeIf { it.visibility != GONE }?.let {
            // Unbounded stays unbounded; otherwise the expansion gets at most what the body leaves.
            val spec = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec
            } else {
                MeasureSpec.makeMeasureSpec(
                    (MeasureSpec.getSize(heightMeasureSpec) - coverHeight).coerceAtLeast(0),
                    MeasureSpec.AT_MOST,
                )
            }
            it.measure(exactWidth, spec)
            expansionHeight = it.measuredHeight
        }
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(coverHeight + expansionHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        body.layout(0, 0, body.measuredWidth, body.measuredHeight)
        header?.layout(0, 0, body.measuredWidth, coverHeight)
        outgoing?.view?.layout(0, 0, body.measuredWidth, coverHeight)
        expansion?.takeIf { it.visibility != GONE }?.let {
            it.layout(0, coverHeight, it.measuredWidth, coverHeight + it.measuredHeight)
        }
    }
}
