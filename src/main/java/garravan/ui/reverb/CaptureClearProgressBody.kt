/*
 * The body of the buffer-clear progress sheet: a progress bar above a detail line and a cancel
 * note. A known fraction shows a determinate bar that animates toward it (and jumps on a new
 * operation); an unknown one shows the indeterminate bar. The bar is replaced only when its kind
 * must change. The body owns the accessibility leases it binds; after close, bind does nothing.
 */
package garravan.ui.reverb

import android.view.View
import android.view.ViewGroup
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeDeterminateLinearProgress
import garravan.ui.components.NativeIndeterminateLinearProgress
import garravan.ui.components.NativeLinearProgressView
import garravan.ui.graphics.Matrix
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import kotlin.math.max

/**
 * Builds the detail and note paragraphs with their accessibility bindings, adds them, then calls
 * bind, which inserts the progress bar as the first child and fills both texts. Measure and layout
 * stack three children from the top: the bar, a 16dp gap, the detail, an 8dp gap, then the note.
 * progress and progressLease carry the current bar and its accessibility binding between bind
 * calls. onMeasure and onLayout need the bar that bind in init creates. close releases the bar's
 * lease and the text leases once.
 */
internal class CaptureClearProgressBody(
    val host: NativeActionSheetContentContext,
    theme: ReverbTheme,
    presentation: ReverbClearProgressPresentation,
) : ViewGroup(host.inputRoot.context), AutoCloseable {
    private val detail: ParagraphView = createReverbSupportingParagraph(context, "", NativeTypographyRole.BODY_MEDIUM, theme)
    private val note: ParagraphView = createReverbSupportingParagraph(context, "", NativeTypographyRole.BODY_SMALL, theme)
    /**
     * Each paragraph's binding resolves its node through host.accessibility at offset 0f; the
     * results are closed in close.
     */
    private val textLeases = listOf(detail, note).map { view ->
        view.bindPlainTextAccessibility(
            host.accessibility.cursor,
            host.accessibility.geometry,
            { host.accessibility.sourceNode(view, 0f) },
            { host.accessibility.sourceNode(view, 0f).present },
        )
    }
    private var progress: NativeLinearProgressView? = null
    private var progressLease: (() -> Unit)? = null
    private var closed = false

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(detail)
        addView(note)
        bind(presentation, theme)
    }

    fun bind(presentation: ReverbClearProgressPresentation, theme: ReverbTheme) {
        if (closed) return
        val palette = theme.palette as NativeColorScheme
        val density = (theme.density as DensityWithConverter).density
        // A null fraction selects the indeterminate bar; others are clamped, so 1.3 becomes 1.
        val fraction = presentation.fraction?.coerceIn(0f, 1f)
        val current = progress
        // The bar is rebuilt when none exists or its kind disagrees: a determinate bar with a null
        // fraction gives true != false, so it is replaced.
        if (current == null || (current is NativeDeterminateLinearProgress) != (fraction != null)) {
            // The old bar's accessibility binding is released before that bar leaves the view
            // tree.
            progressLease?.invoke()
            progressLease = null
            if (current != null) removeView(current)
            val next: NativeLinearProgressView = if (fraction != null) {
                NativeDeterminateLinearProgress(context, palette.primary, palette.secondaryContainer, density)
            } else {
                // The indeterminate bar animates on the frame clock of the runtime scope;
                // checkNotNull throws if that context has none.
                val scope = host.runtime.scope
                NativeIndeterminateLinearProgress(
                    context, palette.primary, palette.secondaryContainer, density,
                    checkNotNull(scope.coroutineContext[MonotonicFrameClock.Key]), scope,
                ) { Matrix.readCachedAnimatorDurationScale(context) }
            }
            // Index 0 keeps the bar ahead of detail and note in child order.
            addView(next, 0)
            progress = next
            progressLease = next.bindAccessibility(host.accessibility.geometry) {
                host.accessibility.sourceNode(next, 0f).present
            }
        }
        // Non-null here: either the kept bar or the one just created.
        val bar = checkNotNull(progress)
        // Colours are retargeted on every bind, even when the bar is kept.
        bar.colors.retarget(palette.primary, palette.secondaryContainer)
        if (bar is NativeDeterminateLinearProgress && fraction != null) {
            val motion = bar.motion
            bar.progress = fraction
            motion.progress = fraction
            // A new operation starts from its own value instead of animating from the last one.
            if (motion.operationId != presentation.operationId) {
                motion.operationId = presentation.operationId
                // Operation A at 0.9 followed by operation B at 0.2 snaps the fill to 0.2 rather
                // than animating down from 0.9.
                motion.fill.snapTo(fraction)
            } else {
                motion.fill.motion.target(fraction, bar.frameScale())
            }
            bar.scheduleMotion()
            bar.invalidate()
            // semanticsPosted is set before posting, so later binds do not queue semanticsChanged
            // again while it stays true.
            if (!bar.semanticsPosted) {
                bar.semanticsPosted = true
                bar.post(bar.semanticsChanged)
            }
        }
        detail.setText(presentation.detail)
        note.setText(presentation.note)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val density = resources.displayMetrics.density
        val bar = checkNotNull(progress)
        bar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((4f * density).toInt(), MeasureSpec.EXACTLY))
        val atMost = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        detail.measure(atMost, unspecified)
        note.measure(atMost, unspecified)
        val gap = (16f * density).toInt()
        // At density 2 with a 10px bar, a 40px detail and a 30px note: 10 + 32 + 40 + 16 + 30 =
        // 128.
        val height = bar.measuredHeight + gap + detail.measuredHeight + gap / 2 + note.measuredHeight
        setMeasuredDimension(resolveSize(max(width, 0), widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val gap = (16f * resources.displayMetrics.density).toInt()
        val bar = checkNotNull(progress)
        place(bar, 0)
        place(detail, bar.measuredHeight + gap)
        // These tops repeat the sums in onMeasure, so both must change together.
        place(note, bar.measuredHeight + gap + detail.measuredHeight + gap / 2)
    }

    /** Aligns a child to the start edge of the current layout direction. */
    private fun place(view: View, top: Int) {
        // In RTL a 300px child in a 400px body starts at 100.
        val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - view.measuredWidth else 0
        view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
    }

    override fun close() {
        // Repeated calls return here, so the leases are released once.
        if (closed) return
        closed = true
        progressLease?.invoke()
        progressLease = null
        // Each text lease is cast to AutoCloseable and wrapped in a closure for releaseSheetParts.
        releaseSheetParts(textLeases.map { lease -> { (lease as AutoCloseable).close() } })
    }
}
