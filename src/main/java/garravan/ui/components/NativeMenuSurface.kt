/*
 * A rounded menu card that draws its own fill and grain, casts a shadow from a rounded outline,
 * and hosts one body view inside a clipping child. The fill color changes through fillMotion, and
 * each step goes to publishFill, which updates the paint, the grain and the clip's alpha flag
 * before redrawing. setBody must run once before the first measure, because onMeasure and onLayout
 * read the lateinit body. Measuring sizes the body from its rows, adds vertical padding, then
 * sizes the clip to the whole card.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider

import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.NoiseDrawable
import garravan.ui.unit.DensityWithConverter

/** Surface primitive: shadowed rounded shell, fill, grain, clip, and body. */
abstract class NativeMenuSurface(
  context: Context,
  converter: DensityWithConverter,
  recipe: NativeAnchoredMenuRecipe,
  fillColor: Int,
) : ViewGroup(context), NativeModalPaintedSurface {
  private val radius = 18f * converter.density
  private val pad = (8f * converter.density).roundToInt()
  internal val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
    color = fillColor
  }
  internal val grain = NoiseDrawable(fillColor, 0, 0f)
  private val clip = NativeMenuClip(context, radius)
  /**
   * Each animation step calls publishFill, which reads the single animated channel at index 0.
   */
  internal val fillMotion = ViewColorTransition(this, intArrayOf(fillColor), ::publishFill, null)
  private lateinit var body: View

  var grainIntensity = 0f

  override val paintedTextSurface: Long get() = grain.getPaintedTextSurface()

  init {
    val density = converter.density
    setWillNotDraw(false)
    clipChildren = false
    clipToPadding = false
    elevation = 3f * density
    outlineProvider = menuOutline(radius)
    clipToOutline = false
    outlineAmbientShadowColor = Color.BLACK
    outlineSpotShadowColor = Color.BLACK
    if (Build.VERSION.SDK_INT >= 29) {
      isForceDarkAllowed = false
    }
    addView(clip)
    grain.callback = this
  }

  private fun publishFill() {
    val color = fillMotion.color(0)
    fill.color = color
    grain.setBackgroundColor(color)
    // The alpha byte is below 0xff only for a translucent fill, so 0x80FFFFFF gives 0x80 and sets
    // contentAlpha, while 0xFFFFFFFF clears it.
    clip.contentAlpha = (color ushr 24) and 0xff < 0xff
    invalidate()
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    grain.setBounds(0, 0, w, h)
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
    grain.drawGrain(canvas, right = width.toFloat(), bottom = height.toFloat(), cornerRadius = radius, alpha = 192)
  }

  /**
   * grain's callback is this view, so accepting it here lets the grain's invalidations redraw the
   * card.
   */
  override fun verifyDrawable(who: Drawable): Boolean = who === grain || super.verifyDrawable(who)

  /**
   * Every touch on the card is consumed, so none pass through to views behind it.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean = true

  fun setBody(body: View) {
    // A second call fails the check, and clip would otherwise gain two bodies.
    check(!::body.isInitialized)
    clip.addView(body)
    this.body = body
    NativeModalTextSurface.bindTree(body)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The padding comes off both ends, floored at 0: at density 2 pad is 16, so a 400 px offer
    // leaves 368.
    val bodyHeight = (View.MeasureSpec.getSize(heightMeasureSpec) - pad * 2).coerceAtLeast(0)
    val bodyHeightSpec = View.MeasureSpec.makeMeasureSpec(
      bodyHeight,
      View.MeasureSpec.getMode(heightMeasureSpec),
    )
    // The body is as wide as its widest row, capped by the offered width.
    val widthCap = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
      Int.MAX_VALUE
    } else {
      View.MeasureSpec.getSize(widthMeasureSpec)
    }
    // The cast fails unless the concrete subclass is also a NativeMenuContent, and an empty row
    // list gives width 0.
    val rowWidth = (this as NativeMenuContent).column.rows.maxOfOrNull { it.maxIntrinsicWidth() } ?: 0
    body.measure(
      exact(rowWidth.coerceAtMost(widthCap)),
      atMost(View.MeasureSpec.getSize(bodyHeightSpec)),
    )
    val measuredWidth = body.measuredWidth
    // The card's height is the body's height plus both pads, which resolveSize fits to the
    // parent's height spec.
    val measuredHeight = resolveSize(
      body.measuredHeight + pad * 2,
      heightMeasureSpec,
    )
    clip.measure(
      exact(measuredWidth),
      exact(measuredHeight),
    )
    setMeasuredDimension(measuredWidth, measuredHeight)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    clip.layout(0, 0, width, height)
    body.layout(0, pad, body.measuredWidth, pad + body.measuredHeight)
    invalidateOutline()
  }

}

/** A rounded-rectangle outline with the given corner radius over the whole view. */
fun menuOutline(radius: Float): ViewOutlineProvider = object : ViewOutlineProvider() {
  override fun getOutline(view: View, outline: Outline) {
    outline.setRoundRect(0, 0, view.width, view.height, radius)
  }
}
