/*
 * Turns the selection indicator's displayed rectangle into a rounded-rect clip path and keeps
 * per-chip selection ink colors current. Construction registers an attach listener; while the host
 * is attached, a pre-draw listener calls prepare on each frame where the host is shown. prepare
 * snapshots the indicator bounds, corner, colors and ranges, and rebuilds the path when any of
 * them changed. It then assigns this instance to each eligible chip and recomputes that chip's
 * cached ink and ripple colors. drawClipped paints a chip's ink inside or outside the path, and
 * close detaches and clears chip references.
 */
package garravan.ui.components

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.view.View
import android.view.ViewTreeObserver
import garravan.ui.graphics.Matrix

/**
 * Clips the ink of segmented chips to the shared selection indicator shape and keeps
 * each chip's selection ink colors in step with the indicator, surface and track ranges.
 */
internal class NativeSelectionForeground(
    private val host: NativeSegmentedChoice,
    private val indicator: NativeSelectionIndicator,
    private val radius: () -> Number,
    private val surfaceColor: () -> Int,
    private val surfaceRange: () -> Number,
) : View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener, AutoCloseable {
    /**
     * Rounded rect of the indicator in host coordinates; left empty while the indicator is not
     * visible.
     */
    private val path = Path()
    internal val bounds = RectF()
    private var observer: ViewTreeObserver? = null
    /**
     * corner through pillRange are the values prepare last resolved, and any difference from them
     * counts as a change that rebuilds the path and invalidates every chip.
     */
    private var corner = 0f
    private var surface = 0
    private var fill = 0
    private var trackRange = 0L
    private var pillRange = 0L
    internal var visible = false
    /**
     * While false, the next prepare treats everything as changed; a detach resets it.
     */
    private var initialized = false
    /**
     * True only when the surface color is fully opaque and both alpha bytes of the track range are
     * 255; recomputed on every prepare, changed or not.
     */
    var isAvailable = false
        private set
    private var closed = false

    init {
        host.addOnAttachStateChangeListener(this)
        // The attach callback will not fire for a host that is already attached, so the pre-draw
        // listener is registered here instead.
        if (host.isAttachedToWindow) onViewAttachedToWindow(host)
    }

    override fun close() {
        if (closed) return
        closed = true
        // The pre-draw listener is removed first, so prepare cannot run again and reassign chips
        // after they are cleared.
        onViewDetachedFromWindow(host)
        host.removeOnAttachStateChangeListener(this)
        repeat(host.childCount) { index ->
            val chip = host.getChildAt(index) as NativeChip
            // Only references that point to this instance are cleared; the loop casts every child
            // to NativeChip.
            if (chip.uniformSelectionForeground === this) chip.uniformSelectionForeground = null
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        if (closed) return
        // The observer that received the listener is stored, so removal goes through that same
        // instance.
        observer = host.viewTreeObserver.also { it.addOnPreDrawListener(this) }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // Removal is attempted only on a live observer, since a dead ViewTreeObserver throws on
        // listener calls.
        observer?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(this)
        observer = null
        initialized = false
    }

    override fun onPreDraw(): Boolean {
        // Work is skipped while the host is hidden, and returning true never cancels the frame.
        if (host.isShown && host.windowVisibility == View.VISIBLE) prepare()
        return true
    }

    fun contains(x: Float, y: Float): Boolean {
        if (x < bounds.left || x > bounds.right || y < bounds.top || y > bounds.bottom) return false
        // dx and dy measure how far the point lies beyond the straight edges into a corner region.
        // Example: with bounds 0..100 by 0..40 and corner 20, point (2,2) gives dx=dy=18 and
        // 648>400, so it is outside. Point (50,2) gives dx=0, dy=18 and 324≤400, so it is inside.
        val dx = maxOf(bounds.left + corner - x, 0f, x - (bounds.right - corner))
        val dy = maxOf(bounds.top + corner - y, 0f, y - (bounds.bottom - corner))
        return dx * dx + dy * dy <= corner * corner
    }

    fun drawClipped(canvas: Canvas, chip: NativeChip, color: Int, inside: Boolean, ink: (Canvas) -> Unit) {
        val save = canvas.save()
        try {
            // The path is in host coordinates, so the canvas moves into host space before
            // clipping. It moves back afterwards so the ink draws in chip coordinates, and the
            // clip stays put.
            canvas.translate(-chip.left.toFloat(), -chip.top.toFloat())
            if (inside) canvas.clipPath(path) else canvas.clipOutPath(path)
            canvas.translate(chip.left.toFloat(), chip.top.toFloat())
            drawInk(canvas, chip, color, ink)
        } finally {
            // Restoring to the saved count drops the clip and both translations even if ink
            // throws.
            canvas.restoreToCount(save)
        }
    }

    internal fun prepare() {
        if (closed) return
        val displayed = indicator.displayed
        val colors = indicator.colors
        // The corner is clamped to half the shorter side and never below zero; radius 50 on a
        // 120×40 rect gives 20.
        val resolvedCorner = radius().toFloat().coerceAtMost(minOf(displayed.width(), displayed.height()) / 2f).coerceAtLeast(0f)
        // A surface counts only when its alpha byte is 255; otherwise it resolves to transparent
        // and isAvailable stays false.
        val rawSurface = surfaceColor().takeIf { it ushr 24 == 255 }
        val resolvedSurface = rawSurface ?: Color.TRANSPARENT
        val resolvedFill = colors.color(0)
        val resolvedTrackRange = surfaceRange().toLong()
        // The pill range comes from the indicator's grain when present, else from the Matrix
        // fallback; both take the fill color and the track range.
        val resolvedPillRange = indicator.grain?.surfaceRangeOver(colors.color(0), resolvedTrackRange)
            ?: Matrix.noiseSurfaceRangeOver(resolvedTrackRange, colors.color(0), 0)
        val resolvedVisible = indicator.initialized && !indicator.closed &&
            resolvedFill ushr 24 != 0
        val changed = !initialized ||
            bounds != displayed ||
            corner != resolvedCorner ||
            surface != resolvedSurface ||
            fill != resolvedFill ||
            visible != resolvedVisible ||
            trackRange != resolvedTrackRange ||
            pillRange != resolvedPillRange
        // Both the top byte of the 64-bit range and the top byte of its low 32 bits must be 255.
        isAvailable = rawSurface != null &&
            (resolvedTrackRange ushr 56).toInt() == 255 &&
            resolvedTrackRange.toInt() ushr 24 == 255
        if (changed) {
            initialized = true
            bounds.set(displayed)
            corner = resolvedCorner
            surface = resolvedSurface
            fill = resolvedFill
            trackRange = resolvedTrackRange
            pillRange = resolvedPillRange
            visible = resolvedVisible
            // After rewind the path is empty unless visible, so an inside clip shows nothing and
            // an outside clip shows everything.
            path.rewind()
            if (visible) path.addRoundRect(bounds, corner, corner, Path.Direction.CW)
        }
        repeat(host.childCount) { index ->
            val chip = host.getChildAt(index) as NativeChip
            // Chips that no longer qualify are reset to null on every prepare.
            chip.uniformSelectionForeground = this.takeIf { isAvailable && chip.hasUniformSelectionContent() }
            if (chip.uniformSelectionForeground != null) {
                val selectionAnimation = chip.selectionAnimation
                if (selectionAnimation != null) {
                    // A chip with a selection animation must already carry uniformSelectionInk;
                    // checkNotNull throws otherwise.
                    val resources = checkNotNull(chip.uniformSelectionInk)
                    val preferred = chip.currentTextColor or 0xff000000.toInt()
                    val indication = selectionAnimation.motion.color(3)
                    // Per-chip cache: the two inks and the ripple are recomputed only when one of
                    // their inputs differs.
                    if (!resources.initialized ||
                        resources.surface != surface ||
                        resources.fill != fill ||
                        resources.preferred != preferred ||
                        resources.indication != indication ||
                        resources.trackRange != trackRange ||
                        resources.pillRange != pillRange
                    ) {
                        resources.initialized = true
                        resources.surface = surface
                        resources.fill = fill
                        resources.preferred = preferred
                        resources.indication = indication
                        resources.trackRange = trackRange
                        resources.pillRange = pillRange
                        val trackInk = Matrix.textSurfaceForegroundWithIndication(
                            trackRange,
                            preferred,
                            indication,
                        )
                        val pillInk = Matrix.textSurfaceForegroundWithIndication(
                            pillRange,
                            preferred,
                            indication,
                        )
                        resources.trackInk = trackInk.toInt()
                        resources.pillInk = pillInk.toInt()
                        // The high half of each result serves as an alpha. The ripple keeps the
                        // indication's RGB with the smaller of the two, so 0x80 and 0x60 give
                        // 0x60.
                        val contactAlpha = minOf((trackInk ushr 32).toInt(), (pillInk ushr 32).toInt())
                        resources.rippleColor =
                            (indication and 0x00ff_ffff) or (contactAlpha shl 24)
                        chip.invalidate()
                    }
                    val rippleColor = resources.rippleColor
                    // The ripple is pushed only when the parent owns the foreground and the value
                    // differs from the last one published.
                    if (selectionAnimation.parentOwnsForeground &&
                        selectionAnimation.publishedRippleColor != rippleColor
                    ) {
                        selectionAnimation.publishedRippleColor = rippleColor
                        selectionAnimation.background.setColor(ColorStateList.valueOf(rippleColor))
                    }
                }
            }
            // A change invalidates every chip, assigned or not, so each redraws against the new
            // path.
            if (changed) chip.invalidate()
        }
    }

    internal companion object {
        /**
         * Ink whose color already equals the chip's opaque text color draws directly. Otherwise it
         * draws into a chip-sized layer, where SRC_IN replaces each drawn pixel's color with color
         * and keeps its coverage.
         */
        fun drawInk(canvas: Canvas, chip: NativeChip, color: Int, draw: (Canvas) -> Unit) {
            if (chip.currentTextColor or 0xff000000.toInt() == color) return draw(canvas)
            val layer = canvas.saveLayer(0f, 0f, chip.width.toFloat(), chip.height.toFloat(), null)
            try {
                draw(canvas)
                canvas.drawColor(color, PorterDuff.Mode.SRC_IN)
            } finally {
                canvas.restoreToCount(layer)
            }
        }
    }
}
