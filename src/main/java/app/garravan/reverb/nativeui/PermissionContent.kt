/*
 * Builds a popup panel that asks for a permission. It shows a centered column holding a message
 * and an allow button, and a library action pinned near the bottom edge. onMeasure computes the
 * column size, the gap and the bottom clearance into fields, and onLayout then reads them to place
 * the three children. The panel takes every touch, clips drawing to its own rectangle, and decides
 * which children accessibility sees by asking the host which nodes are present. close() releases
 * the text clip, both buttons and the message's accessibility binding.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import app.garravan.reverb.R

import java.util.Collections

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import garravan.ui.geometry.Offset

class PermissionContent(
    context: Context,
    internal val host: NativeMaterialButtonHost,
    onAllow: () -> Unit,
    onOpenLibrary: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * Replaced by bindEnvironment; dp() reads its density, so measured sizes follow whichever
     * environment was bound last.
     */
    private var environment = host.environment
    internal val message = ParagraphView(
        context = context,
        base = inheritedButtonBase,
        textDensity = environment.textDensity,
        fontResolver = environment.sharedFontResolver,
        color = environment.palette.onSurfaceVariant,
    ).apply {
        setText(context.getString(R.string.permission_required_message))
        isScreenReaderFocusable = true
    }
    internal val allow = LibrarySheetButton(
        context,
        host,
        true,
        context.getString(R.string.allow),
        onAllow,
        null,
        false,
    )
    internal val libraryAction = PermissionLibraryAction(
        context = context,
        host = host,
        onOpenLibrary = onOpenLibrary,
    )
    /**
     * The returned binding is held only so that close() can release it.
     */
    private val messageAccessibility =
        message.bindPlainTextAccessibility(
            host.textWindow,
            host.textGeometry,
            { host.sourceNode(message, 0f) },
            { this },
        )
    /**
     * The registration handle is released first in close().
     */
    private val outerTextClip: AutoCloseable =
        host.registerTextClip(this) as AutoCloseable

    // Pointer node for the popup surface itself; it takes no action.
    private val shield = object : NativeViewPhasePointerNode {
        override fun cancel() {}

        override fun dispatch(
            event: NativeDragPointerEvent,
            pass: NativePointerPass
        ) {
        }

        override val view: View
            get() = this@PermissionContent
    }
    private val hitChildren: List<NativeViewPointerHitLayout> =
        Collections.unmodifiableList(
            listOf(
                libraryAction.hitLayout,
                allow.hitLayout
            )
        )
    /**
     * The containment predicate is half-open: with width 300, x = 299.9 is inside and x = 300 is
     * outside. The shield node makes hits on empty panel area land on this view.
     */
    private val hitLayouts = listOf(
        host.hit(
            this,
            listOf(shield),
            { hitChildren },
            { position: Offset ->
                position.x >= 0f &&
                    position.y >= 0f &&
                    position.x < width &&
                    position.y < height
            },
        )
    )
    /**
     * gap, columnWidth, columnHeight and libraryOuterHeight are written by onMeasure and read by
     * onLayout, so layout relies on a measure pass having run first.
     */
    private var gap = 0
    private var columnWidth = 0
    private var columnHeight = 0
    private var libraryOuterHeight = 0

    override fun getAccessibilityClassName(): CharSequence =
        View::class.java.name

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isScreenReaderFocusable = false
        clipChildren = false
        clipToPadding = false
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRect(0, 0, view.width, view.height)
            }
        }
        addView(message)
        addView(allow)
        addView(libraryAction)
    }

    /**
     * A repeated bind of the same instance does nothing. Typography and colors are reapplied on
     * any new instance, but a relayout is requested only when textDensity differs.
     */
    fun bindEnvironment(value: ReverbViewEnvironment) {
        val palette = value.palette
        val content = palette.onSurfaceVariant
        if (environment === value) return
        val fontChanged = environment.textDensity != value.textDensity
        environment = value
        message.setTypography(
            inheritedButtonBase,
            value.textDensity,
            value.sharedFontResolver,
        )
        message.setTextColor(content)
        allow.bindEnvironment(value)
        libraryAction.bindEnvironment(value)
        if (fontChanged) {
            requestLayout()
        }
    }

    /**
     * The value is rounded to the nearest pixel; at density 2.625, dp(24) = 63.
     */
    private fun dp(value: Int): Int =
        (value * environment.textDensity.density).roundToInt()

    override fun draw(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
        } else {
            val save = canvas.save()
            try {
                // Software canvases get an explicit clip to the view bounds.
                canvas.clipRect(0, 0, width, height)
                super.draw(canvas)
            } finally {
                canvas.restoreToCount(save)
            }
        }
    }

    /**
     * Consuming every touch stops events from reaching views beneath the popup.
     */
    override fun onTouchEvent(
        event: MotionEvent
    ): Boolean = true

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        // Only the spec sizes are used and the modes are ignored, so an UNSPECIFIED spec of size 0
        // yields zero content space.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val padding = dp(24)
        val contentWidth = max(0, width - padding * 2)
        val contentHeight = max(0, height - padding * 2)
        message.measure(
            MeasureSpec.makeMeasureSpec(
                contentWidth,
                MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(
                contentHeight,
                MeasureSpec.AT_MOST
            ),
        )
        // The gap shrinks when the message nearly fills the space: with contentHeight 200 and a
        // message 195 tall, gap = min(dp(12), 5) = 5.
        gap = min(
            dp(12),
            max(0, contentHeight - message.measuredHeight)
        )
        // The allow button gets whatever height is left below the message and the gap, and never
        // less than zero.
        allow.measure(
            MeasureSpec.makeMeasureSpec(
                contentWidth,
                MeasureSpec.AT_MOST
            ),
            MeasureSpec.makeMeasureSpec(
                max(
                    0,
                    contentHeight - message.measuredHeight - gap
                ),
                MeasureSpec.AT_MOST
            ),
        )
        // The column is as wide as its wider child plus padding, capped at the view width; a 250px
        // message with 63px padding gives 376.
        columnWidth = min(
            width,
            max(message.measuredWidth, allow.measuredWidth) +
                padding * 2
        )
        columnHeight = min(
            height,
            message.measuredHeight +
                gap +
                allow.measuredHeight +
                padding * 2
        )
        val libraryMargin = dp(22)
        val maxLibrarySize = dp(54)
        // The action is forced square at up to 54dp. Its height shrinks when the view is shorter
        // than that plus the 22dp margin.
        libraryAction.measure(
            MeasureSpec.makeMeasureSpec(
                min(maxLibrarySize, width),
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(
                min(
                    maxLibrarySize,
                    max(0, height - libraryMargin)
                ),
                MeasureSpec.EXACTLY
            ),
        )
        // The margin is clearance below the action. onLayout puts the action's top at height minus
        // this value, which leaves the margin underneath it.
        libraryOuterHeight = min(
            height,
            libraryAction.measuredHeight +
                libraryMargin
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        val padding = dp(24)
        // The column is centered in the view; width 400 and columnWidth 300 give leftBound 50.
        val leftBound =
            ((width - columnWidth) * 0.5f).roundToInt()
        val topBound =
            ((height - columnHeight) * 0.5f).roundToInt()
        val contentWidth =
            max(0, columnWidth - padding * 2)
        // Each child is centered horizontally inside the padded content area of the column, not
        // across the whole view.
        fun place(child: View, y: Int) {
            val childLeft =
                leftBound +
                    padding +
                    ((contentWidth - child.measuredWidth) * 0.5f)
                        .roundToInt()
            child.layout(
                childLeft,
                y,
                childLeft + child.measuredWidth,
                y + child.measuredHeight,
            )
        }
        place(message, topBound + padding)
        place(
            allow,
            topBound + padding + message.measuredHeight + gap
        )
        // Unlike the column children, the library action is centered across the full view width.
        val actionLeft =
            ((width - libraryAction.measuredWidth) * 0.5f)
                .roundToInt()
        val actionTop = height - libraryOuterHeight
        libraryAction.layout(
            actionLeft,
            actionTop,
            actionLeft + libraryAction.measuredWidth,
            actionTop + libraryAction.measuredHeight,
        )
    }

    override fun onSizeChanged(
        width: Int,
        height: Int,
        oldWidth: Int,
        oldHeight: Int
    ) {
        // The outline provider reads the view's current size, so it has to be recomputed after a
        // resize for clipToOutline to match.
        invalidateOutline()
    }

    /**
     * Returning null when the host reports no node hides the panel from accessibility services.
     */
    override fun createAccessibilityNodeInfo():
        AccessibilityNodeInfo? =
        if (host.sourceNode(this, 0f).present) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }

    /**
     * Both buttons are checked through their merged-row state; other merged-row hosts are checked
     * the same way, and any remaining child falls back to the host's source node.
     */
    private fun isChildNodePresent(child: View): Boolean =
        when (child) {
            allow ->
                allow.mergedRowAccessibility.isNodePresent
            libraryAction ->
                libraryAction.mergedRowAccessibility
                    .isNodePresent
            is NativeMergedRowAccessibilityHost ->
                child.mergedRowAccessibility.isNodePresent
            else -> host.sourceNode(child, 0f).present
        }

    override fun addChildrenForAccessibility(
        children: ArrayList<View>
    ) {
        // The starting size marks where the entries appended by the super call begin.
        val size = children.size
        super.addChildrenForAccessibility(children)
        if (size == children.size) {
            return
        }
        // When the host supplies admitChildren, filtering is handed to it with the list, the start
        // index and the presence test, and the local loop is skipped.
        val narrow = host.admitChildren
        if (narrow != null) {
            narrow.invoke(
                children,
                size,
                { child: View -> isChildNodePresent(child) },
            )
            return
        }
        // Only the children added by the super call are filtered.
        for (index in children.indices.reversed()) {
            if (index < size) break
            val child = children[index]
            // The loop walks from the end, so removeAt does not shift entries that have not yet
            // been visited.
            if (!isChildNodePresent(child)) {
                children.removeAt(index)
            }
        }
    }

    override fun onInitializeAccessibilityNodeInfo(
        info: AccessibilityNodeInfo
    ) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The node is reported as a plain, non-interactive view. Its actions are cleared so that
        // only a single accessibility-focus toggle remains.
        info.className = View::class.java.name
        info.isClickable = false
        info.isLongClickable = false
        info.isFocusable = false
        info.isFocused = false
        info.isScreenReaderFocusable = false
        info.isEnabled = true
        val actions = info.actionList
        for (index in actions.indices.reversed()) {
            info.removeAction(actions[index])
        }
        @Suppress("DEPRECATION")
        info.addAction(
            if (isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_ACCESSIBILITY_FOCUS
            }
        )
        // The host fills the node last, so any field it sets overrides the values assigned above.
        host.sourceNode(this, 0f).populate(info)
    }

    /**
     * The text clip is closed first, then the library action, the allow button and the message
     * binding.
     */
    override fun close() {
        outerTextClip.close()
        libraryAction.close()
        allow.close()
        messageAccessibility.close()
    }
}
