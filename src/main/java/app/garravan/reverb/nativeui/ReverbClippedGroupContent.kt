/*
 * The content column of a ReverbGroupLayout: children stacked vertically and clipped to the
 * group's shape, the rounded rectangle of radius or, for a recording row, the recording shape's
 * fill. A child whose layout params ask for dividerTop gets a one-pixel divider line above it in
 * the divider colour.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

class ReverbClippedGroupContent(context: Context) : LinearLayout(context) {
    var radius = 0f
    var recordingShape: ReverbRecordingGroupShape? = null
    private val clip = Path()
    private val divider = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f }

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setDividerColor(color: Int) {
        if (divider.color == color) return
        divider.color = color
        invalidate()
    }

    /** Rebuilds the clip from the current size, radius and recording shape. */
    fun rebuildClip() {
        clip.rewind()
        val shape = recordingShape
        if (shape != null) {
            clip.addPath(shape.fill)
        } else {
            clip.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, Path.Direction.CW)
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildClip()
    }

    override fun dispatchDraw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(clip)
        super.dispatchDraw(canvas)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            val params = child.layoutParams as? ReverbGroupLayout.LayoutParams ?: continue
            if (params.dividerTop && child.visibility == VISIBLE) {
                val y = child.top + 0.5f
                canvas.drawLine(0f, y, width.toFloat(), y, divider)
            }
        }
        canvas.restoreToCount(save)
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams = ReverbGroupLayout.LayoutParams(context, attrs)

    override fun generateLayoutParams(source: ViewGroup.LayoutParams): LayoutParams = ReverbGroupLayout.LayoutParams(source)

    override fun checkLayoutParams(params: ViewGroup.LayoutParams): Boolean = params is ReverbGroupLayout.LayoutParams
}
