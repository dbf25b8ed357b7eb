/*
 * The filled circle at the start of a list row: a disc of the style's diameter in the fill colour,
 * the icon glyph centred in it, or instead of the glyph a content view (such as a progress ring)
 * laid out at the style's content size.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import kotlin.math.min
import kotlin.math.roundToInt

class NativeLeadingDisc(
    context: Context,
    private var density: Float,
    private var style: NativeLeadingDiscStyle,
    icon: Drawable,
    fillColor: Int,
) : FrameLayout(context) {
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
    var glyph: Drawable = icon
        private set
    var content: View? = null
    private var preset: NativeSurfacePreset? = null

    init {
        setWillNotDraw(false)
        glyph.callback = this
    }

    /** The glyph is shown only while no content view stands in for it. */
    fun updateGlyphVisibility() {
        glyph.setVisible(content == null, false)
        invalidate()
    }

    fun bindStyle(density: Float, style: NativeLeadingDiscStyle, icon: Drawable) {
        if (this.density == density && this.style == style && glyph === icon) return
        this.density = density
        this.style = style
        glyph.callback = null
        glyph = icon
        icon.callback = this
        requestLayout()
        invalidate()
    }

    @JvmName("setSurfacePreset\$native_ui")
    fun setSurfacePreset(preset: NativeSurfacePreset?) {
        if (this.preset == preset) return
        this.preset = preset
        invalidate()
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === glyph || super.verifyDrawable(who)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = (44f * density).roundToInt()
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
        val contentSize = (22f * density).roundToInt()
        val spec = MeasureSpec.makeMeasureSpec(contentSize, MeasureSpec.EXACTLY)
        content?.measure(spec, spec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val child = content ?: return
        val l = (width - child.measuredWidth) / 2
        val t = (height - child.measuredHeight) / 2
        child.layout(l, t, l + child.measuredWidth, t + child.measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val radius = min(min(width, height) / 2f, 22f * density)
        canvas.drawCircle(width / 2f, height / 2f, radius, fill)
        if (content == null) {
            val glyphSize = (24f * density).roundToInt()
            val l = (width - glyphSize) / 2
            val t = (height - glyphSize) / 2
            glyph.setBounds(l, t, l + glyphSize, t + glyphSize)
            glyph.draw(canvas)
        }
    }
}
