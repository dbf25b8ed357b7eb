/*
 * Hit-tests a pointer against a tree of hit layouts and collects the winning path of pointer
 * nodes. nativePointerHit walks the layouts depth first and keeps the chosen path in result, with
 * a parallel scores list and parentPathIndex marking the end of the path above the current layout.
 * A direct in-layer hit scores -1, and a near miss within the enlarged minimum touch target scores
 * its squared distance. nativePointerHitPathBest then compares candidates against scores already
 * found below the parent.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref
import kotlin.math.max

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout

/**
 * Starting value for comparisons: infinite distance and not in the layer.
 */
private val noPointerHitScore = NativePointerHitScore(Float.POSITIVE_INFINITY, false)

// Squared distance to the node when the position lies inside the enlarged
// minimum touch target, otherwise infinity.
internal fun nativeMinimumTouchDistance(
    position: Offset,
    size: Size,
    target: Size
): Float {
    // A node at least as large as the target in both dimensions gets no slop.
    if (size.width >= target.width && size.height >= target.height) return Float.POSITIVE_INFINITY
    // Slop is half the shortfall on each side; for size 20x40 and target 48x48 it is 14
    // horizontally and 4 vertically.
    val horizontalSlop = max(0f, (target.width - size.width) / 2f)
    val verticalSlop = max(0f, (target.height - size.height) / 2f)
    // Distance outside the bounds on each axis, zero inside. With the sizes above, position (-10,
    // 42) gives 10 and 2, both within slop, so the result is 100 + 4 = 104.
    val horizontalDistance = max(0f, if (position.x < 0f) -position.x else position.x - size.width)
    val verticalDistance = max(0f, if (position.y < 0f) -position.y else position.y - size.height)
    if (!(horizontalSlop > 0f || verticalSlop > 0f) || !(horizontalDistance <= horizontalSlop) ||
        !(verticalDistance <= verticalSlop)) return Float.POSITIVE_INFINITY
    return horizontalDistance * horizontalDistance + verticalDistance * verticalDistance
}

// Lowest score below the parent path index; a direct in-layer hit ends the search.
private fun nativePointerHitPathBest(
    parentPathIndex: Ref.IntRef,
    scores: ArrayList<NativePointerHitScore>
): NativePointerHitScore {
    var best = noPointerHitScore
    // Only entries after the parent path index belong to the current search level.
    var index = parentPathIndex.element + 1
    while (index < scores.size) {
        if (scores[index] < best) best = scores[index]
        if (best.inLayer && best.distance < 0f) return best
        index++
    }
    return best
}

internal fun nativePointerHit(
    position: Offset,
    pointerType: Int,
    parentPathIndex: Ref.IntRef,
    scores: ArrayList<NativePointerHitScore>,
    result: ArrayList<NativeViewPhasePointerNode>,
    layout: NativeViewPointerHitLayout,
    inputTargetsRequired: Boolean
) {
    if (!layout.placed) return
    val local = layout.screenToLocal(position)
    // A position that cannot be mapped into this layout ends the search here.
    if (!local.x.isFinite() || !local.y.isFinite()) return
    val inLayer = layout.withinLayerBounds(local)
    // Only touch pointers (type 1) get minimum touch target slop.
    val minimumDistance = if (pointerType == 1) {
        nativeMinimumTouchDistance(local, layout.size, layout.minimumTouchTarget)
    } else {
        Float.POSITIVE_INFINITY
    }
    // Outside the layer, only a finite slop distance that beats every
    // score found so far keeps this layout in the search.
    if (!inLayer) {
        if (!minimumDistance.isFinite()) return
        val best = nativePointerHitPathBest(parentPathIndex, scores)
        // An in-layer best, or a best that is equally close or closer, wins over this near miss.
        if (best.inLayer || best.distance.compareTo(minimumDistance) <= 0) return
    }
    // Once a layout misses its layer, its whole subtree no longer requires input targets.
    val pathTargetsRequired = inputTargetsRequired && inLayer
    val intrinsic = local.x >= 0f && local.y >= 0f &&
        local.x < layout.size.width && local.y < layout.size.height
    // -1 is below any squared distance, so a direct hit beats every near miss.
    val score = NativePointerHitScore(
        if (inLayer && intrinsic) -1f
        else minimumDistance,
        pathTargetsRequired
    )
    // Nodes join the path on a direct hit or when the slop score beats the best so far.
    val modifiers = layout.nodes
    val descendToModifiers = if (modifiers.isEmpty()) false
    else if (inLayer && intrinsic) true
    else minimumDistance.isFinite() &&
        nativePointerHitPathBest(parentPathIndex, scores) > score
    // Recurses over the nodes in order; after the last one, the children are searched with the
    // path ending at the last node added.
    fun modifiers(index: Int) {
        if (index == modifiers.size) {
            val parent = parentPathIndex.element
            for (child in layout.childrenInHitOrder) {
                nativePointerHit(
                    position,
                    pointerType,
                    parentPathIndex,
                    scores,
                    result,
                    child,
                    pathTargetsRequired
                )
                val best = nativePointerHitPathBest(parentPathIndex, scores)
                // A child with a direct hit stops the sibling search, unless one of its attached
                // nodes shares with siblings; then the index moves past its entries, so later
                // siblings append instead of replacing them.
                if (best.inLayer && best.distance < 0f &&
                    child.nodes.any { it.attached && it.shareWithSiblings }) {
                    parentPathIndex.element = result.size - 1
                } else if (best.inLayer && best.distance < 0f) break
            }
            parentPathIndex.element = parent
            return
        }
        if (descendToModifiers) {
            val node = modifiers[index]
            val parent = parentPathIndex.element
            // Drops entries left by a sibling searched earlier, so that before this node is added
            // the path holds only this layout's ancestors.
            while (result.size > parentPathIndex.element + 1) {
                result.removeAt(result.size - 1)
                scores.removeAt(scores.size - 1)
            }
            result += node
            scores += score
            parentPathIndex.element++
            modifiers(index + 1)
            // Restoring the index lets a later sibling overwrite this branch, while its entries
            // stay in result if none does.
            parentPathIndex.element = parent
        } else {
            // The node is skipped, but the children are still hit-tested.
            modifiers(index + 1)
        }
    }
    modifiers(0)
}
