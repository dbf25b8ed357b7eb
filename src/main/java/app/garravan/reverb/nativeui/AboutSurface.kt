/*
 * Paints a panel with a tonal fill and rounded bottom corners. It hosts a clip container that
 * wraps a vertical scrolling viewport starting at initialScroll. Each size change rebuilds one
 * path, which is both drawn as the fill and copied into the clip container as its shape. Outline
 * clipping is turned on only when the platform reports that the outline can clip. The panel
 * consumes every touch.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.min
import garravan.ui.animation.core.VectorizedSnapSpec
import garravan.ui.graphics.NoiseDrawable
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport

internal class AboutSurface(context: Context, appearance: AboutContentAppearance, runtime: NativeAboutWindowRuntime, initialScroll: Int) : ViewGroup(context) {
	internal var appearance = appearance
	private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
	private val path = Path()
	private val bounds = RectF()
	/**
	 * The eight values are x/y radius pairs for the corners clockwise from top-left. Indices 4 to
	 * 7 are the bottom-right and bottom-left corners.
	 */
	private val radii = FloatArray(8)

	val clipped = AboutSurfaceContentClip(context)
	val viewport = NativeVerticalViewport(
		context,
		NativeVerticalScrollState(initialScroll),
		appearance.density,
		runtime.frames,
		runtime.scope,
		VectorizedSnapSpec(),
		appearance.palette.onSurfaceVariant,
	)

	init {
		viewport.background = NoiseDrawable()
		// A ViewGroup skips onDraw by default. Without this call the fill path would never be
		// painted.
		setWillNotDraw(false)
		importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
		// The viewport takes its content's height, so it can be taller than the clip that holds
		// it.
		clipped.addView(viewport, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
		addView(clipped)
		fill.color = aboutTonalColor(appearance.palette.surfaceContainerHigh, appearance.palette, 6f)
		invalidate()
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// The specs are passed through unchanged, and the surface takes exactly the clip
		// container's size.
		clipped.measure(widthMeasureSpec, heightMeasureSpec)
		setMeasuredDimension(clipped.measuredWidth, clipped.measuredHeight)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		clipped.layout(0, 0, width, height)
	}

	override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
		rebuildShape()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		canvas.drawPath(path, fill)
	}

	/**
	 * Returning true consumes every touch, so none fall through to views behind the panel.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean = true

	// Only the bottom corners are rounded.
	private fun rebuildShape() {
		// The radius is capped at 32dp, half the width and the full height. At density 3, 200 × 50
		// gives min(96, min(100, 50)) = 50.
		val radius = min(32f * appearance.density.density, min(width / 2f, height.toFloat()))
		radii.fill(0f)
		var index = 4
		while (index < 8) {
			radii[index] = radius
			index += 1
		}
		bounds.set(0f, 0f, width.toFloat(), height.toFloat())
		path.rewind()
		path.addRoundRect(bounds, radii, Path.Direction.CW)
		clipped.shape.set(path)
		val outline = Outline()
		// API 30 and later accept any path. Earlier versions need the convex-path call, and
		// canClip decides whether clipToOutline is enabled and records the result in nativeClip.
		if (Build.VERSION.SDK_INT >= 30) outline.setPath(clipped.shape) else @Suppress("DEPRECATION") outline.setConvexPath(clipped.shape)
		clipped.nativeClip = outline.canClip()
		clipped.clipToOutline = clipped.nativeClip
		clipped.invalidateOutline()
		clipped.invalidate()
		invalidate()
	}
}
