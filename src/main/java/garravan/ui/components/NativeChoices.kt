/*
 * Shared helpers for native settings widgets: clamped measure specs, layout geometry for sliders,
 * joined button groups, icons and sheets, ARGB colour maths, path resampling for shape morphs, and
 * a line-height span manager for TextView. The line-height path runs from
 * applyComponentLineHeight, which keeps a ComponentLineHeightState in a view tag, into
 * refreshComponentLineHeight, which attaches a marker and an OwnedLineHeightSpan to the view's
 * Spannable buffer; calling apply with a null height or style reverses this. The morph path starts
 * with sampleContours, which resamples a Path to 128 points per contour; area gives the winding
 * sign, and alignedSource rotates and optionally reverses the source points to match a target. The
 * colour helpers return packed ARGB ints, and the neutral-tone solver maps hue, chroma and tone to
 * sRGB.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.garravan.reverb.PcmStereoFrame
import app.garravan.reverb.R

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import garravan.ui.foundation.MutatorMutex
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.hct.CamUtils
import garravan.ui.graphics.hct.Frame
import garravan.ui.graphics.toArgb
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.text.view.ParagraphView

/**
 * Walks from the view itself up through its parents and returns false at the first NativeInputGate
 * that refuses input. The walk ends when a parent is not a View, and the result is then true.
 */
fun acceptsNativeInput(view: View): Boolean {
    var current: View? = view
    while (current != null) {
        if (current is NativeInputGate && !current.acceptsNativeInput) {
            return false
        }
        current = current.parent as? View
    }
    return true
}

/**
 * Negative sizes are clamped to zero so the spec never carries a negative size field; atMost,
 * cardExact and exact clamp the same way.
 */
fun actionExact(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

/**
 * Moves current exponentially toward target, using riseTime while rising and fallTime while
 * falling. Example: current 0, target 1, deltaSeconds 0.016, riseTime 0.1 gives 1 − e^(−0.16) ≈
 * 0.148. A negative delta is clamped to 0, so the value does not move.
 */
fun advanceBlobTransition(
    current: Float,
    target: Float,
    deltaSeconds: Float,
    riseTime: Float,
    fallTime: Float,
): Float {
    if (current == target) {
        return target
    }
    val timeConstant = if (target > current) riseTime else fallTime
    val delta = target - current
    // Exponential approach towards the target, with the frame step capped at 100 ms.
    val next = (1f - exp(-deltaSeconds.coerceIn(0f, 0.1f) / timeConstant)) * delta + current
    // The value snaps onto target once it is within 0.002, so it reaches the target exactly and
    // the equality early return fires on later frames.
    if (abs(next - target) <= 0.002f) {
        return target
    }
    return next
}

/**
 * Takes only the first contour of path, optionally mirrors its x values around mirrorX (x becomes
 * mirrorX − x), then tries all 128 cyclic start offsets. Each offset costs 128 squared-distance
 * terms, and the offset with the least total error is kept. Target must hold 128 x/y pairs.
 * Because the comparison is strict, ties keep the earliest offset.
 */
fun alignedSource(path: Path, target: FloatArray, mirrorX: Float?): FloatArray {
    val source = sampleContours(path).first()
    if (mirrorX != null) {
        for (index in source.indices step 2) {
            source[index] = mirrorX - source[index]
        }
    }
    val sourceArea = area(source)
    // Walk the source backwards when its winding is opposite to the target's.
    val direction = if (area(target) * sourceArea < 0f) -1 else 1
    var bestError = Float.POSITIVE_INFINITY
    var bestOffset = 0
    for (offset in 0 until 128) {
        var error = 0f
        for (point in 0 until 128) {
            // Adding 128 keeps the index non-negative when direction is −1. Example: point 127 at
            // offset 0 gives −127 + 0 + 128 = 1.
            val sourceIndex = (direction * point + offset + 128) % 128 * 2
            val targetIndex = point * 2
            val dx = source[sourceIndex] - target[targetIndex]
            val dy = source[sourceIndex + 1] - target[targetIndex + 1]
            error += dy * dy + dx * dx
        }
        if (error < bestError) {
            bestOffset = offset
            bestError = error
        }
    }
    val aligned = FloatArray(source.size)
    for (index in aligned.indices) {
        // index / 2 is the point number and index % 2 picks x or y, with the same mapping the
        // search used. Example: direction −1 and bestOffset 5 put source point 5 first, then point
        // 4.
        val point = (index / 2 * direction + bestOffset + 128) % 128 * 2
        aligned[index] = source[index % 2 + point]
    }
    return aligned
}

/**
 * With both height and style given, creates or updates the tag state and refreshes at once. A
 * non-finite or non-positive height throws IllegalArgumentException. If either argument is null,
 * any existing state is torn down.
 */
fun applyComponentLineHeight(view: TextView, heightPx: Float?, style: LineHeightStyle?) {
    val state = view.getTag(R.id.native_component_line_height_state) as? ComponentLineHeightState
    if (heightPx != null && style != null) {
        require(heightPx.isFinite() && heightPx > 0f)
        val target = state ?: ComponentLineHeightState()
        (view.text as? Spannable)?.let { target.checkBufferOwnership(it) }
        if (state == null) {
            view.setTag(R.id.native_component_line_height_state, target)
        }
        target.heightPx = heightPx
        target.style = style
        // markDirty defeats the refresh fast path, which would otherwise skip rebuilding when the
        // buffer and spans still look intact.
        target.markDirty()
        refreshComponentLineHeight(view)
        return
    }
    // The tag is cleared first so that a refresh triggered by removing spans finds no state.
    // Clearing active and bumping revision make an in-flight refresh bail out at its active
    // checks. Spans are removed from the remembered buffer if it is still reachable, and also from
    // the current text when that is a different buffer.
    if (state != null) {
        val marker = state.marker
        view.setTag(R.id.native_component_line_height_state, null)
        val current = view.text as? Spannable
        state.active = false
        state.revision += 1L
        val owned = state.bufferRef?.get()
        if (owned != null) {
            val ownedSpan = state.ownedSpan
            owned.removeSpan(marker)
            if (ownedSpan != null) {
                owned.removeSpan(ownedSpan)
            }
        }
        if (current !== owned && current != null) {
            val ownedSpan = state.ownedSpan
            current.removeSpan(marker)
            if (ownedSpan != null) {
                current.removeSpan(ownedSpan)
            }
        }
        state.bufferRef = null
        state.ownedSpan = null
    }
}

/**
 * Shoelace sum over the 128 closed points. It returns twice the signed area, and alignedSource
 * uses only its sign. For a unit square traced (0,0), (1,0), (1,1), (0,1), the same sum would be
 * 2.
 */
fun area(points: FloatArray): Float {
    var sum = 0f
    for (index in 0 until 128) {
        val next = (index + 1) % 128
        val current = index * 2
        val following = next * 2
        sum += points[current] * points[following + 1] - points[following] * points[current + 1]
    }
    return sum
}

fun atMost(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.AT_MOST)

/**
 * Null text becomes an empty string and hides the view. The environment and palette casts throw
 * ClassCastException when they are other implementations.
 */
fun bindStatus(view: ParagraphView, text: String?, environment: NativeSettingsVisualEnvironment) {
    view.setText(text ?: "")
    view.visibility = if (text == null) View.GONE else View.VISIBLE
    val reverb = environment as ReverbEnvironment
    reverb.bindParagraphStyle(
        view,
        NativeTypographyRole.BODY_SMALL,
        (reverb.theme.palette as NativeColorScheme).onSurfaceVariant,
    )
}

/**
 * Each 8-bit channel is looked up in SrgbChannelTable.values and weighted 0.2126, 0.7152 and
 * 0.0722 for red, green and blue. The alpha byte is ignored.
 */
fun bufferSegmentSrgbLuminance(color: Int): Double {
    val table = SrgbChannelTable.values
    val red = table[(color ushr 16) and 0xff] * 0.2126
    val redGreen = table[(color ushr 8) and 0xff] * 0.7152 + red
    return table[color and 0xff] * 0.0722 + redGreen
}

fun cardExact(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

/**
 * The mapping goes by ordinal, so reordering the NativeChoiceSemantics constants changes the
 * roles. Any ordinal past 3 throws.
 */
fun choiceRole(semantics: NativeChoiceSemantics): ChoiceRole =
    when (semantics.ordinal) {
        0 -> ChoiceRole.Radio
        1 -> ChoiceRole.CheckBox
        2 -> ChoiceRole.Tab
        3 -> ChoiceRole.Button
        else -> throw NoWhenBranchMatchedException()
    }

/**
 * popupFill fills the first two colour slots. The grain value falls back to 0 when the scheme has
 * no surface preset.
 */
fun NativeAnchoredMenuRecipe.colors(scheme: NativeColorScheme): NativeMenuColors {
    val popupFill = scheme.popupFill
    return NativeMenuColors(
        popupFill,
        popupFill,
        scheme.onSurface,
        scheme.onSurfaceVariant,
        scheme.primary,
        scheme.surfacePreset?.foregroundGrain ?: 0f,
    )
}

/**
 * Lets the group itself take focus, including in touch mode, without drawing the default focus
 * highlight.
 */
fun configureNativeFocusParking(group: ViewGroup) {
    group.isFocusable = true
    group.isFocusableInTouchMode = true
    group.defaultFocusHighlightEnabled = false
}

/**
 * The chevron is drawn in the 24-unit viewport that fitCachedPathIcon scales by density: a
 * downward triangle through (6,9), (12,15) and (18,9). The returned MutatorMutex wraps the icon
 * view together with its setColorImmediately reference.
 */
fun createDropdownIcon(context: Context, color: Int): MutatorMutex {
    val density = context.resources.displayMetrics.density
    val drawable = CachedPathIconDrawable(density, color, false, null) {
        val path = Path()
        path.moveTo(6f, 9f)
        path.lineTo(12f, 15f)
        path.lineTo(18f, 9f)
        path.close()
        // 6 leaves out the second path and the stroke width, so the triangle is filled.
        NativePathIconMask(path, null, 6)
    }
    val view = NativeDecorativeIconView(context, drawable, color)
    // Only holds the pair: currentMutator is the icon view and mutex its colour setter.
    return MutatorMutex(view, view::setColorImmediately, 0.toByte())
}

/**
 * Recursively clears clipChildren from group downward. Root has its own clipping cleared but is
 * not descended into. If root is not in the subtree, the whole subtree is cleared, and recursion
 * depth equals the hierarchy depth.
 */
fun disableClippingUntil(group: ViewGroup, root: FloatingWindowRoot) {
    group.clipChildren = false
    if (group !== root) {
        for (index in 0 until group.childCount) {
            (group.getChildAt(index) as? ViewGroup)?.let { disableClippingUntil(it, root) }
        }
    }
}

/**
 * Reads hue in degrees from frame.left, chroma from frame.right and L* from tone, and returns an
 * opaque ARGB colour. Near-zero chroma, or L* outside 0.0001 to 99.9999, takes the achromatic
 * branch at the end. Otherwise Newton iteration on J is tried first; if that fails, the code
 * searches the RGB cube boundary at the target luminance for the colour whose hue brackets the
 * requested one.
 */
fun `dynamic31$neutralTone`(frame: PcmStereoFrame, tone: Float): Int {
    val hueDegrees = frame.left.toDouble()
    val chroma = frame.right.toDouble()
    val lstar = tone.toDouble()
    val yFromLinrgb = CamUtils.Y_FROM_LINRGB
    if (!(chroma < 0.0001) && !(lstar < 0.0001) && !(lstar > 99.9999)) {
        val sanitizedHue = hueDegrees % 360.0
        val hueRadians = Math.toRadians(if (sanitizedHue < 0.0) sanitizedHue + 360.0 else sanitizedHue)
        // Converts L* to relative luminance Y on a 0–100 scale. For L* 50, (66/116)³ × 100 ≈
        // 18.42.
        val y = if (lstar > 8.0) {
            ((lstar + 16.0) / 116.0).pow(3.0) * 100.0
        } else {
            lstar / 903.2962962962963 * 100.0
        }
        // Newton iterations on CAM16 lightness J until the luminance matches.
        var j = sqrt(y) * 11.0
        val viewing = Frame.Default
        val tInnerCoeff = 1.0 / (1.64 - 0.29.pow(viewing.n.toDouble())).pow(0.73)
        val p1 = (cos(hueRadians + 2.0) + 3.8) * 0.25 * 3846.153846153846 * viewing.nc * viewing.ncb
        val hueSin = sin(hueRadians)
        val hueCos = cos(hueRadians)
        var round = 0
        var solved = 0
        // Runs at most five rounds. Each round rebuilds linear RGB from J, the fixed chroma and
        // the hue, then takes the step j −= (Y(J) − Y)·J / (2·Y(J)). Round 4 skips the tolerance
        // test and accepts whatever in-gamut result it has. Every break leaves solved at 0, which
        // sends control to the bisection fallback.
        while (round < 5) {
            val jNormalized = j / 100.0
            val alpha = if (chroma == 0.0 || j == 0.0) 0.0 else chroma / sqrt(jNormalized)
            val t = (alpha * tInnerCoeff).pow(1.1111111111111112)
            val ac = jNormalized.pow(1.0 / viewing.c / viewing.z) * viewing.aw / viewing.nbb
            val gamma = (0.305 + ac) * 23.0 * t / (108.0 * t * hueSin + (11.0 * t * hueCos + 23.0 * p1))
            val a = gamma * hueCos
            val b = gamma * hueSin
            val p2 = ac * 460.0
            val rScaled = CamUtils.inverseChromaticAdaptation((288.0 * b + (451.0 * a + p2)) / 1403.0)
            val gScaled = CamUtils.inverseChromaticAdaptation((p2 - 891.0 * a - 261.0 * b) / 1403.0)
            val bScaled = CamUtils.inverseChromaticAdaptation((p2 - a * 220.0 - b * 6300.0) / 1403.0)
            val matrix = CamUtils.LINRGB_FROM_SCALED_DISCOUNT
            val redRow = matrix[0]
            val linR = redRow[2] * bScaled + (redRow[1] * gScaled + redRow[0] * rScaled)
            val greenRow = matrix[1]
            val linG = greenRow[2] * bScaled + (greenRow[1] * gScaled + greenRow[0] * rScaled)
            val blueRow = matrix[2]
            val linB = bScaled * blueRow[2] + (gScaled * blueRow[1] + rScaled * blueRow[0])
            if (linR < 0.0 || linG < 0.0 || linB < 0.0) break
            val fnj = yFromLinrgb[2] * linB + (yFromLinrgb[1] * linG + yFromLinrgb[0] * linR)
            if (fnj <= 0.0) break
            if (round != 4) {
                val difference = fnj - y
                if (!(abs(difference) < 0.002)) {
                    j -= difference * j / (fnj * 2.0)
                    round++
                    continue
                }
            }
            if (linR > 100.01 || linG > 100.01 || linB > 100.01) break
            // The 0xff alpha byte makes any packed result non-zero, so the solved != 0 test can
            // serve as the success flag.
            solved = (0xff shl 24) or
                ((CamUtils.delinearized(linR) and 0xff) shl 16) or
                ((CamUtils.delinearized(linG) and 0xff) shl 8) or
                (CamUtils.delinearized(linB) and 0xff)
            break
        }
        if (solved != 0) {
            return solved
        }
        // Find the RGB cube edge segment that brackets the requested hue.
        var left = doubleArrayOf(-1.0, -1.0, -1.0)
        var right = left
        var leftHue = 0.0
        var rightHue = 0.0
        var initialized = false
        var uncut = true
        for (edge in 0 until 12) {
            val kR = yFromLinrgb[0]
            val kG = yFromLinrgb[1]
            val kB = yFromLinrgb[2]
            val coordA = if (edge % 4 <= 1) 0.0 else 100.0
            val coordB = if (edge % 2 == 0) 0.0 else 100.0
            val mid = if (edge < 4) {
                val r = (y - kG * coordA - kB * coordB) / kR
                if (CamUtils.isBounded(r)) doubleArrayOf(r, coordA, coordB) else doubleArrayOf(-1.0, -1.0, -1.0)
            } else if (edge < 8) {
                val g = (y - kR * coordB - kB * coordA) / kG
                if (CamUtils.isBounded(g)) doubleArrayOf(coordB, g, coordA) else doubleArrayOf(-1.0, -1.0, -1.0)
            } else {
                val b = (y - kR * coordA - kG * coordB) / kB
                if (CamUtils.isBounded(b)) doubleArrayOf(coordA, coordB, b) else doubleArrayOf(-1.0, -1.0, -1.0)
            }
            if (!(mid[0] < 0.0)) {
                val midHue = CamUtils.hueOf(mid)
                if (!initialized) {
                    left = mid
                    right = mid
                    leftHue = midHue
                    rightHue = midHue
                    initialized = true
                } else if (uncut || CamUtils.areInCyclicOrder(leftHue, midHue, rightHue)) {
                    uncut = false
                    if (CamUtils.areInCyclicOrder(leftHue, hueRadians, midHue)) {
                        right = mid
                        rightHue = midHue
                    } else {
                        left = mid
                        leftHue = midHue
                    }
                }
            }
        }
        // Narrow the segment down along the critical planes of each axis.
        var lower = left
        var lowerHue = CamUtils.hueOf(lower)
        var upper = right
        for (axis in 0 until 3) {
            val lowerValue = lower[axis]
            val upperValue = upper[axis]
            if (lowerValue != upperValue) {
                var lowerPlane: Int
                val upperPlaneValue: Double
                if (lowerValue < upperValue) {
                    lowerPlane = floor(CamUtils.trueDelinearized(lowerValue) - 0.5).toInt()
                    upperPlaneValue = ceil(CamUtils.trueDelinearized(upper[axis]) - 0.5)
                } else {
                    lowerPlane = ceil(CamUtils.trueDelinearized(lowerValue) - 0.5).toInt()
                    upperPlaneValue = floor(CamUtils.trueDelinearized(upper[axis]) - 0.5)
                }
                var upperPlane = upperPlaneValue.toInt()
                for (iteration in 0 until 8) {
                    if (abs((upperPlane - lowerPlane).toDouble()) <= 1.0) break
                    val midPlane = floor((lowerPlane + upperPlane) / 2.0).toInt()
                    val midPlaneCoordinate = CamUtils.CRITICAL_PLANES[midPlane]
                    val source = lower[axis]
                    var t = upper[axis]
                    if (t != source) {
                        t = (midPlaneCoordinate - source) / (t - source)
                    }
                    val mid = doubleArrayOf(
                        (upper[0] - lower[0]) * t + lower[0],
                        (upper[1] - lower[1]) * t + lower[1],
                        (upper[2] - lower[2]) * t + lower[2],
                    )
                    val midHue = CamUtils.hueOf(mid)
                    if (CamUtils.areInCyclicOrder(lowerHue, hueRadians, midHue)) {
                        upperPlane = midPlane
                        upper = mid
                    } else {
                        lowerPlane = midPlane
                        lower = mid
                        lowerHue = midHue
                    }
                }
            }
        }
        // The midpoint of the final bracket is delinearized into the result.
        val midR = (lower[0] + upper[0]) / 2.0
        val midG = (lower[1] + upper[1]) / 2.0
        val midB = (lower[2] + upper[2]) / 2.0
        return (0xff shl 24) or
            ((CamUtils.delinearized(midR) and 0xff) shl 16) or
            ((CamUtils.delinearized(midG) and 0xff) shl 8) or
            (CamUtils.delinearized(midB) and 0xff)
    }
    // Achromatic colour straight from L*.
    val fy = (lstar + 16.0) / 116.0
    val yRelative = if (lstar > 8.0) fy * fy * fy else lstar / 903.2962962962963
    val fyCubed = fy * fy * fy
    val cubeInRange = fyCubed > 0.008856451679035631
    val xRelative = if (cubeInRange) fyCubed else lstar / 903.2962962962963
    val zRelative = if (!cubeInRange) lstar / 903.2962962962963 else fyCubed
    val whitePoint = CamUtils.WHITE_POINT_D65
    val x = xRelative * whitePoint[0]
    val y = yRelative * whitePoint[1]
    val z = zRelative * whitePoint[2]
    val matrix = CamUtils.XYZ_TO_SRGB
    val redRow = matrix[0]
    val linR = redRow[2] * z + (redRow[1] * y + redRow[0] * x)
    val greenRow = matrix[1]
    val linG = greenRow[2] * z + (greenRow[1] * y + greenRow[0] * x)
    val blueRow = matrix[2]
    val linB = blueRow[2] * z + (blueRow[1] * y + blueRow[0] * x)
    val red = CamUtils.delinearized(linR)
    val green = CamUtils.delinearized(linG)
    return (CamUtils.delinearized(linB) and 0xff) or
        ((red and 0xff) shl 16) or (0xff shl 24) or ((green and 0xff) shl 8)
}

fun exact(size: Int): Int =
    View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

/**
 * The fitted side equals the smaller of width and height, and the offsets centre it. Example:
 * density 2, 60×48 gives viewport 48, size 48, offsets 6 and 0. A non-positive dimension returns
 * an all-zero fit.
 */
fun fitCachedPathIcon(density: Float, width: Int, height: Int): CachedPathIconFit {
    if (width > 0 && height > 0) {
        val viewport = density * 24f
        val size = min(width / viewport, height / viewport) * viewport
        return CachedPathIconFit(
            size,
            size,
            ceil(size).toInt(),
            ceil(size).toInt(),
            ((width - size.roundToInt()) / 2f).roundToInt(),
            ((height - size.roundToInt()) / 2f).roundToInt(),
        )
    }
    return CachedPathIconFit(0f, 0f, 0, 0, 0, 0)
}

/**
 * Raises the minimum height to at least 48 and drops the minimum width to 0; every other recipe
 * field is copied unchanged.
 */
fun forMergedActions(recipe: NativeButtonRecipe): NativeButtonRecipe {
    val surface = recipe.surface
    return recipe.copy(
        surface = surface.copy(
            minimumHeightDp = maxOf(48, surface.minimumHeightDp),
            minimumWidthDp = 0,
        ),
    )
}

/**
 * The given alpha replaces the colour's own alpha before the colour is composited over background.
 */
@JvmName("from\$composite")
fun `from$composite`(background: Color, color: Int, alpha: Float): Int =
    Color(color).copy(alpha = alpha).compositeOver(background).toArgb()

/**
 * Maps a point from descendant-local coordinates to ancestor coordinates. At each level the view's
 * transform matrix is applied first, then its left/top position minus the parent's scroll is
 * added. The result is null for non-finite input, for a descendant that is not under ancestor (the
 * walk hits a non-View parent), or for a non-finite result.
 */
fun fromDescendant(ancestor: View, descendant: View, x: Float, y: Float): NativeMenuOrigin? {
    if (x.isFinite() && y.isFinite()) {
        val point = floatArrayOf(x, y)
        var current = descendant
        while (current !== ancestor) {
            val parent = current.parent as? View ?: return null
            current.matrix.mapPoints(point)
            point[0] += (current.left - parent.scrollX).toFloat()
            point[1] += (current.top - parent.scrollY).toFloat()
            current = parent
        }
        if (point[0].isFinite() && point[1].isFinite()) {
            return NativeMenuOrigin(point[0], point[1])
        }
        return null
    }
    return null
}

/**
 * Outer corners get 16 dp on the first and last edges, scaled down together when their sum exceeds
 * the short side. The gap is capped at max(density, shortSide / 2), and the inner radius, 16 dp
 * minus half the gap, is clamped to half the inner width and height and to at least zero. Example:
 * density 2, 100×40, both edges, gap 2 dp gives outer radii 20, gap 4, inner radius 18, and a
 * final flag of true.
 */
fun joinedGroupGeometry(
    width: Float,
    height: Float,
    density: Float,
    edges: NativeGroupEdges,
    gapDp: Float,
): JoinedGroupGeometry {
    val startRadius = if (edges.first) density * 16f else 0f
    val endRadius = if (edges.last) density * 16f else 0f
    val radiusSum = startRadius + endRadius
    val shortSide = min(width, height).coerceAtLeast(0f)
    // Scale the outer radii down when they don't fit the short side.
    val scale = if (radiusSum > shortSide && radiusSum > 0f) shortSide / radiusSum else 1f
    val first = startRadius * scale
    val last = endRadius * scale
    val gap = min(gapDp * density, max(density, shortSide / 2f))
    val halfGap = gap / 2f
    var innerRadius = density * 16f - halfGap
    val halfWidth = (width - halfGap - halfGap) / 2f
    if (innerRadius > halfWidth) {
        innerRadius = halfWidth
    }
    val halfHeight = (height - halfGap - halfGap) / 2f
    if (innerRadius > halfHeight) {
        innerRadius = halfHeight
    }
    return JoinedGroupGeometry(
        first,
        last,
        gap,
        halfGap,
        if (innerRadius < 0f) 0f else innerRadius,
        first + first <= width && last + last <= width && first + last <= height,
    )
}

/**
 * Builds discrete slider geometry: a handle 2 dp (compact) or 4 dp wide and 44 dp tall, a 16 dp
 * track, and a total height of at least 48 dp. Example: width 300, density 1, fraction 0.5 gives
 * trackWidth 296, handleOffset 8 + 140 = 148, handle x 148 in either direction, contentTop 2,
 * handle top 2 and track top 16.
 */
fun measure(
    width: Int,
    density: Float,
    fraction: Float,
    compact: Boolean,
    rtl: Boolean,
    style: NativeDiscreteSliderStyle,
): DiscreteSliderGeometry {
    val handleWidth = ((if (compact) 2f else 4f) * density).roundToInt()
    val handleHeight = (44f * density).roundToInt()
    val trackHeight = (16f * density).roundToInt()
    val trackWidth = (width - handleWidth).coerceAtLeast(0)
    val contentHeight = max(trackHeight, handleHeight)
    val height = max((density * 48f).roundToInt(), contentHeight)
    val contentTop = ((height - contentHeight) / 2f).roundToInt()
    val inset = trackHeight / 2
    // The ends sit flush with the track; stops in between keep clear of the rounded caps.
    val handleOffset = if (fraction == 0f || fraction == 1f) {
        (trackWidth * fraction).roundToInt()
    } else {
        inset + ((trackWidth - inset * 2) * fraction).roundToInt()
    }
    val halfHandle = handleWidth / 2
    return DiscreteSliderGeometry(
        width,
        height,
        contentTop,
        handleWidth,
        handleHeight,
        if (rtl) width - handleOffset - handleWidth else handleOffset,
        (contentHeight - handleHeight) / 2 + contentTop,
        if (rtl) width - halfHandle - trackWidth else halfHandle,
        (contentHeight - trackHeight) / 2 + contentTop,
        trackWidth,
        trackHeight,
    )
}

/**
 * The edge width falls back to 1 dp when the scheme has no surface preset.
 */
fun modalEdgeWidthDp(scheme: NativeColorScheme): Float =
    scheme.surfacePreset?.borderWidthDp ?: 1f

/**
 * Density must be finite and positive and both sizes non-negative, or IllegalArgumentException is
 * thrown. A zero width or height gives empty bounds with offsets at the centre; for example 0×40
 * gives offsets 0 and 20.
 */
fun nativeLayeredMarkBounds(density: Float, width: Int, height: Int): NativeLayeredMarkBounds {
    require(density.isFinite() && density > 0f && width >= 0 && height >= 0)
    if (width != 0 && height != 0) {
        val viewport = 108f * density / density * density
        val boundsWidth = width / viewport * viewport
        val boundsHeight = height / viewport * viewport
        return NativeLayeredMarkBounds(
            boundsWidth,
            boundsHeight,
            ceil(boundsWidth).toInt(),
            ceil(boundsHeight).toInt(),
            ((width - boundsWidth.roundToInt()) / 2f).roundToInt(),
            ((height - boundsHeight.roundToInt()) / 2f).roundToInt(),
        )
    }
    return NativeLayeredMarkBounds(0f, 0f, 0, 0, (width / 2f).roundToInt(), (height / 2f).roundToInt())
}

/**
 * Returns 0 when the visual size already meets the minimum. Otherwise it combines an integer half,
 * truncated toward zero, with a rounded float half. Example: 24 against 48 gives −12 + 12 = 0,
 * while 25 against 48 gives −11 + 12 = 1.
 */
fun nativeMinimumInteractiveVisualOffset(visualSize: Int, minimumSize: Int): Int {
    val touchSize = max(visualSize, minimumSize)
    val truncated = (visualSize - touchSize) / 2
    return ((touchSize - visualSize) / 2f).roundToInt() + truncated
}

/**
 * Replaces best only when the candidate is non-empty and has a strictly larger area, so ties keep
 * the earlier rectangle. best.element must already hold a Rect.
 */
fun `nativeSheetBackdropRegion$consider`(best: Ref.ObjectRef<Rect>, candidate: Rect) {
    if (!candidate.isEmpty) {
        val candidateArea = (candidate.bottom - candidate.top) * (candidate.right - candidate.left)
        val current = best.element
        if (candidateArea > (current.bottom - current.top) * (current.right - current.left)) {
            best.element = candidate
        }
    }
}

/**
 * Shrinks the sheet with progress, by up to 48 dp horizontally and 24 dp vertically; a zero or NaN
 * size keeps a scale of 1. Example: density 2, 400×600, progress 0.5 gives scaleX 0.88 and scaleY
 * 0.96. When top is above minimumTop, the overshoot becomes a vertical stretch (overshoot +
 * height) / height, which is returned together with its inverse. The pivot is −top for a top edge
 * and the sheet's bottom otherwise.
 */
fun nativeSheetPredictiveTransform(
    width: Float,
    height: Float,
    top: Float,
    minimumTop: Float,
    density: Float,
    progress: Float,
    edge: NativeDialogEdge,
): NativeSheetPredictiveTransform {
    val scaleX = if (!width.isNaN() && width != 0f) {
        1f - min(48f * density, width) * progress / width
    } else {
        1f
    }
    val scaleY = if (!height.isNaN() && height != 0f) {
        1f - min(24f * density, height) * progress / height
    } else {
        1f
    }
    val overshoot = if (top < minimumTop) minimumTop - top else 0f
    val stretch = if (height == 0f || !(overshoot > 0f)) 1f else (overshoot + height) / height
    val pivotY = if (edge == NativeDialogEdge.TOP) -top else top + height
    return NativeSheetPredictiveTransform(
        scaleX,
        scaleY,
        pivotY,
        if (scaleY == 0f) 1f else scaleX / scaleY,
        stretch,
        1f / stretch,
    )
}

/**
 * left is measured from the start edge and is mirrored against the group width in RTL. The child
 * must already be measured. Example: width 300, left 10, child width 100 gives x 190.
 */
fun placeTileLogical(group: ViewGroup, child: View, left: Int, top: Int) {
    val x = if (group.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
        group.width - left - child.measuredWidth
    } else {
        left
    }
    child.layout(x, top, x + child.measuredWidth, top + child.measuredHeight)
}

/**
 * Non-finite or non-positive input gives 0. Values above roundUpAbove round up and the rest are
 * truncated; with a threshold of 10, 9.4 gives 9 and 10.2 gives 11. The result is capped at
 * Int.MAX_VALUE.
 */
fun rangeDurationWheelDisplaySeconds(seconds: Double, roundUpAbove: Double): Int {
    if (!seconds.isFinite() || seconds <= 0.0) {
        return 0
    }
    val rounded = if (seconds > roundUpAbove) ceil(seconds) else floor(seconds)
    return rounded.coerceAtMost(Int.MAX_VALUE.toDouble()).toInt()
}

/**
 * Returns the sorted multiples of step from 0 to the limit, plus the limit itself when
 * includeMaximum is set and it is not a multiple, plus the selected value when it is not already
 * present. Example: step 5, maximum 12, selected 7, includeMaximum true gives [0, 5, 7, 10, 12]. A
 * selected value above the limit is appended at the end. The require bounds steps so that the
 * array size plus up to two extra entries cannot overflow.
 */
fun rangeDurationWheelValues(step: Int, maximum: Int, selected: Int, includeMaximum: Boolean): IntArray {
    require(step > 0)
    val limit = maximum.coerceAtLeast(0)
    val value = selected.coerceAtLeast(0)
    val steps = limit / step
    require(steps <= Int.MAX_VALUE - 3)
    val stepCount = steps + 1
    val includesLimit = includeMaximum && limit % step != 0
    // The selected value gets its own entry unless it already lands on one.
    val insertsValue = !(value <= limit && value % step == 0 || includesLimit && value == limit)
    val baseSize = stepCount + if (includesLimit) 1 else 0
    val values = IntArray(baseSize + if (insertsValue) 1 else 0)
    for (index in 0 until stepCount) {
        values[index] = index * step
    }
    if (includesLimit) {
        values[stepCount] = limit
    }
    if (insertsValue) {
        val insertAt = if (value > limit) baseSize else value / step + 1
        System.arraycopy(values, insertAt, values, insertAt + 1, baseSize - insertAt)
        values[insertAt] = value
    }
    return values
}

/**
 * Does nothing without tag state. Non-Spannable text is first replaced by a spannable copy, and
 * the tag is checked again afterward because setText can run callbacks that clear or replace the
 * state.
 */
fun refreshComponentLineHeight(view: TextView) {
    val state = view.getTag(R.id.native_component_line_height_state) as? ComponentLineHeightState ?: return
    val marker = state.marker
    val text = view.text
    if (text !is Spannable) {
        view.setText(SpannableString(text ?: ""), TextView.BufferType.SPANNABLE)
    }
    if (view.getTag(R.id.native_component_line_height_state) !== state) return
    val buffer = view.text as? Spannable ?: return
    var layoutChanged = false
    if (state.active) {
        // The refreshing flag keeps span callbacks that fire during this pass from starting a
        // nested rebuild.
        if (state.refreshing) {
            // Re-entrant refresh from a span callback: pick it up on the next pass.
            state.markDirty()
        } else {
            state.refreshing = true
            try {
                layoutChanged = run refresh@{
                    val bufferChanged = state.bufferRef?.get() !== buffer
                    val ownedSpan = state.ownedSpan
                    // Fast path: the buffer is unchanged, nothing is dirty, and both the marker
                    // and the owned span cover the whole text as INCLUSIVE_INCLUSIVE.
                    if (!bufferChanged && !state.dirty && ownedSpan != null &&
                        buffer.getSpanStart(ownedSpan) == 0 &&
                        buffer.getSpanEnd(ownedSpan) == buffer.length &&
                        buffer.getSpanFlags(ownedSpan) == Spanned.SPAN_INCLUSIVE_INCLUSIVE &&
                        buffer.getSpanStart(marker) == 0 &&
                        buffer.getSpanEnd(marker) == buffer.length &&
                        buffer.getSpanFlags(marker) == Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    ) {
                        return@refresh false
                    }
                    // The spans returned here are removed below, ChangeMarker instances first.
                    // After every mutation the active flag is checked again, because span watchers
                    // can tear the state down re-entrantly.
                    val foreign = state.checkBufferOwnership(buffer)
                    if (bufferChanged) {
                        val previous = state.bufferRef?.get()
                        if (previous != null) {
                            val previousSpan = state.ownedSpan
                            previous.removeSpan(marker)
                            if (previousSpan != null) {
                                previous.removeSpan(previousSpan)
                            }
                        }
                        if (!state.active) return@refresh false
                        state.bufferRef = WeakReference(buffer)
                        state.markDirty()
                    }
                    val revision = state.revision
                    buffer.setSpan(marker, 0, buffer.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    if (!state.active) return@refresh false
                    for (index in 0 until foreign.size) {
                        val metadata = foreign[index]
                        if (metadata is ChangeMarker) {
                            buffer.removeSpan(metadata)
                        }
                        if (!state.active) return@refresh false
                    }
                    for (index in 0 until foreign.size) {
                        val metadata = foreign[index]
                        if (metadata !is ChangeMarker) {
                            buffer.removeSpan(metadata)
                        }
                        if (!state.active) return@refresh false
                    }
                    if (ownedSpan != null) {
                        buffer.removeSpan(ownedSpan)
                    }
                    if (!state.active) return@refresh false
                    state.checkBufferOwnership(buffer)
                    val length = buffer.length
                    // The span end is the text length, or length + 1 when the text is empty or
                    // ends in a newline. For example, "ab" gives 2, "ab\n" gives 4 and "" gives 1.
                    val end = if (length != 0 && buffer[length - 1] != '\n') length else length + 1
                    val span = OwnedLineHeightSpan(state, state.heightPx, end, state.style)
                    state.ownedSpan = span
                    buffer.setSpan(span, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    if (!state.active) {
                        buffer.removeSpan(span)
                        return@refresh false
                    }
                    // Reports a change, and keeps the state dirty for the next pass, only when the
                    // revision or the buffer length moved during this pass; only then is layout
                    // requested.
                    val changed = !(state.revision == revision && buffer.length == length)
                    state.dirty = changed
                    changed
                }
            } finally {
                // Resetting in finally keeps a throwing span callback from leaving every later
                // refresh stuck on the dirty-marking branch.
                state.refreshing = false
            }
        }
    }
    if (layoutChanged) {
        view.requestLayout()
    }
}

/**
 * Null throws NullPointerException through !!, and a value outside [0, 1], including NaN, throws
 * IllegalArgumentException.
 */
fun requireSurfaceSettings(firstFraction: Float?, secondFraction: Float?) {
    require(firstFraction!! in 0f..1f)
    require(secondFraction!! in 0f..1f)
}

/**
 * Uses PathMeasure with forceClosed set and places 128 points at equal arc-length steps from each
 * contour's start. The step loop stops one step short of the closing point. At least one array is
 * always returned, because the body runs before nextContour is checked.
 */
fun sampleContours(path: Path): ArrayList<FloatArray> {
    val measure = PathMeasure(path, true)
    val position = FloatArray(2)
    val contours = ArrayList<FloatArray>(3)
    // 128 evenly spaced points per contour, stored as x/y pairs.
    do {
        val samples = FloatArray(256)
        for (index in 0 until 128) {
            measure.getPosTan(measure.length * index / 128f, position, null)
            val offset = index * 2
            samples[offset] = position[0]
            samples[offset + 1] = position[1]
        }
        contours.add(samples)
    } while (measure.nextContour())
    return contours
}

/**
 * Alpha is clamped to [0, 1] and rounded half up into the top byte, replacing the colour's alpha;
 * 0.5 gives 128. srgbColorWithAlpha works the same way.
 */
fun sheetColorWithAlpha(alpha: Float, color: Int): Int =
    ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (color and 0xffffff)

/**
 * Builds a white mask whose alpha follows the drain weight: 89 at progress 0, rising to 255 from
 * progress 0.7 on.
 */
fun silenceBlobDrainMaskColor(progress: Float): Int =
    ((silenceBlobDrainWeight(progress) * 255f).roundToInt() shl 24) or 0xffffff

/**
 * A smoothstep over progress / 0.7, mapped to the range 0.35..1. Progress 0.35 gives t 0.5 and a
 * weight of 0.675.
 */
fun silenceBlobDrainWeight(progress: Float): Float {
    val t = (progress / 0.7f).coerceIn(0f, 1f)
    return (3f - t * 2f) * (0.65f * t * t) + 0.35f
}

/**
 * Each channel moves 42% toward the Rec. 709 luminance and is then scaled to 72%, while alpha is
 * kept. Example: pure red 255, 0, 0 has luminance ≈ 54.2 and becomes 123, 16, 16.
 */
fun silenceBlobMutedColor(color: Int): Int {
    fun channel(luminance: Double, component: Int): Int {
        val value = component.toDouble()
        return (((luminance - value) * 0.42 + value) * 0.72).roundToInt().coerceIn(0, 255)
    }

    val red = (color ushr 16) and 0xff
    val green = (color ushr 8) and 0xff
    val blue = color and 0xff
    val luminance = blue * 0.0722 + (green * 0.7152 + red * 0.2126)
    return (color and 0xffffff.inv()) or
        (channel(luminance, red) shl 16) or
        (channel(luminance, green) shl 8) or
        channel(luminance, blue)
}

/**
 * Negative input counts as 0; 3725 splits into 1 h, 2 min, 5 s.
 */
fun splitRangeDurationWheelSeconds(seconds: Int): RangeDurationWheelTimeParts {
    val total = seconds.coerceAtLeast(0)
    return RangeDurationWheelTimeParts(total / 3600, total % 3600 / 60, total % 60)
}

fun srgbColorWithAlpha(alpha: Float, color: Int): Int =
    ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or (color and 0xffffff)

/**
 * The polite live region lets accessibility services announce status text changes without
 * interrupting current speech.
 */
fun tileStatus(context: Context, text: String, environment: NativeSettingsVisualEnvironment): ParagraphView {
    val reverb = environment as ReverbEnvironment
    val view = reverb.paragraph(
        context,
        text,
        NativeTypographyRole.BODY_SMALL,
        (reverb.theme.palette as NativeColorScheme).onSurfaceVariant,
    )
    view.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    return view
}

/**
 * Computes 3t² − 2t³ without clamping t; 0.25 gives 0.15625.
 */
fun waveformSmoothStep(t: Float): Float = (3f - t * 2f) * (t * t)

/**
 * Alpha is not clamped here; 0.5 gives round(127.5) = 128.
 */
fun withAlpha(alpha: Float, color: Int): Int =
    ((alpha * 255f).roundToInt() shl 24) or (color and 0xffffff)

/**
 * Picks the dark or light level, scales and rounds it, and caps it at 255. Example: darkLevel 200
 * with scale 1.5 gives 300, capped to 255, so the result is opaque white.
 */
fun `withDarkSurfaces$foreground`(
    dark: Boolean,
    scale: Float,
    first: Int,
    second: Int,
    third: Int,
    fourth: Int,
    darkLevel: Int,
    lightLevel: Int,
): Int {
    val level = ((if (dark) darkLevel else lightLevel) * scale).roundToInt()
    return `withDarkSurfaces$tone`(first, second, third, fourth, if (level > 255) 255 else level)
}

/**
 * Puts level into all three colour channels under a 0xff alpha, giving an opaque grey.
 */
fun `withDarkSurfaces$tone`(first: Int, second: Int, third: Int, fourth: Int, level: Int): Int =
    (0xff shl 24) or (level shl 16) or (level shl 8) or level
