/*
 * Implements a clickable group heading that shows a title paragraph inside a themed surface. When
 * activated, it asks selectError to select the group identified by ownerKey's day and key. Touch,
 * hover, focus and activation keys all go to a ViewClickController, and bindInput rebuilds that
 * controller's binding from ownerKey and canMutate. For accessibility, the view is a merged
 * heading row with a button role, whose text is the title and whose action is select. Callers set
 * ownerKey and canMutate and then call bindInput, which attaching also does, so that the click
 * binding reflects them.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import garravan.ui.common.SlotHolder4
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole
import garravan.ui.text.view.ParagraphView

internal class ReverbIncidentGroupHeading(
    context: Context,
    var appearance: IncidentCardAppearance,
    view: View,
    private val selectError: (Long, String) -> Boolean,
) : FrameLayout(context),
    NativeClickPhaseHost,
    NativePointerLayerShape,
    NativeMergedRowAccessibilityHost {
    /**
     * Carries the day and key passed to selectError, and also serves as the click binding's key.
     */
    data class Owner(val day: Long, val key: String)

    internal val surface = appearance.style.surface.create(context, ReverbTextSurface::invalidate)
    internal val title = ParagraphView(
        context = context,
        style = appearance.bodyMedium,
        density = appearance.density,
        fontResolver = appearance.fontResolver,
        color = appearance.palette.onSurface,
    )
    internal val children = listOf(title)
    internal val indication = Matrix.install(surface, appearance.palette.onSurface) { context }
    internal val input = ViewClickController(
        this,
        object : NativeClickEnvironment {
            // Downs are admitted only while this heading is attached and the list view is shown.
            override fun admitDown(event: MotionEvent): Boolean = isAttachedToWindow && view.isShown
            override val nativeInputRoot: View get() = view
            override fun interestedParent(parentEvent: MotionEvent): Boolean = false
            override val minimumTouchWidthPx: Float get() = 48f * appearance.density.density
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
            override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
        },
        SlotHolder4(indication) {},
    )
    var ownerKey: Owner? = null
    var canMutate = false

    override val nativeClickEndpoint =
        ViewClickPhaseEndpoint(input)

    override val hasAccessibilitySemanticNode = true
    override val mergesAccessibilityDescendants = true
    override val accessibilityBoundsInView: Rect? = null
    override val mergedRowAccessibility =
        MergedRowAccessibility(
            host = this,
            role = NativeMergedRowRole.BUTTON,
            sourceState = { NativeMergedRowAccessibilityState(isEnabled, null, null, children) },
            invokeSourceClick = this::select,
            invokeSourceLongClick = null,
        )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility
        ViewCompat.setAccessibilityHeading(this, true)
        ViewCompat.setScreenReaderFocusable(this, true)
        surface.content.addView(
            title,
            NativeGroupLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(
            surface,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
        )
        // A long click takes the same select path as a release, so the same conditions reject it.
        setOnLongClickListener { select() }
    }

    fun bindInput() {
        val owner = ownerKey
        input.bind(
            owner?.let {
                // enabled is a snapshot of canMutate, so a later change to canMutate needs another
                // bindInput call. select itself still checks canMutate at call time.
                NativeClickBinding(
                    ownerKey = it,
                    enabled = canMutate,
                    onClick = { select() },
                )
            },
        )
        // Focus is replayed after each rebind so the controller sees the current isFocused value.
        input.focusChanged(isFocused)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        indication.onMeasured(density = appearance.density.density, widthPx = w, heightPx = h)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // attached is set before bindInput, so the binding is applied with the controller already
        // marked attached.
        input.attached = true
        bindInput()
    }

    override fun onDetachedFromWindow() {
        input.detached()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: android.graphics.Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // Hover counts as handled if either the base view or the controller consumed it.
        return input.hover(event) || handled
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event)
        else super.onKeyDown(keyCode, event)

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event)
        else super.onKeyUp(keyCode, event)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        input.touch(event)

    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        surface.containsVisualPoint(x, y)

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) super.createAccessibilityNodeInfo() else null

    override fun addChildrenForAccessibility(list: ArrayList<View>) {
        // The merged-row helper supplies the accessibility children instead of the default child
        // traversal.
        mergedRowAccessibility.addChildrenForAccessibility(list)
    }

    fun select(): Boolean {
        // For example, with canMutate false or the view detached, this returns false without
        // calling selectError. A null ownerKey does the same.
        if (!isAttachedToWindow || !canMutate) return false
        val owner = ownerKey ?: return false
        return selectError(owner.day, owner.key)
    }
}
