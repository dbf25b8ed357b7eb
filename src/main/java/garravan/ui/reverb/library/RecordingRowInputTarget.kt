/*
 * Base view group for a clickable recording row that merges its children into one accessibility
 * node and hands input to a ViewClickController. The accessibility state is rebuilt from the
 * current fields each time the MergedRowAccessibility helper calls its state lambda, and
 * semanticPresent decides whether a node exists at all. Accessibility flags are recomputed only
 * when refreshSemanticFlags is called, so callers must call it after changing clickability,
 * selection or descriptions. nativeClickEndpoint throws IllegalStateException until endpoint is
 * set.
 */
package garravan.ui.reverb.library

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.View
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole

abstract class RecordingRowInputTarget(context: Context) : ViewGroup(context),
    NativeMergedRowAccessibilityHost, NativeClickPhaseHost {
    final override val hasAccessibilitySemanticNode: Boolean get() = semanticPresent
    /**
     * Descendants are merged only while the row is clickable.
     */
    final override val mergesAccessibilityDescendants get() = isClickable
    var endpoint: ViewClickPhaseEndpoint? = null
    final override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = checkNotNull(endpoint)
    var input: ViewClickController? = null
    var sourceClick: () -> Boolean = { false }
    var sourceLongClick: () -> Boolean = { false }
    var clickLabel: String? = null
    var longClickLabel: String? = null
    var selectedSemantic: Boolean? = null
    var playbackStateDescription: String? = null
        set(value) {
            // Setting an equal value returns early, so repeated assignments send no duplicate
            // event.
            if (field == value) return
            field = value
            val manager = context.getSystemService(AccessibilityManager::class.java)
            // The state-change event is sent only while accessibility is enabled and the view is
            // attached; with no parent nothing is sent.
            if (manager?.isEnabled == true && isAttachedToWindow)
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
                    .also {
                        it.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION
                        it.isEnabled = true; it.className = "android.view.View"
                        it.packageName = context.packageName; it.setSource(this@RecordingRowInputTarget)
                        parent?.requestSendAccessibilityEvent(this@RecordingRowInputTarget, it)
                    }
        }
    final override val mergedRowAccessibility: MergedRowAccessibility
    init {
        mergedRowAccessibility = MergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            {
                // Built fresh on each call, so it reflects the field values at that moment.
                NativeMergedRowAccessibilityState(
                    true,
                    null,
                    clickLabel,
                    semanticChildren(),
                    selectedSemantic,
                    contentDescription,
                    isClickable,
                    isLongClickable,
                    longClickLabel,
                    isClickable,
                    playbackStateDescription,
                )
            },
            { sourceClick() },
            { sourceLongClick() },
        )
        // The row starts hidden from accessibility until refreshSemanticFlags promotes it.
        clipChildren = false; clipToPadding = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The role view is added during this init, before any subclass init adds its own children.
        addView(mergedRowAccessibility.roleView); accessibilityDelegate = mergedRowAccessibility
    }
    abstract fun semanticChildren(): List<View>
    fun refreshSemanticFlags() {
        importantForAccessibility = if (semanticPresent) {
            IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Focusable by a screen reader when clickable, or when it carries semantics but has no
        // semantic children to read instead.
        isScreenReaderFocusable = isClickable ||
            (semanticPresent && semanticChildren().isEmpty())
        mergedRowAccessibility.roleView.importantForAccessibility =
            if (isClickable) {
                IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                // A non-clickable row hides the role view and everything under it.
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
    }

    /**
     * True when any of click, selection, description or playback state gives the row something to
     * announce.
     */
    val semanticPresent: Boolean
        get() = isClickable || selectedSemantic != null ||
            !contentDescription.isNullOrEmpty() || playbackStateDescription != null
    final override fun addChildrenForAccessibility(outChildren: ArrayList<View>) =
        if (semanticPresent) mergedRowAccessibility.addChildrenForAccessibility(outChildren) else super.addChildrenForAccessibility(outChildren)
    /**
     * Returns null, meaning no node, when the row has no semantics or the helper reports no node.
     */
    final override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (semanticPresent && mergedRowAccessibility.isNodePresent()) super.createAccessibilityNodeInfo() else null
    /**
     * After attaching, the controller is marked attached and then told the current focus state.
     */
    final override fun onAttachedToWindow() { super.onAttachedToWindow(); input?.attached = true; input?.focusChanged(isFocused) }
    /**
     * The controller is detached before the view's own detach runs.
     */
    final override fun onDetachedFromWindow() { input?.detached(); super.onDetachedFromWindow() }
    final override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect); input?.focusChanged(gainFocus)
    }
    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input?.key(event) == true else super.onKeyDown(keyCode, event)
    final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input?.key(event) == true else super.onKeyUp(keyCode, event)
    /**
     * Touches go only to the controller, and View's default touch handling never runs; with no
     * controller the event is not consumed.
     */
    final override fun onTouchEvent(event: MotionEvent): Boolean = input?.touch(event) == true
    final override fun onHoverEvent(event: MotionEvent): Boolean {
        // super runs first so accessibility hover handling happens even when the controller
        // consumes the event.
        val accessibilityHandled = super.onHoverEvent(event)
        return input?.hover(event) == true || accessibilityHandled
    }
}
