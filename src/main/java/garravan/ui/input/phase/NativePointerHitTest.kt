/*
 * Hit-tests pointers against a tree of layouts, and provides the coordinate and event helpers that
 * this testing needs. nativePointerHitPathHit recurses through a layout and its children, pushing
 * nodes and their scores onto the parallel lists path and scores. pathSize marks the last entry
 * that belongs to enclosing scopes, and it is restored after every level. nativePointerHitPathBest
 * reads only the entries past that mark, so each layout competes only with its own subtree and
 * with earlier siblings. A near-miss is ranked by nativeMinimumTouchDistance.
 * nativeViewMatrixToWindow builds a view-to-window matrix, and nativePointerSubset splits a
 * MotionEvent by pointer id.
 */
package garravan.ui.input.phase

import android.graphics.Matrix
import android.os.Build
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.max
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import app.garravan.reverb.NativePointerHitScore

/**
 * This is the starting value in nativePointerHitPathBest, so a scope with no entries yields an
 * infinite, out-of-layer score.
 */
@JvmField
val noPointerHitScore = NativePointerHitScore(Float.POSITIVE_INFINITY, false)

// Squared distance to the bounds while the point lies inside the enlarged minimum touch target,
// otherwise infinity.
fun nativeMinimumTouchDistance(point: Offset, size: Size, minimumTouchTarget: Size): Float {
    val pointX = Float.fromBits((point.packedValue shr 32).toInt())
    val pointY = Float.fromBits((point.packedValue and 0xffffffffL).toInt())
    val sizeX = Float.fromBits((size.packedValue shr 32).toInt())
    val sizeY = Float.fromBits((size.packedValue and 0xffffffffL).toInt())
    val targetX = Float.fromBits((minimumTouchTarget.packedValue shr 32).toInt())
    val targetY = Float.fromBits((minimumTouchTarget.packedValue and 0xffffffffL).toInt())
    // For example, with a 30x60 size and a 48x48 target, halfX is 9 and halfY is 0. The point (-5,
    // 10) gives dx 5 and dy 0, so the result is 25, while (-10, 10) exceeds halfX and yields
    // infinity. A point inside the size yields 0.
    if (sizeX >= targetX && sizeY >= targetY) return Float.POSITIVE_INFINITY
    val halfX = max(0f, (targetX - sizeX) / 2f)
    val halfY = max(0f, (targetY - sizeY) / 2f)
    val dx = max(0f, if (pointX < 0f) -pointX else pointX - sizeX)
    val dy = max(0f, if (pointY < 0f) -pointY else pointY - sizeY)
    if (!(halfX > 0f) && !(halfY > 0f) || !(dx <= halfX) || !(dy <= halfY)) return Float.POSITIVE_INFINITY
    return dy * dy + dx * dx
}

/**
 * Requires every bit of the mouse or touchpad source constant, not just a shared class bit.
 */
fun nativeMouseSource(source: Int): Boolean =
    (source and InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE ||
        (source and InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD

fun nativePointerHitPathHit(
    eventPosition: Offset,
    eventPointerCount: Int,
    pathSize: Ref.IntRef,
    scores: ArrayList<NativePointerHitScore>,
    path: ArrayList<NativeViewPhasePointerNode>,
    layout: NativeViewPointerHitLayout,
    measureDistance: Boolean,
) {
    // Unplaced layouts contribute nothing, and neither do their children.
    if (!layout.placed) return
    val localPosition = layout.screenToLocal(eventPosition)
    val localX = Float.fromBits((localPosition.packedValue shr 32).toInt())
    val localY = Float.fromBits((localPosition.packedValue and 0xffffffffL).toInt())
    // A position that does not map to finite local coordinates cannot hit this layout or its
    // subtree.
    if (!localX.isFinite() || !localY.isFinite()) return
    val insideLayer = layout.withinLayerBounds(localPosition)
    // The minimum touch extension applies only to single-pointer events.
    val touchDistance = if (eventPointerCount == 1) {
        nativeMinimumTouchDistance(localPosition, layout.size, layout.minimumTouchTarget)
    } else {
        Float.POSITIVE_INFINITY
    }
    // Outside the layer, a near-miss continues only if no in-layer score exists in scope and the
    // best distance so far is strictly larger. For example, a best of 16 against a touchDistance
    // of 9 continues, while 9 against 16 returns.
    if (!insideLayer) {
        if (!touchDistance.isFinite()) return
        val bestInScope = nativePointerHitPathBest(pathSize, scores)
        val order = if (bestInScope.inLayer) -1 else bestInScope.distance.compareTo(touchDistance)
        if (order <= 0) return
    }
    // Distance measuring reaches children only while every ancestor contains the point.
    val nextMeasureDistance = measureDistance && insideLayer
    val insideSize = localX >= 0f && localY >= 0f &&
        localX < Float.fromBits((layout.size.packedValue shr 32).toInt()) &&
        localY < Float.fromBits((layout.size.packedValue and 0xffffffffL).toInt())
    // A direct hit is marked with distance -1, which nativePointerHitPathBest treats as final when
    // it is in-layer.
    val currentDistance = if (insideLayer && insideSize) -1f
    else touchDistance
    val currentScore = NativePointerHitScore(currentDistance, nextMeasureDistance)
    val nodes = layout.nodes
    // A near-miss attaches only when its score compares better than everything already recorded in
    // scope.
    val attach = nodes.isNotEmpty() &&
        (insideLayer && insideSize ||
            touchDistance.isFinite() &&
            nativePointerHitPathBest(pathSize, scores).compareTo(currentScore) > 0)
    // Each call pushes the node at index if it attaches, then recurses, so the layout's nodes nest
    // one inside another. Once all nodes are pushed, its children are visited with pathSize
    // pointing past them.
    fun snapshot(index: Int) {
        if (index == nodes.size) {
            val scopeStart = pathSize.element
            for (child in layout.childrenInHitOrder) {
                nativePointerHitPathHit(
                    eventPosition,
                    eventPointerCount,
                    pathSize,
                    scores,
                    path,
                    child,
                    nextMeasureDistance,
                )
                val childScore = nativePointerHitPathBest(pathSize, scores)
                // A child hit directly inside its layer stops the sibling search unless it shares
                // with siblings. When it shares, the mark moves to the last entry so that later
                // siblings neither truncate nor compete with its entries.
                if (childScore.inLayer && childScore.distance < 0f) {
                    if (!child.shareWithSiblings) break
                    pathSize.element = path.size - 1
                }
            }
            pathSize.element = scopeStart
        } else {
            if (attach) {
                val node = nodes[index]
                val scopeStart = pathSize.element
                // Drops entries left by an earlier sibling branch, so a later sibling that
                // attaches replaces them.
                while (path.size > pathSize.element + 1) {
                    path.removeAt(path.lastIndex)
                    scores.removeAt(scores.lastIndex)
                }
                path.add(node)
                scores.add(currentScore)
                pathSize.element += 1
                snapshot(index + 1)
                pathSize.element = scopeStart
            } else {
                snapshot(index + 1)
            }
        }
    }
    snapshot(0)
}

fun nativePointerHitPathBest(
    pathSize: Ref.IntRef,
    scores: ArrayList<NativePointerHitScore>,
): NativePointerHitScore {
    // Stops at the first in-layer score with a negative distance; otherwise it keeps the
    // lowest-comparing score.
    var best = noPointerHitScore
    for (index in pathSize.element + 1 until scores.size) {
        val score = scores[index]
        if (score.compareTo(best) < 0) best = score
        if (best.inLayer && best.distance < 0f) break
    }
    return best
}

/**
 * Recurses to the top ancestor first, then pre-applies each view's position, scroll and own matrix
 * on the way back down. A local point is therefore mapped through the view, then its ancestors.
 * The top view uses its window location instead of left and top; parentOffset is scratch.
 */
fun calculateLegacy(matrix: Matrix, view: View, parentOffset: IntArray) {
    val parent = view.getParent()
    if (parent is View) {
        calculateLegacy(matrix, parent, parentOffset)
        matrix.preTranslate(-view.getScrollX().toFloat(), -view.getScrollY().toFloat())
        matrix.preTranslate(view.left.toFloat(), view.top.toFloat())
    } else {
        view.getLocationInWindow(parentOffset)
        val dx = -view.getScrollX().toFloat()
        val dy = -view.getScrollY().toFloat()
        matrix.preTranslate(dx, dy)
        matrix.preTranslate(parentOffset[0].toFloat(), parentOffset[1].toFloat())
    }
    if (!view.getMatrix().isIdentity) matrix.preConcat(view.getMatrix())
}

fun nativeViewMatrixToWindow(matrix: Matrix, root: View, rootCaptureOffset: IntArray) {
    matrix.reset()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // For example, a window at screen (0, 63) whose top view sits at window (0, 0) is shifted
        // by (0, -63). rootCaptureOffset is overwritten as scratch.
        root.transformMatrixToGlobal(matrix)
        var pathRoot = root
        while (pathRoot.getParent() is View) {
            pathRoot = pathRoot.getParent() as View
        }
        // The global matrix maps to screen coordinates; shift it back into window coordinates.
        pathRoot.getLocationOnScreen(rootCaptureOffset)
        val rootCaptureScreenX = rootCaptureOffset[0]
        val rootCaptureScreenY = rootCaptureOffset[1]
        pathRoot.getLocationInWindow(rootCaptureOffset)
        val rootCaptureWindowX = rootCaptureOffset[0]
        val rootCaptureWindowY = rootCaptureOffset[1]
        matrix.postTranslate(
            (rootCaptureWindowX - rootCaptureScreenX).toFloat(),
            (rootCaptureWindowY - rootCaptureScreenY).toFloat(),
        )
    } else {
        calculateLegacy(matrix, root, rootCaptureOffset)
    }
}

// Copies the event, keeping only the pointers whose ids are set in [pointerMask].
fun MotionEvent.nativePointerSubset(pointerMask: Int): MotionEvent {
    var availableMask = 0
    for (pointerIndex in 0 until pointerCount) {
        // Builds a bitmask of the pointer ids present, so ids must fit in an Int's 32 bits.
        availableMask = availableMask or (1 shl getPointerId(pointerIndex))
    }
    // An empty mask, or one naming an absent id, throws IllegalArgumentException.
    require(
        pointerMask != 0 &&
            (pointerMask and availableMask) == pointerMask,
    )
    // When every pointer is kept, a plain copy is returned.
    if (pointerMask == availableMask) return MotionEvent.obtain(this)

    val pointerIndices = IntArray(pointerCount)
    var pointerSubsetCount = 0
    for (pointerIndex in 0 until pointerCount) {
        if ((pointerMask and (1 shl getPointerId(pointerIndex))) != 0) {
            pointerIndices[pointerSubsetCount++] = pointerIndex
        }
    }
    val pointerIndexSubset = pointerIndices.copyOf(pointerSubsetCount)

    // Sample indices below historySize read historical coordinates, and historySize itself reads
    // the current sample. The same coordinate objects are refilled for each sample.
    fun copyPointerCoords(sampleIndex: Int, pointerCoords: Array<MotionEvent.PointerCoords?>) {
        for (subsetIndex in pointerIndexSubset.indices) {
            if (sampleIndex < historySize) {
                getHistoricalPointerCoords(
                    pointerIndexSubset[subsetIndex],
                    sampleIndex,
                    pointerCoords[subsetIndex],
                )
            } else {
                getPointerCoords(pointerIndexSubset[subsetIndex], pointerCoords[subsetIndex])
            }
        }
    }

    val pointerProperties = arrayOfNulls<MotionEvent.PointerProperties>(pointerSubsetCount)
    for (subsetIndex in 0 until pointerSubsetCount) {
        val pointerProperties0 = MotionEvent.PointerProperties()
        getPointerProperties(pointerIndexSubset[subsetIndex], pointerProperties0)
        pointerProperties[subsetIndex] = pointerProperties0
    }
    val pointerCoords = arrayOfNulls<MotionEvent.PointerCoords>(pointerSubsetCount)
    for (subsetIndex in 0 until pointerSubsetCount) {
        pointerCoords[subsetIndex] = MotionEvent.PointerCoords()
    }
    copyPointerCoords(0, pointerCoords)
    // The copy starts at the oldest sample as ACTION_MOVE, and the real action is set only after
    // all batches are added.
    val firstSampleTime = if (historySize > 0) getHistoricalEventTime(0) else getEventTime()
    val subsetEvent = MotionEvent.obtain(
        getDownTime(),
        firstSampleTime,
        MotionEvent.ACTION_MOVE,
        pointerSubsetCount,
        pointerProperties,
        pointerCoords,
        getMetaState(),
        getButtonState(),
        getXPrecision(),
        getYPrecision(),
        getDeviceId(),
        getEdgeFlags(),
        getSource(),
        getFlags(),
    )
    try {
        for (sampleIndex in 1..historySize) {
            copyPointerCoords(sampleIndex, pointerCoords)
            val sampleTime =
                if (sampleIndex < historySize) getHistoricalEventTime(sampleIndex) else getEventTime()
            subsetEvent.addBatch(sampleTime, pointerCoords, getMetaState())
        }
        val action = getAction()
        val flags = getFlags()
        require(pointerIndexSubset.isNotEmpty())
        val actionCode = action and MotionEvent.ACTION_MASK
        // For example, with ids 0, 1 and 2 at indices 0, 1 and 2, mask 0b110 keeps indices 1 and
        // 2, so a POINTER_UP at index 2 becomes POINTER_UP at subset index 1. Mask 0b100 keeps one
        // pointer, which yields UP, or CANCEL if the canceled flag is set. A pointer action on an
        // excluded pointer becomes MOVE.
        subsetEvent.setAction(
            if (actionCode != MotionEvent.ACTION_POINTER_DOWN && actionCode != MotionEvent.ACTION_POINTER_UP) action
            else {
                val pointerIndex = (action and MotionEvent.ACTION_POINTER_INDEX_MASK) ushr
                    MotionEvent.ACTION_POINTER_INDEX_SHIFT
                val pointerSubsetIndex = pointerIndexSubset.indexOf(pointerIndex)
                if (pointerSubsetIndex < 0) {
                    MotionEvent.ACTION_MOVE
                } else if (pointerIndexSubset.size > 1) {
                    actionCode or
                        (pointerSubsetIndex shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                } else {
                    when (actionCode) {
                        MotionEvent.ACTION_POINTER_DOWN -> MotionEvent.ACTION_DOWN
                        else -> if ((flags and
                                MotionEvent.FLAG_CANCELED) != 0
                        ) {
                            MotionEvent.ACTION_CANCEL
                        } else {
                            MotionEvent.ACTION_UP
                        }
                    }
                }
            },
        )
        return subsetEvent
    } catch (throwable: Throwable) {
        // The obtained event is recycled on any failure before rethrowing, so it is not left
        // allocated.
        subsetEvent.recycle()
        throw throwable
    }
}
