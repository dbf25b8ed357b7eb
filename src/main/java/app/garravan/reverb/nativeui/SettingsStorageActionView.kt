/*
 * Shows one settings action as either a text button (when no icon is given) or an icon button,
 * inside a rounded surface that is centred in an outer view asking for at least 48dp each way. The
 * outer view owns the surface, the inner ActionContent, a row indication and a click controller.
 * ActionContent passes its touch, key, hover, focus and attach events to the controller, which
 * decides when a click happens and calls back into performClick. bind restyles the view and
 * rebinds the controller whenever the environment or enabled state changes, and close drops the
 * callback and cancels the controller.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.ViewCompat

import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint

import kotlin.math.roundToInt

import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.input.phase.NativePointerLayerShape

class SettingsStorageActionView(
    context: Context,
    initialEnvironment: ReverbViewEnvironment,
    private val icon: ReverbIcon?,
    private val description: String,
    scrollLambda: () -> Any?,
    initialOnClick: (() -> Unit)?,
) : ViewGroup(context), AutoCloseable {
    /**
     * Read by dp() and by ActionContent's measure, layout and hit test, so bind must replace it
     * before the relayout it requests.
     */
    @JvmField internal var environment = initialEnvironment
    /**
     * Cleared by close; once null, performClick returns false and onAttachedToWindow binds the
     * controller with no click binding.
     */
    private var callback = initialOnClick

    /**
     * Corner radius is 12 for the text form and 14 for the icon form; it is shared by the surface
     * and by the pointer hit test.
     */
    @JvmField internal val radius = if (icon == null) 12f else 14f

    private val surface = ReverbGroupLayout(context, radius)
    @JvmField internal val content = ActionContent(context)
    private val indication = ReverbRowIndication.install(
        content,
        initialEnvironment.palette.onSurface,
    ) {
        reverbAnimatorDurationScale(context)
    }
    /**
     * The sink copies the event coordinates into the point unchanged.
     */
    private val controller = ReverbClickController(
        content,
        NativeVerticalScrollEngine(scrollLambda, this),
        ReverbRowIndicationSink(indication) { x: Float, y: Float, point: PointF ->
            point.set(x, y)
        },
    )
    /**
     * Exposed to the click-phase system through ActionContent.nativeClickEndpoint.
     */
    private val endpoint = ReverbClickPhaseEndpoint(controller)

    init {
        // Only the inner content is exposed to accessibility, so the row is announced once.
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        surface.setPalette(initialEnvironment.palette.surfaceContainerHigh, 0)
        surface.content.addView(
            content,
            ReverbGroupLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(surface)
        // Construction always starts enabled; bind applies the colours, typography and controller
        // binding.
        bind(initialEnvironment, true)
    }

    fun bind(newEnvironment: ReverbViewEnvironment, enabled: Boolean) {
        environment = newEnvironment
        val palette = newEnvironment.palette
        surface.setPalette(palette.surfaceContainerHigh, 0)
        val foreground = if (enabled) {
            palette.primary
        } else {
            // Disabled text uses onSurface at 38% alpha instead of primary.
            Color(palette.onSurface).copy(alpha = 0.38f).toArgb()
        }
        content.label?.setTypography(
            style = reverbButtonTextStyle(),
            density = newEnvironment.textDensity,
            fontResolver = newEnvironment.sharedFontResolver,
        )
        content.label?.setTextColor(foreground)
        // glyph exists only when icon is non-null, so checkNotNull cannot fail here.
        content.glyph?.bind(
            checkNotNull(icon),
            palette.onSurfaceVariant,
        )
        // The text form ripples in the label colour, and the icon form in onSurface.
        indication.updateColor(if (icon == null) foreground else palette.onSurface)
        controller.bind(
            NativeClickBinding(this, enabled, { content.performClick() }),
        )
        content.isEnabled = enabled
        content.isFocusable = enabled
        // Typography or density changes can resize the label.
        requestLayout()
    }

    override fun close() {
        callback = null
        controller.cancel()
    }

    /**
     * For example, at density 2.75, 48.dp() is 48 × 2.75 = 132 px.
     */
    private fun Int.dp(): Int =
        (this * environment.textDensity.density).roundToInt()

    val visual: View
        get() = content

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Centres the surface; for example, a 132 px wide view with a 100 px surface gives a left
        // edge of 16.
        val surfaceLeft = ((width - surface.measuredWidth) / 2f).roundToInt()
        val surfaceTop = ((height - surface.measuredHeight) / 2f).roundToInt()
        surface.layout(
            surfaceLeft,
            surfaceTop,
            surfaceLeft + surface.measuredWidth,
            surfaceTop + surface.measuredHeight,
        )
    }

    /**
     * The surface is measured with the parent's specs first, then each side is raised to 48dp
     * before resolveSize applies the specs.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        surface.measure(widthSpec, heightSpec)
        val minimum = 48.dp()
        setMeasuredDimension(
            resolveSize(
                maxOf(minimum, surface.measuredWidth),
                widthSpec,
            ),
            resolveSize(
                maxOf(minimum, surface.measuredHeight),
                heightSpec,
            ),
        )
    }

    /**
     * Holds exactly one of label or glyph, chosen by whether icon is null, plus the merged
     * accessibility role view.
     */
    internal inner class ActionContent(
        context: Context,
    ) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape, NativeMergedRowAccessibilityHost {
        val label = if (icon == null) {
            ParagraphView(
                context = context,
                style = reverbButtonTextStyle(),
                density = environment.textDensity,
                fontResolver = environment.sharedFontResolver,
                color = environment.palette.primary,
            ).also { label ->
                label.text = description
            }
        } else {
            null
        }
        val glyph = icon?.let {
            OnboardingIconView(context, it, environment.palette.onSurfaceVariant).apply {
                contentDescription = description
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
        }
        override val mergedRowAccessibility = ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            {
                // Reports the current enabled state, with the single visible child as the content
                // to merge.
                NativeMergedRowAccessibilityState(isEnabled, null, null, listOf(semanticChild))
            },
            { performClick() },
            null,
        )

        override val nativeClickEndpoint: NativeClickPhaseEndpoint
            get() = endpoint

        /**
         * Exactly one of label and glyph is non-null, so this never throws.
         */
        val semanticChild: View
            get() = label ?: checkNotNull(glyph)

        init {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            isFocusable = true
            // Focus and screen-reader focus stay on this view, and the child's text or description
            // is merged into its node.
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            ViewCompat.setScreenReaderFocusable(semanticChild, false)
            addView(semanticChild)
            addView(mergedRowAccessibility.roleView)
            accessibilityDelegate = mergedRowAccessibility
        }

        override fun addChildrenForAccessibility(childrenForAccessibility: ArrayList<View>) {
            mergedRowAccessibility.addChildrenForAccessibility(childrenForAccessibility)
        }

        /**
         * Pointer hits count only inside the rounded group shape, not the full rectangle.
         */
        override fun containsPointerLayer(x: Float, y: Float): Boolean =
            reverbGroupGeometry(
                width.toFloat(),
                height.toFloat(),
                environment.textDensity.density,
                radius,
            ).contains(x, y)

        override fun onFocusChanged(
            gainFocus: Boolean,
            direction: Int,
            previouslyFocusedRect: Rect?,
        ) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            controller.focusChanged(gainFocus)
        }

        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
            // No node is produced while the merged accessibility reports none present.
            return if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null
        }

        override fun onHoverEvent(event: MotionEvent): Boolean {
            val consumed = super.onHoverEvent(event)
            // super runs first so hover handling still happens; the event counts as consumed if
            // either side used it.
            return controller.hover(event) || consumed
        }

        /**
         * Only activation keys go to the controller; all other keys keep default handling.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
            if (
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE
            ) {
                controller.key(event)
            } else {
                super.onKeyDown(keyCode, event)
            }

        override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
            if (
                keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE
            ) {
                controller.key(event)
            } else {
                super.onKeyUp(keyCode, event)
            }

        /**
         * Touch handling belongs to the controller alone; the View default click path is not used.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

        override fun performClick(): Boolean {
            if (isEnabled && callback != null) {
                // super.performClick runs listeners and the accessibility click event before the
                // callback.
                super.performClick()
                // The callback and isEnabled are read again after super, and true is returned only
                // if the callback actually ran.
                callback?.takeIf { isEnabled }?.let { click ->
                    click()
                    return true
                }
            }
            return false
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            controller.attached = true
            // Rebinds with the current enabled state, or with null when close has already cleared
            // the callback.
            controller.bind(
                callback?.let {
                    NativeClickBinding(
                        this@SettingsStorageActionView,
                        isEnabled,
                        ::performClick,
                    )
                },
            )
        }

        override fun onCancelPendingInputEvents() {
            super.onCancelPendingInputEvents()
            controller.cancel()
        }

        override fun onDetachedFromWindow() {
            // The controller is told before super so it can stop pending work while still
            // attached.
            controller.detached()
            super.onDetachedFromWindow()
        }

        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            // For example, with density 2 and a 300 px limit, the label gets at most 300 − 24 × 2
            // = 252 px.
            val availableWidth = when (MeasureSpec.getMode(widthSpec)) {
                MeasureSpec.UNSPECIFIED -> Int.MAX_VALUE
                else -> MeasureSpec.getSize(widthSpec)
            }
            val actionWidth: Int
            val actionHeight: Int
            if (label != null) {
                label.measure(
                    if (availableWidth == Int.MAX_VALUE)
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    else
                        atMost((availableWidth - 12.dp() * 2).coerceAtLeast(0)),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                )
                // Width is the larger of 58dp or the label plus 12dp padding on each side; height
                // is the larger of 40dp or the label plus 8dp on each side.
                actionWidth = resolveSize(
                    maxOf(58.dp(), label.measuredWidth + 12.dp() * 2),
                    widthSpec,
                )
                actionHeight = resolveSize(
                    maxOf(40.dp(), label.measuredHeight + 8.dp() * 2),
                    heightSpec,
                )
            } else {
                // The icon form is 48dp square, subject to the specs, with the glyph at most 24dp
                // each way.
                actionWidth = resolveSize(48.dp(), widthSpec)
                actionHeight = resolveSize(48.dp(), heightSpec)
                checkNotNull(glyph)
                    .measure(
                        exact(minOf(actionWidth, 24.dp())),
                        exact(minOf(actionHeight, 24.dp())),
                    )
            }
            // The role view covers the whole content so its accessibility bounds match the button.
            mergedRowAccessibility.roleView.measure(
                exact(actionWidth),
                exact(actionHeight),
            )
            setMeasuredDimension(actionWidth, actionHeight)
        }

        override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
        ) {
            val child = semanticChild
            val childLeft = ((width - child.measuredWidth) / 2f).roundToInt()
            val childTop = ((height - child.measuredHeight) / 2f).roundToInt()
            child.layout(
                childLeft,
                childTop,
                childLeft + child.measuredWidth,
                childTop + child.measuredHeight,
            )
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
            // Tells the indication the final size so the ripple geometry follows the current
            // bounds.
            indication.onMeasured(environment.textDensity.density, width, height)
        }
    }
}
