/*
 * A round toolbar button that shows a content view (such as the brand mark) with a full-size
 * description child over it for accessibility. Touch, hover, key and focus events feed one
 * ViewClickController whose environment widens hits to minimumTargetDp times density. click is
 * read when the action fires; bindInput rebinds the controller to the current click.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo

import garravan.ui.common.SlotHolder4
import garravan.ui.foundation.MutatorMutex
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

/**
 * An abstract base whose MergedRowAccessibility presents the whole action as one BUTTON node, with
 * the description view as its only ordered child. The framework click, the controller binding and
 * the accessibility click all end in click, read at the moment they fire. The accessibility path
 * reports unhandled while the view is disabled or click is null. The controller binding is fixed
 * when bindInput runs, so after click or isEnabled changes, bindInput must run again for it to
 * match.
 */
@SuppressLint("ViewConstructor")
abstract class NativeToolbarContentAction(
    context: Context,
    val visual: View,
    label: String?,
    inputRoot: View?,
    var density: Float,
    contentColor: Int,
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape, NativeMergedRowAccessibilityHost {
    /**
     * Read when a click fires, but the controller's binding only follows it after bindInput.
     */
    var click: (() -> Unit)? = null
    /**
     * In dp; the default 48 is 144 px at density 3.
     */
    var minimumTargetDp = 48f
    private val identity = Any()
    val descriptionView = NativeActionDescriptionView(context, label.orEmpty())
    /**
     * One fixed list, reused by every state snapshot.
     */
    private val accessibilityChildren: List<View> = listOf(descriptionView)

    override val mergedRowAccessibility: MergedRowAccessibility = MergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        {
            // Built on each query, so enabled is always read live.
            NativeMergedRowAccessibilityState(
                enabled = isEnabled,
                selected = null,
                checked = null,
                clickLabel = null,
                orderedChildren = accessibilityChildren,
                rolePresent = false,
                stateDescription = null
            )
        },
        {
            // click is read once into a local. Returning false reports the action as unhandled
            // when the view is disabled or has no click.
            val action = click
            if (!isEnabled || action == null) false else {
                action()
                true
            }
        },
        null
    )

    /**
     * onSizeChanged feeds it the density and the new size.
     */
    val indication = Matrix.install(this, contentColor) { null }

    // Id 9 reads the input root, widens hits to minimumTargetDp * density and hit-tests a pill.
    private val controller = ViewClickController(
        this,
        MutatorMutex(inputRoot, this, 9.toByte()),
        SlotHolder4(indication) { true }
    )

    override val nativeClickEndpoint: NativeClickPhaseEndpoint = ViewClickPhaseEndpoint(controller)

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility
        addView(visual)
        addView(descriptionView)
        // The framework click path calls click directly, without checking isEnabled.
        setOnClickListener { click?.invoke() }
        // Clipped to a pill whose radius is half the shorter side.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // Read when the outline is requested, and invalidateOutline in onSizeChanged
                // refreshes it; a 40 by 40 px action gets radius 20, a circle.
                outline.setRoundRect(0, 0, width, height, minOf(width, height) / 2f)
            }
        }
    }

    fun currentClick(): (() -> Unit)? = click

    /** Binds the controller to the current click, or to nothing while click is null. */
    fun bindInput() {
        // isEnabled is captured in the binding, so a later enable or disable reaches the
        // controller only when this runs again.
        controller.bind(
            if (click == null) null else NativeClickBinding(identity, isEnabled, {
                performClick()
                Unit
            })
        )
    }

    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        bindInput()
        // Syncs the controller with focus the view may have gained while detached.
        controller.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    /**
     * Only activation keys reach the controller, on both down and up; any other key takes the
     * framework path.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) controller.key(event) else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) controller.key(event) else super.onKeyUp(keyCode, event)

    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    /**
     * The non-short-circuit or makes the controller see every hover event, even when super has
     * handled it.
     */
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = super.dispatchHoverEvent(event) or controller.hover(event)

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) super.createAccessibilityNodeInfo() else null

    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The content sets the size; the description is forced to exactly the same size.
        visual.measure(widthMeasureSpec, heightMeasureSpec)
        descriptionView.measure(
            MeasureSpec.makeMeasureSpec(visual.measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(visual.measuredHeight, MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(visual.measuredWidth, visual.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The description is laid out last over the same bounds as the content, so it sits on top.
        visual.layout(0, 0, width, height)
        descriptionView.layout(0, 0, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The indication and outline refresh only on a size change, so a new density alone takes
        // effect at the next resize.
        indication.onMeasured(density, w, h)
        invalidateOutline()
    }

    /**
     * The corner radius is half the shorter side in dp, matching the pill outline; a 120 px square
     * at density 3 gives 20 dp.
     */
    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        Matrix.roundedGroupContains(width.toFloat(), height.toFloat(), density, minOf(width, height) / (density * 2f), x, y)
}
