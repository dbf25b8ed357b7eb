/*
 * An abstract row ViewGroup that passes touch, hover, focus, attach and activation keys to an
 * optional ReverbClickController, and exposes one merged accessibility node through
 * ReverbMergedRowAccessibility. Callers set the endpoint, labels, selection and click lambdas,
 * then call refreshSemanticFlags so that accessibility importance matches the current state.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint

abstract class RecordingRowInputTarget(context: Context) : ViewGroup(context), NativeMergedRowAccessibilityHost, NativeClickPhaseHost {
    /**
     * The state lambda reads fields when it is invoked, so later label, selection or clickability
     * changes need no rebuild, and the actions call whatever sourceClick and sourceLongClick hold
     * at that moment.
     */
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(this, NativeMergedRowRole.BUTTON, { NativeMergedRowAccessibilityState(true, null, clickLabel, semanticChildren(), selectedSemantic, contentDescription, isClickable, isLongClickable, longClickLabel, isClickable) }, { sourceClick() }, { sourceLongClick() }); var input: ReverbClickController? = null
    var endpoint: ReverbClickPhaseEndpoint? = null
    var selectedSemantic: Boolean? = null
    var clickLabel: String? = null
    var longClickLabel: String? = null
    var sourceClick: () -> Boolean = { false }; var sourceLongClick: () -> Boolean = { false }
    /**
     * A row is semantic if it is clickable, has any selection value (even false), or has a
     * non-empty description.
     */
    override val mergesAccessibilityDescendants get() = isClickable; val semanticPresent get() = isClickable || selectedSemantic != null || !contentDescription.isNullOrEmpty()
    init { clipChildren = false; clipToPadding = false; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; addView(mergedRowAccessibility.roleView); setAccessibilityDelegate(mergedRowAccessibility) }
    /**
     * Reading nativeClickEndpoint before endpoint is assigned throws IllegalStateException.
     */
    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = checkNotNull(endpoint); override val hasAccessibilitySemanticNode get() = semanticPresent
    override fun addChildrenForAccessibility(children: ArrayList<View>) { if (semanticPresent) mergedRowAccessibility.addChildrenForAccessibility(children) else super.addChildrenForAccessibility(children) }
    /**
     * Returns no node unless the row is semantic and the helper reports a node present.
     */
    override fun createAccessibilityNodeInfo() = if (semanticPresent && mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) { super.onFocusChanged(gainFocus, direction, previouslyFocusedRect); input?.focusChanged(gainFocus) }
    /**
     * After attaching, the current focus is reported so the controller knows about focus gained
     * while detached; on detach, the controller is notified before super runs.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); input?.attached = true; input?.focusChanged(isFocused) }; override fun onDetachedFromWindow() { input?.detached(); super.onDetachedFromWindow() }; abstract fun semanticChildren(): List<*>
    /**
     * Activation keys never reach super: with no controller they return false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) input?.key(event) == true else super.onKeyDown(keyCode, event)
    override fun onKeyUp(keyCode: Int, event: KeyEvent) = if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_SPACE) input?.key(event) == true else super.onKeyUp(keyCode, event)
    /**
     * Touch is unhandled without a controller; hover runs super first so its handling always
     * happens.
     */
    override fun onTouchEvent(event: MotionEvent) = input?.touch(event) == true; override fun onHoverEvent(event: MotionEvent): Boolean { val handled = super.onHoverEvent(event); return input?.hover(event) == true || handled }
    /**
     * A row is screen-reader focusable when clickable, or when semantic with no semantic children;
     * the role view is exposed only for clickable rows.
     */
    fun refreshSemanticFlags() { importantForAccessibility = if (semanticPresent) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO; isScreenReaderFocusable = isClickable || semanticPresent && semanticChildren().isEmpty(); mergedRowAccessibility.roleView.importantForAccessibility = if (isClickable) IMPORTANT_FOR_ACCESSIBILITY_YES else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
}
