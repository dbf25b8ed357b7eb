/*
 * Builds an icon-only toolbar button as a ViewGroup that paints its icon itself and holds a
 * centered description child, plus a full-size role view when rolePresent is set. Touch, hover,
 * key and focus events all feed one ViewClickController. Accessibility goes through
 * MergedRowAccessibility, whose state and perform-action callbacks read isEnabled and click at the
 * moment they run. The icon color comes from a one-channel color transition, passed through the
 * foreground lambda, and painted into iconBounds. iconBounds is recomputed whenever the view's
 * size changes.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.ViewCompat
import garravan.ui.common.SlotHolder4

import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeActionDescriptionView
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole
import garravan.ui.foundation.MutatorMutex

/**
 * The constructor takes more than the standard view arguments, so the lint check about inflatable
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class NativeTopBarActionLeaf(
    context: Context,
    var density: Float,
    onPress: () -> Unit,
    description: String,
    val sharedSurface: Boolean,
    private val actionStyle: NativeToolbarActionStyle,
    private val rolePresent: Boolean,
    tint: Int,
    private val foreground: NativeTopBarActionLeaf.(Int?) -> Any?,
    private val paintIcon: (Canvas, Rect, Any?) -> Unit
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape,
    NativeMergedRowAccessibilityHost {
    /**
     * Null means there is no action: the accessibility action returns false, standalone exposure
     * is off, and onAttachedToWindow binds the controller to null. The binding is built only on
     * attach.
     */
    var click: (() -> Unit)? = null
    /**
     * A fresh object per instance, handed to the controller's binding as this button's identity
     * token.
     */
    internal val identity = Any()
    private val iconBounds = Rect()
    /**
     * A single color channel starting at tint; onDraw reads channel 0, and each change calls
     * invalidate.
     */
    internal val colorMotion = ViewColorTransition(this, intArrayOf(tint), ::invalidate, null)
    @JvmField val descriptionView = NativeActionDescriptionView(context, description)

    /**
     * Built once, so every state snapshot reuses the same list.
     */
    private val accessibilityChildren: List<View> = listOf(descriptionView)

    override val mergedRowAccessibility: MergedRowAccessibility = MergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        {
            NativeMergedRowAccessibilityState(
                enabled = isEnabled,
                selected = null,
                checked = null,
                clickLabel = null,
                orderedChildren = accessibilityChildren,
                rolePresent = rolePresent,
                stateDescription = ViewCompat.getStateDescription(this)
            )
        },
        {
            if (!isEnabled) {
                false
            } else {
                val action = click
                if (action == null) {
                    false
                } else {
                    action()
                    true
                }
            }
        },
        null
    )

    /**
     * Density is read lazily from the display metrics, not from the density property.
     */
    internal val indication = Matrix.install(this, tint) { context.resources.displayMetrics.density }

    /**
     * The controller's environment widens hits to the 48 dp target; performClick reaches click
     * through the listener set in init.
     */
    internal val controller = ViewClickController(
        this,
        MutatorMutex({ rootView }, this, 10.toByte()),
        SlotHolder4(indication) { true }
    )

    override val nativeClickEndpoint: NativeClickPhaseEndpoint =
        ViewClickPhaseEndpoint(controller)

    init {
        // These are lambdas, so a later change to click or the description is picked up without
        // re-registering.
        mergedRowAccessibility.standaloneExposure = { click != null }
        mergedRowAccessibility.standaloneDescription = {
            descriptionView.contentDescription
        }
        mergedRowAccessibility.standaloneRolePresent = null
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        setWillNotDraw(false)
        accessibilityDelegate = mergedRowAccessibility
        addView(descriptionView)
        // The role view exists only when rolePresent is set; onMeasure and onLayout apply the same
        // guard.
        if (rolePresent) addView(mergedRowAccessibility.roleView)
        setOnClickListener { click?.invoke() }
    }

    override fun addChildrenForAccessibility(children: ArrayList<View>) { mergedRowAccessibility.addChildrenForAccessibility(children) }
    /**
     * Hit testing passes 0 as the shape value for a shared surface and 15 otherwise, together with
     * density.
     */
    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        Matrix.roundedGroupContains(
            width.toFloat(),
            height.toFloat(),
            density,
            if (sharedSurface) 0f else 15f,
            x,
            y
        )
    /**
     * Returning null removes this view's own node when the merged row says it is absent.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }
    /**
     * The non-short-circuit `or` makes the controller see every hover event, even when super
     * already handled it.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = super.dispatchHoverEvent(event) or controller.hover(event)
    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // The binding captures isEnabled and click as they are at attach time; activation goes
        // through performClick and so through the click listener.
        controller.bind(
            if (click == null) {
                null
            } else {
                NativeClickBinding(
                    ownerKey = identity,
                    enabled = isEnabled,
                    onClick = {
                        performClick()
                        Unit
                    }
                )
            }
        )
        // Syncs focus that may have been gained before attachment.
        controller.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        // The controller is detached before the view leaves the window.
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val foregroundColor = colorMotion.color(0)
        // foreground is an extension lambda, so it runs with this leaf as its receiver and gets
        // the current animated color.
        val iconForeground = foreground(foregroundColor)
        paintIcon(canvas, iconBounds, iconForeground)
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    /**
     * Only activation keys go to the controller; every other key falls through to the platform.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = if (
        Matrix.isNativeClickActivationKey(keyCode)
    ) {
        controller.key(event)
    } else {
        super.onKeyDown(keyCode, event)
    }
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = if (Matrix.isNativeClickActivationKey(keyCode)) controller.key(event) else super.onKeyUp(keyCode, event)
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers the description: a width of 50 px with a measured width of 46 px gives a left
        // edge of 2.
        val descriptionLeft =
            ((width - descriptionView.measuredWidth) / 2f).roundToInt()
        val descriptionTop =
            ((height - descriptionView.measuredHeight) / 2f).roundToInt()
        descriptionView.layout(
            descriptionLeft,
            descriptionTop,
            descriptionLeft + descriptionView.measuredWidth,
            descriptionTop + descriptionView.measuredHeight
        )
        if (rolePresent) mergedRowAccessibility.roleView.layout(0, 0, width, height)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // Icon box size in dp.
        val design = (23f * density).roundToInt()
        descriptionView.measure(
            actionExact(minOf(design, availableWidth)),
            actionExact(minOf(design, availableHeight))
        )
        if (rolePresent) {
            mergedRowAccessibility.roleView.measure(
                actionExact(availableWidth),
                actionExact(availableHeight)
            )
        }
        // Takes the spec sizes as given, whatever the measure mode.
        setMeasuredDimension(availableWidth, availableHeight)
    }
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Redraws so the icon can be repainted for the new direction.
        invalidate()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // Geometry is derived only here, using density as it stands at that moment.
        updateGeometry(width, height)
    }
    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    internal fun updateGeometry(width: Int, height: Int) {
        // Icon box size in dp.
        val design = (23f * density).roundToInt()
        val iconWidth = minOf(design, width)
        val iconHeight = minOf(design, height)
        // At density 2 with a 56 by 48 px view, the box is 46 px, left is 5 and top is 1, giving
        // bounds (5, 1, 51, 47).
        val left = ((width - iconWidth) / 2f).roundToInt()
        val top = ((height - iconHeight) / 2f).roundToInt()
        iconBounds.set(left, top, left + iconWidth, top + iconHeight)
        // The indication receives the density property and the full view size, not the icon box.
        indication.onMeasured(density, width, height)
    }

}
