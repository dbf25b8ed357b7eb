/*
 * Shows a short text bubble in its own sub-panel window, placed above or below an anchor view and
 * kept there by a pre-draw listener on the anchor's view tree. The outer frame measures the bubble
 * against the anchor window's visible frame and lays it out. It then calls position(), which
 * writes coordinates and size into the window params only when they change. Alpha requested
 * through frame() stays hidden until the first placement succeeds. The label's accessibility facts
 * come from its captured text geometry. close() removes the window, the listener and the text
 * lease.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.util.Pools
import garravan.ui.common.SlotHolder4
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import app.garravan.reverb.R
import kotlin.math.roundToInt
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.textSurfaceRange
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.ParagraphView
import garravan.ui.text.TextStyle
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/** What a plain tooltip reads from the sheet style or view environment it is shown with. */
interface NativeTooltipStyleSource {
    val textDensity: DensityWithConverter
    val sharedFontResolver: Pools.SimplePool<*>
    val tooltipStyle: TextStyle
    val tooltipFill: Int
    val tooltipTextColor: Int
}

// Plain-text tooltip shown in its own sub-panel window next to an anchor view.
internal class NativePlainTooltipWindow(
    val anchor: View,
    var style: NativeTooltipStyleSource,
    text: String,
    val dismiss: () -> Unit,
) : NativeSheetFrame(anchor.context), AutoCloseable {
    /**
     * position() does nothing while this is false, and close() calls removeViewImmediate only when
     * it is true.
     */
    var added = false
    /**
     * Last alpha requested by frame(), held so position() can apply it once placement first
     * succeeds.
     */
    var animatedAlpha = 0f
    var closed = false
    /**
     * The exact observer the pre-draw listener was added to, so removal targets that instance even
     * if the anchor's observer changes.
     */
    var observer: ViewTreeObserver? = null
    var positioned = false
    /**
     * Last placement written to params; position() compares against it to skip redundant
     * updateViewLayout calls.
     */
    var previousPosition: NativeTooltipPlacement? = null
    val manager: WindowManager = checkNotNull(context.getSystemService(WindowManager::class.java))
    val params = WindowManager.LayoutParams().apply {
        gravity = Gravity.TOP or Gravity.START
        // Only FLAG_SECURE is carried over from the anchor's window.
        flags = ((anchor.rootView.layoutParams as? WindowManager.LayoutParams)?.flags ?: 0) and
            WindowManager.LayoutParams.FLAG_SECURE or
            // Kotlin's infix and/or run left to right, so the mask touches only the inherited
            // flags and the two flags below are always set.
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        // A sub-panel window is stacked over its parent application window, which is why the
        // anchor's application token is used.
        type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        token = anchor.applicationWindowToken
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        format = PixelFormat.TRANSLUCENT
        title = context.getString(R.string.default_popup_window_title)
    }
    val bubble = TooltipBubble(context, style, text)
    val visibleFrame = Rect()
    val location = IntArray(2)

    // Keeps the window next to the anchor while the anchor moves.
    val anchorPreDraw = ViewTreeObserver.OnPreDrawListener {
        // Returning true lets the current draw pass continue.
        position()
        true
    }
    val textGeometry: SlotHolder4
    var textLease: AutoCloseable?

    init {
        val scope = PlainTextAccessibilityWindowScope(this)
        // The bubble sits in its own window, so the captured text geometry is never clipped.
        textGeometry = SlotHolder4(this, { garravan.ui.text.view.NativeTextSemanticsClip.Unclipped })
        val label = bubble.label
        // The binding pulls labelFacts() lazily for both the full node and its presence check, so
        // values follow the bubble's current alpha and bounds; the lease is released in close().
        textLease = label.bindPlainTextAccessibility(
            scope,
            textGeometry,
            { labelFacts() },
            { labelFacts().present },
        )
        addView(bubble)
        layoutDirection = anchor.layoutDirection
        // This root frame is not inside the anchor's hierarchy, so owner lookups from its
        // descendants read these tags, copied from the anchor.
        setTag(R.id.view_tree_lifecycle_owner, anchor.findViewTreeLifecycleOwner())
        setTag(R.id.view_tree_view_model_store_owner, anchor.findViewTreeViewModelStoreOwner())
        setTag(R.id.view_tree_saved_state_registry_owner, anchor.findViewTreeSavedStateRegistryOwner())
        elevation = style.textDensity.density * 8f
        outlineProvider = NativeWindowShadowOutline
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // The assertive live region and pane title make screen readers announce the tooltip when
        // it appears.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_ASSERTIVE
        accessibilityPaneTitle = context.getString(R.string.tooltip_description)
        // Starts hidden; frame() and position() decide when it shows.
        bubble.alpha = 0f
        label.setScreenReaderFocusable(true)
    }

    override fun close() {
        if (!closed) {
            closed = true
            // State is snapshotted and cleared first, so a second call finds nothing left to
            // release.
            val wasAdded = added
            added = false
            val observer = this.observer
            this.observer = null
            val lease = textLease
            textLease = null
            // The first failure is kept and later ones are attached as suppressed, so every
            // cleanup step runs before anything is thrown.
            var error: Throwable? = null
            if (wasAdded) {
                try {
                    manager.removeViewImmediate(this)
                } catch (e: Throwable) {
                    error = e
                }
            }
            if (observer != null) {
                try {
                    // Removing a listener from a dead observer throws, hence the isAlive check.
                    observer.takeIf { it.isAlive }?.removeOnPreDrawListener(anchorPreDraw)
                } catch (e: Throwable) {
                    if (error == null) {
                        error = e
                    } else if (e !== error) {
                        error.addSuppressed(e)
                    }
                }
            }
            if (lease != null) {
                try {
                    lease.close()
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
    }

    fun frame(scale: Float, alpha: Float) {
        animatedAlpha = alpha
        bubble.scaleX = scale
        bubble.scaleY = scale
        // Stays at zero until position() has placed the window, and while the anchor is detached,
        // so an animation never shows the bubble at a stale spot.
        bubble.alpha = if (positioned && anchor.isAttachedToWindow) alpha else 0f
    }

    fun labelFacts(): NativeSourceAccessibilityNode {
        // When detached or when no geometry can be captured, the result is an empty node with
        // every flag false.
        if (!isAttachedToWindow) {
            return NativeSourceAccessibilityNode(false, false, false, Rect())
        }
        val label = bubble.label
        // The clip is the label's own bounds in its local coordinates.
        val clip = garravan.ui.geometry.Rect(0f, 0f, label.width.toFloat(), label.height.toFloat())
        val geometry = textGeometry.capture(label, clip = clip)
            ?: return NativeSourceAccessibilityNode(false, false, false, Rect())
        val bounds = geometry.nativeMergedRoleBoundsInScreen(label.isLaidOut)
        // Visibility follows the bubble's alpha, so the node reads invisible until position()
        // restores it.
        val invisible = bubble.alpha == 0f
        return NativeSourceAccessibilityNode(
            !bounds.isEmpty,
            invisible,
            !invisible && !bounds.isEmpty,
            bounds,
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only registered while not closed, so attaching after close() leaves no listener behind.
        if (!closed) {
            observer = anchor.viewTreeObserver.also { it.addOnPreDrawListener(anchorPreDraw) }
        }
    }

    override fun onDetachedFromWindow() {
        // Mirrors close(): the listener is removed first and the superclass runs after; the first
        // error is thrown once both have run, with any second one suppressed onto it.
        val observer = this.observer
        var error: Throwable? = null
        this.observer = null
        if (observer != null) {
            try {
                observer.takeIf { it.isAlive }?.removeOnPreDrawListener(anchorPreDraw)
            } catch (e: Throwable) {
                error = e
            }
        }
        try {
            super.onDetachedFromWindow()
        } catch (e: Throwable) {
            if (error == null) {
                error = e
            } else if (e !== error) {
                error.addSuppressed(e)
            }
        }
        if (error != null) {
            throw error
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_OUTSIDE arrives through FLAG_WATCH_OUTSIDE_TOUCH, and a down outside the view's
        // own bounds is handled the same way; both dismiss and consume the event.
        if (
            event.actionMasked == MotionEvent.ACTION_OUTSIDE ||
            (event.actionMasked == MotionEvent.ACTION_DOWN &&
                (event.x < 0f || event.x >= width || event.y < 0f || event.y >= height))
        ) {
            dismiss()
            return true
        }
        return super.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The bubble may take at most the anchor window's visible frame, and this frame then sizes
        // itself to exactly the bubble.
        anchor.getWindowVisibleDisplayFrame(visibleFrame)
        bubble.measure(
            View.MeasureSpec.makeMeasureSpec(visibleFrame.width(), View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(visibleFrame.height(), View.MeasureSpec.AT_MOST),
        )
        setMeasuredDimension(bubble.measuredWidth, bubble.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        bubble.layout(0, 0, bubble.measuredWidth, bubble.measuredHeight)
        // Runs after the bubble is laid out, so the nonzero width and height that position()
        // requires are in place.
        position()
        invalidateOutline()
    }

    /** Adds this frame to the window manager; a failed add closes it again and rethrows. */
    fun show() {
        check(!added && !closed)
        added = true
        try {
            manager.addView(this, params)
        } catch (addFailure: Throwable) {
            added = isAttachedToWindow || parent != null
            try {
                close()
            } catch (closeFailure: Throwable) {
                addFailure.addSuppressed(closeFailure)
            }
            throw addFailure
        }
    }

    fun position() {
        if (!added || closed || !anchor.isAttachedToWindow || bubble.width == 0 || bubble.height == 0) {
            return
        }
        anchor.getWindowVisibleDisplayFrame(visibleFrame)
        // Anchor edges in window coordinates; aStart is always the left edge, whatever the layout
        // direction.
        anchor.getLocationInWindow(location)
        val aStart = location[0]
        val aTop = location[1]
        val aEnd = aStart + anchor.width
        val aBottom = location[1] + anchor.height
        val tooltipWidth = bubble.width
        val tooltipHeight = bubble.height
        val availableWidth = visibleFrame.width()
        // At density 2 the gap is 8px.
        val gap = (style.textDensity.density * 4f).roundToInt()
        val current = previousPosition
        // Centred over the anchor, end-aligned when that overflows; above the anchor, or below it when there's no room.
        val horizontallyCentered = aStart + (aEnd - aStart - tooltipWidth) / 2
        // Example: an anchor at x 100 with width 40 and a tooltip 120 wide give centred 60; with
        // availableWidth 150, 60 + 120 overflows, so x becomes 140 − 120 = 20.
        val x = when {
            horizontallyCentered < 0 -> aStart
            horizontallyCentered + tooltipWidth > availableWidth -> aEnd - tooltipWidth
            else -> horizontallyCentered
        }
        val preferred = aTop - tooltipHeight - gap
        // Example: aTop 30, height 50 and gap 8 give −28, so the bubble goes to aBottom + 8.
        val y = when {
            preferred < 0 -> aBottom + gap
            else -> preferred
        }
        // The previous instance is reused when x and y match, so only a real move or size change
        // reaches updateViewLayout; this matters because this method runs on every anchor
        // pre-draw.
        val placement = if (current != null && current.x == x && current.y == y) current else NativeTooltipPlacement(x, y)
        if (placement != current || params.width != bubble.width || params.height != bubble.height) {
            previousPosition = placement
            params.x = placement.x
            params.y = placement.y
            params.width = bubble.width
            params.height = bubble.height
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                systemGestureExclusionRects = listOf(
                    Rect(0, 0, visibleFrame.width(), visibleFrame.height()),
                )
            }
            manager.updateViewLayout(this, params)
            // Marking the window positioned and restoring animatedAlpha reveals the bubble only
            // once the window holds its real coordinates.
            positioned = true
            bubble.alpha = animatedAlpha
        }
    }

    /**
     * A rounded, filled bubble that pads the label and clips it to the same rounded shape it
     * paints as its background.
     */
    class TooltipBubble(
        context: Context,
        var env: NativeTooltipStyleSource,
        text: String,
    ) : ViewGroup(context), NativeModalPaintedSurface {
        val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            color = env.tooltipFill
        }

        val label = ParagraphView(
            context,
            env.tooltipStyle,
            env.textDensity,
            env.sharedFontResolver,
            env.tooltipTextColor,
        ).apply { setText(text) }

        /**
         * lateinit lets the colour callback read its own transition; each update copies the first
         * animated colour into the fill and redraws.
         */
        val fillMotion: ViewColorTransition = run {
            lateinit var transition: ViewColorTransition
            transition = ViewColorTransition(
                this,
                intArrayOf(fill.color),
                {
                    fill.color = transition.color(0)
                    invalidate()
                },
                null,
            )
            transition
        }

        /**
         * Derived from the current fill colour, so it follows fillMotion.
         */
        override val paintedTextSurface: Long get() = textSurfaceRange(fill.color)

        /**
         * The clip holds an inner frame that takes whatever size its spec gives, and the label
         * sits inside that frame.
         */
        val clip = NativeSheetSurface.SheetClip(context)
        val shape = Path()

        init {
            // ViewGroups skip onDraw unless this is cleared.
            setWillNotDraw(false)
            clipChildren = false
            // Accessibility is exposed through the label only.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            clip.addView(
                object : NativeSheetFrame(context) {
                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                        setMeasuredDimension(
                            View.MeasureSpec.getSize(widthMeasureSpec),
                            View.MeasureSpec.getSize(heightMeasureSpec),
                        )
                    }
                }.apply {
                    addView(label)
                },
            )
            addView(clip)
            NativeModalTextSurface.bindTree(label)
        }

        /**
         * At density 2 the padding is 16 by 8 and the width cap is the smaller of 400 and the
         * spec; a label 30 by 20 yields max(80, 62) = 80 by max(48, 36) = 48, each still capped.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val density = env.textDensity.density
            val horizontal = (8f * density).roundToInt()
            val vertical = (4f * density).roundToInt()
            val maxWidth = minOf((200f * density).roundToInt(), View.MeasureSpec.getSize(widthMeasureSpec))
            val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
            label.measure(
                View.MeasureSpec.makeMeasureSpec(maxOf(0, maxWidth - horizontal * 2), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxOf(0, maxHeight - vertical * 2), View.MeasureSpec.AT_MOST),
            )
            setMeasuredDimension(
                maxWidth.coerceAtMost(
                    (40f * density).roundToInt().coerceAtLeast(label.measuredWidth + horizontal * 2),
                ),
                maxHeight.coerceAtMost(
                    (density * 24f).roundToInt().coerceAtLeast(label.measuredHeight + vertical * 2),
                ),
            )
            // The clip is forced to the bubble's exact size so its inner frame fills it.
            clip.measure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY),
            )
        }

        public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // The radius is 4dp, but never more than half the shorter side: 8 for 80 by 20 at
            // density 2, or 5 when the height is 10. onDraw uses the same formula, so fill and
            // clip match.
            val radius = minOf(env.textDensity.density * 4f, minOf(w, h) * 0.5f)
            clip.setShape(shape.also {
                // The path is reused, so it is rewound before each new outline.
                it.rewind()
                it.addRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, Path.Direction.CW)
            })
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            clip.layout(0, 0, width, height)
            val density = env.textDensity.density
            val x = (density * 8f).roundToInt()
            val y = (density * 4f).roundToInt()
            // In RTL the label hugs the end: width 80, padding 16 and a label 30 wide put its left
            // edge at 34.
            val paddedLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                width - x - label.measuredWidth
            } else {
                x
            }
            label.layout(paddedLeft, y, paddedLeft + label.measuredWidth, y + label.measuredHeight)
        }

        override fun onDraw(canvas: Canvas) {
            val radius = minOf(env.textDensity.density * 4f, minOf(width, height) * 0.5f)
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
        }
    }
}
