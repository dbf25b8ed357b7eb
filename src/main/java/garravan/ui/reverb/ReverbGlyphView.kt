/*
 * Draws one ReverbIcon in one colour. bind swaps the icon or only re-tints it. With text surface
 * contrast on, the ink is adjusted to the painted surface sampled behind the view, and it is
 * redrawn when that surface changes. A glyph with a content description is exposed to
 * accessibility as plain non-interactive text while a description binding is active.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.components.NativeTextSurface
import garravan.ui.components.NativeTextSurfaceTarget
import garravan.ui.graphics.Matrix
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

class ReverbGlyphView(
    context: Context,
    icon: ReverbIcon,
    initialColor: Int,
) : View(context), NativeTextSurfaceTarget {
    private var icon: ReverbIcon = icon
    private var color: Int = initialColor
    private var drawable = ReverbIconDrawable(icon, resources.displayMetrics.density, initialColor)
    private var useTextSurfaceContrast = false
    private var descriptionToken: Any? = null
    private var descriptionExposed: (() -> Boolean)? = null
    private var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = false
    }

    /** The same icon is only re-tinted; a new icon gets a new drawable at the current bounds. */
    fun bind(icon: ReverbIcon, color: Int) {
        this.color = color
        if (this.icon == icon) {
            drawable.setTint(color)
        } else {
            this.icon = icon
            drawable = ReverbIconDrawable(icon, resources.displayMetrics.density, color)
            drawable.setBounds(0, 0, width, height)
        }
        drawable.layoutDirection = layoutDirection
        invalidate()
    }

    fun setUseTextSurfaceContrast(enabled: Boolean) {
        if (useTextSurfaceContrast == enabled) return
        useTextSurfaceContrast = enabled
        invalidate()
    }

    override fun invalidateTextSurfaceInk() {
        if (useTextSurfaceContrast) invalidate()
    }

    /**
     * Exposes the content description while exposed() is true; the returned closer releases the
     * binding unless a newer one replaced it.
     */
    fun bindDescriptionAccessibility(
        window: PlainTextAccessibilityWindowScope?,
        sourceNode: (() -> NativeSourceAccessibilityNode?)?,
        exposed: () -> Boolean,
    ): AutoCloseable {
        val token = Any()
        descriptionToken = token
        descriptionExposed = exposed
        this.sourceNode = sourceNode
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        return AutoCloseable {
            if (descriptionToken === token) {
                descriptionToken = null
                descriptionExposed = null
                this.sourceNode = null
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        drawable.setBounds(0, 0, w, h)
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        drawable.layoutDirection = layoutDirection
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (useTextSurfaceContrast) {
            val surface = NativeTextSurface.sample(this)
            drawable.setTint(if (surface != 0L) Matrix.textSurfaceForeground(color, surface) else color)
        }
        drawable.draw(canvas)
    }

    /** Hidden from accessibility while the bound source node is not present. */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        val node = sourceNode?.invoke()
        if (node != null && !node.present) return null
        return super.createAccessibilityNodeInfo()
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(event)
        if (!contentDescription.isNullOrEmpty()) {
            event.className = View::class.java.name
            event.isEnabled = true
            event.text.clear()
            event.contentDescription = null
        }
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (contentDescription.isNullOrEmpty()) return
        info.className = View::class.java.name
        info.text = null
        info.isScreenReaderFocusable = descriptionExposed?.invoke() == true
        info.isFocusable = false
        info.isClickable = false
        info.isEnabled = true
        for (action in info.actionList.reversed()) info.removeAction(action)
        // Focus, or clearing focus, is the only action offered.
        info.addAction(
            if (isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS,
        )
        sourceNode?.invoke()?.populate(info)
    }
}
