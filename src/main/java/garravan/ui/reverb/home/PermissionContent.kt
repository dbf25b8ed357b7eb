/*
 * Fills its whole measure area as a panel that centers a message above a primary Allow button,
 * pins a Library action near the bottom edge, and consumes every touch that reaches it. The
 * constructor builds the children and takes three host registrations: the message's accessibility
 * binding, a text clip and a hit layout. Only the first two are released by close, together with
 * the two buttons. bindEnvironment re-themes the children when a different environment instance
 * arrives. onMeasure stores the column size, gap and bottom-strip height that onLayout reads, so
 * layout depends on a preceding measure.
 */
package garravan.ui.reverb.home

import garravan.ui.common.SlotHolder4
import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import androidx.core.util.Pools
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import java.util.Collections
import kotlin.math.roundToInt
import garravan.ui.components.RectangularViewportOutline
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbSheetButton
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.ParagraphView

internal class PermissionContent(
    context: Context,
    internal val host: NativeMaterialButtonHost,
    initialEnvironment: ReverbEnvironment,
    onAllow: () -> Unit,
    onOpenLibrary: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    internal val message: ParagraphView
    internal val allow: ReverbSheetButton
    internal val libraryAction: PermissionLibraryAction
    // Plain-text accessibility binding of the message.
    private val messageLease: AutoCloseable
    // Text clip registration with the host.
    private val outerClipLease: AutoCloseable
    // Unmodifiable hit layouts of the Library action and the Allow button.
    private val hitChildren: List<NativeViewPointerHitLayout>
    /**
     * Holds the single result of host.hit for this panel. Its obstruction is the inert shield, and
     * its children are the two buttons' hit layouts.
     */
    internal val hitLayouts: List<*>
    // Measured size of the centered message/button column, padding included.
    private var columnWidth = 0
    private var columnHeight = 0
    // Space between the message and the Allow button.
    private var gap = 0
    // Library action height plus the gap beneath it.
    private var libraryOuterHeight = 0
    /**
     * Compared by identity in bindEnvironment; dp reads its density.
     */
    private var environment = initialEnvironment

    init {
        // Children and padding are not clipped, but the whole view is clipped to its rectangular
        // outline.
        clipChildren = false
        clipToPadding = false
        clipToOutline = true
        outlineProvider = RectangularViewportOutline.INSTANCE
        val theme = initialEnvironment.theme
        val plainText = ParagraphView(
            context = context,
            style = theme.appearance.typography.defaultTextStyle,
            density = theme.density,
            fontResolver = theme.fontResolver,
            color = theme.palette.onSurfaceVariant,
        )
        plainText.setText(context.getString(R.string.permission_required_message))
        // The message takes screen-reader focus on its own, while the panel itself is made
        // non-focusable further down.
        plainText.isScreenReaderFocusable = true
        message = plainText
        allow = ReverbSheetButton(
            context = context,
            host = host,
            theme = theme,
            primary = true,
            text = context.getString(R.string.allow),
            onClick = onAllow,
        )
        // At this point environment is still initialEnvironment.
        libraryAction = PermissionLibraryAction(context, host, environment, onOpenLibrary)
        // The lambdas query the host on each accessibility access, so presence reflects the host's
        // current state rather than its state at construction.
        messageLease = plainText.bindPlainTextAccessibility(
            host.textWindow,
            host.textGeometry as SlotHolder4,
            { host.sourceNode(plainText, 0f) },
            { host.sourceNode(plainText, 0f).present },
        )
        outerClipLease = host.registerTextClip(this)
        // Pointer node covering the panel; it ignores every event it receives.
        val shield = object : NativeViewPhasePointerNode {
            override val view: View get() = this@PermissionContent

            override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {}

            override fun cancel() {}
        }
        // Built once so that the children lambda returns the same list instance on every call.
        hitChildren = Collections.unmodifiableList(
            listOf(libraryAction.hitLayout, allow.hitLayout),
        )
        hitLayouts = listOf(
            host.hit(
                owner = this,
                nodes = listOf(shield),
                children = { hitChildren },
                contains = { offset ->
                    val x = offset.x
                    val y = offset.y
                    x >= 0f && y >= 0f &&
                        x < width.toFloat() && y < height.toFloat()
                },
            ),
        )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isScreenReaderFocusable = false
        addView(message)
        addView(allow)
        addView(libraryAction)
    }

    /**
     * Only a different instance triggers work, even one with equal contents; passing the same
     * instance returns at once. Layout is requested only when density differs.
     */
    fun bindEnvironment(next: ReverbEnvironment) {
        val theme = next.theme
        val palette = theme.palette
        val fontResolver = theme.fontResolver
        val density = theme.density
        if (environment === next) return
        val previous = environment
        val measurementChanged = previous.theme.density != density
        environment = next
        val textStyle = theme.appearance.typography.defaultTextStyle
        message.setTypography(textStyle, density, fontResolver)
        message.animateTextColor(palette.onSurfaceVariant)
        allow.bindEnvironment(theme)
        val visual = libraryAction.visual
        val recipe = libraryAction.recipe
        val surface = libraryAction.surface
        val libraryEnvironment = libraryAction.environment
        // The Library action tracks its own environment, so it is re-themed only when it is not
        // already bound to next.
        if (libraryEnvironment !== next) {
            val libraryMeasurementChanged = libraryEnvironment.theme.density != density
            libraryAction.environment = next
            val surfacePreset = palette.surfacePreset
            val buttonPalette = palette.buttonPalette
            surface.setSurfacePreset(surfacePreset)
            surface.setPalette(recipe.surroundingSurface.resolve(buttonPalette, null), 0)
            libraryAction.glyph.bind(ReverbIcon.Library, recipe.contentColor(buttonPalette, true))
            @Suppress("UNCHECKED_CAST") visual.bindTypography(density, fontResolver as Pools.SimplePool<Typeface>)
            visual.bind("", true, palette.buttonPalette)
            if (libraryMeasurementChanged) libraryAction.requestLayout()
        }
        if (measurementChanged) requestLayout()
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        // No node while the host reports this view as absent.
        return if (host.sourceNode(this, 0f).present) super.createAccessibilityNodeInfo() else null
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(24) = 66 and dp(22) = 60.5, which rounds up
     * to 61.
     */
    private fun dp(value: Int): Int = (value * environment.theme.density.density).roundToInt()

    /**
     * Always reports the full spec sizes whatever the mode. A size of 0 clamps every derived size
     * to 0. Example at 1080x1920, density 2.75: padding 66 gives content 948x1788.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maximumWidth = MeasureSpec.getSize(widthMeasureSpec)
        val maximumHeight = MeasureSpec.getSize(heightMeasureSpec)
        val padding = dp(24)
        val contentWidth = (maximumWidth - padding - padding).coerceAtLeast(0)
        val contentHeight = (maximumHeight - padding - padding).coerceAtLeast(0)

        val measuredMessageWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST)
        val measuredMessageHeight = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST)
        message.measure(measuredMessageWidth, measuredMessageHeight)
        // The gap shrinks to whatever height the message leaves. With content height 100 and
        // message height 90, gap = min(33, 10) = 10.
        gap = dp(12).coerceAtMost((contentHeight - message.measuredHeight).coerceAtLeast(0))
        val buttonHeight = MeasureSpec.makeMeasureSpec(
            (contentHeight - message.measuredHeight - gap).coerceAtLeast(0),
            MeasureSpec.AT_MOST,
        )
        // The button reuses the message's width limit and gets the height left below the message
        // and gap.
        allow.measure(measuredMessageWidth, buttonHeight)
        // Example: message 600 wide and button 400 wide give 600 + 132 = 732, capped at 1080.
        columnWidth = maximumWidth.coerceAtMost(maxOf(message.measuredWidth, allow.measuredWidth) + padding + padding)
        columnHeight = maximumHeight.coerceAtMost(message.measuredHeight + gap + allow.measuredHeight + padding + padding)
        // The Library action gets exactly its recipe's minimum size, limited to the space above
        // the bottom gap.
        val libraryGap = dp(22)
        val librarySpec = libraryAction.recipe.surface
        libraryAction.measure(
            MeasureSpec.makeMeasureSpec(
                dp(librarySpec.minimumWidthDp).coerceAtMost(maximumWidth),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(
                dp(librarySpec.minimumHeightDp).coerceAtMost((maximumHeight - libraryGap).coerceAtLeast(0)),
                MeasureSpec.EXACTLY,
            ),
        )
        // Example: a 48 dp minimum height at density 2.75 gives 132, plus the 61 gap, for 193. The
        // action is placed 193 px above the bottom, leaving 61 px beneath it.
        libraryOuterHeight = (libraryGap + libraryAction.measuredHeight).coerceAtMost(maximumHeight)
        setMeasuredDimension(maximumWidth, maximumHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val padding = dp(24)
        // Centers the measured column. A width of 1080 and a column of 732 give a left edge of
        // 174.
        val columnLeft = ((width - columnWidth) * 0.5f).roundToInt()
        val columnTop = ((height - columnHeight) * 0.5f).roundToInt()
        val contentWidth = (columnWidth - padding - padding).coerceAtLeast(0)
        val messageTop = columnTop + padding
        // Centers the message within the column's content width.
        run { val l = columnLeft + padding + ((contentWidth - message.measuredWidth) * 0.5f).roundToInt(); val t = messageTop; val r = l + message.measuredWidth; val b = t + message.measuredHeight; message.layout(l, t, r, b) }
        val allowTop = messageTop + message.measuredHeight + gap
        run { val l = columnLeft + padding + ((contentWidth - allow.measuredWidth) * 0.5f).roundToInt(); val t = allowTop; val r = l + allow.measuredWidth; val b = t + allow.measuredHeight; allow.layout(l, t, r, b) }
        // Horizontally centered, placed in the strip reserved at the bottom.
        val libraryLeft = ((width - libraryAction.measuredWidth) * 0.5f).roundToInt()
        val libraryTop = height - libraryOuterHeight
        libraryAction.layout(
            libraryLeft,
            libraryTop,
            libraryLeft + libraryAction.measuredWidth,
            libraryTop + libraryAction.measuredHeight,
        )
    }

    /**
     * Makes the outline clip follow the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        invalidateOutline()
    }

    /**
     * Returning true for every event, including ACTION_DOWN, keeps whole gestures here so they
     * never reach views behind the panel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true

    /**
     * Outline clipping is done by the hardware renderer, so the software path clips to the view
     * bounds itself. restoreToCount in finally restores the canvas even if drawing throws.
     */
    override fun draw(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }

        val count = canvas.save()
        try {
            canvas.clipRect(0, 0, width, height)
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /**
     * Matches the className set on the node below.
     */
    override fun getAccessibilityClassName(): CharSequence {
        return "android.view.View"
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.view.View"
        info.isClickable = false
        info.isLongClickable = false
        info.isFocusable = false
        info.isFocused = false
        info.isScreenReaderFocusable = false
        info.isEnabled = true
        // Walks backwards so that removing an action cannot shift entries not yet visited.
        val actions = info.actionList
        for (index in actions.indices.reversed()) {
            // The panel itself offers no actions; its children remain
            // accessibility participants.
            info.removeAction(actions[index])
        }
        // After clearing, the node offers exactly one action: it gains accessibility focus or
        // clears it, depending on the current state.
        info.addAction(
            if (isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        // The host populates last, so its values override those set above.
        host.sourceNode(this, 0f).populate(info)
    }

    /**
     * Only entries appended by super, from index before onward, are examined. Entries already in
     * the list are left untouched.
     */
    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        val before = children.size
        super.addChildrenForAccessibility(children)
        if (before == children.size) return

        // When the host supplies admitChildren, it decides admission. Each child is mapped to the
        // view carrying its semantics: the Allow button's semantic view, or the Library action's
        // visual.
        val inherit = host.admitChildren
        if (inherit != null) {
            inherit(children, before) { child: View ->
                when (child) {
                    allow -> allow.accessibilitySemanticView
                    libraryAction -> libraryAction.visual
                    else -> child
                }
            }
            return
        }

        // Walks backwards so that removals keep the remaining indices valid.
        for (index in children.indices.reversed()) {
            if (index < before) continue
            val child = children[index]
            val enabled = when (child) {
                // The branch order matters because the first match wins. Both buttons are checked
                // through their own parts before the generic merged-row case.
                allow -> allow.mergedRowAccessibility.isNodePresent()
                libraryAction -> libraryAction.visual.mergedRowAccessibility.isNodePresent()
                is NativeMergedRowAccessibilityHost ->
                    child.mergedRowAccessibility.isNodePresent()
                else -> host.sourceNode(child, 0f).present
            }
            if (!enabled) children.removeAt(index)
        }
    }

    override fun close() {
        // Release the clip registration, the children and the text binding.
        outerClipLease.close()
        libraryAction.close()
        // The buttons are closed after the clip lease and before the message's text binding.
        allow.close()
        messageLease.close()
    }
}
