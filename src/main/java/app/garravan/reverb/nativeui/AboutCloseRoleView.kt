/*
 * Supplies an invisible child of the close visual whose job is to report a Button class name to
 * screen readers, while the parent delegate handles clicks and focus. It takes bounds from
 * bindAboutCloseBounds without the minimum target and uses the same present and
 * transparent-ancestor gate as its parent. It handles no input and draws nothing.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

internal class AboutCloseRoleView(
    private val owner: AboutCloseButton,
    private val host: AboutCloseVisual,
    private val geometry: NativePlainTextViewGeometry,
    private val present: () -> Boolean,
    context: Context
) : View(context) {
    init {
        // Marked important so the node is reported even though it draws nothing; setWillNotDraw
        // skips its draw pass.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        setWillNotDraw(true)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.Button"
        info.text = null
        info.contentDescription = null
        info.isClickable = false
        info.isLongClickable = false
        info.isFocusable = false
        info.isFocused = false
        info.isEnabled = true
        info.isScreenReaderFocusable = false
        val bounds = bindAboutCloseBounds(owner, host, geometry, false)
        val exposed = present.invoke() && !aboutHasTransparentAncestor(host)
        info.isVisibleToUser = exposed && !bounds.isEmpty
        info.isImportantForAccessibility = exposed
        // Parent-relative bounds are left empty; only the screen bounds carry the role's position.
        info.setBoundsInParent(Rect())
        info.setBoundsInScreen(bounds)
        info.setDrawingOrder(1)
        // Only accessibility focus is offered, so a screen reader cannot click or input-focus this
        // node directly.
        for (index in info.actionList.indices.reversed()) info.removeAction(info.actionList[index])
        info.addAction(if (isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> super.performAccessibilityAction(action, arguments)
            else -> false
        }

    /**
     * Returning false for touch, hover and key dispatch leaves all input to other views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false
    override fun dispatchHoverEvent(event: MotionEvent): Boolean = false
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = false
    override fun draw(canvas: Canvas) {}
}
