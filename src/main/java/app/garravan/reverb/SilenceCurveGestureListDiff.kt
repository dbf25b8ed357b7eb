/*
 * Replays list diffs into an adapter through the fields of a SilenceCurveGesture:
 * dispatchUpdatesTo reuses the same fields to walk DiffUtil diagonals and status arrays, emitting
 * batched insert, remove, move and change events, and getPostponedUpdate pairs the two halves of
 * each move.
 */
package app.garravan.reverb

import androidx.core.view.MenuHostHelper
import androidx.recyclerview.widget.BatchingListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayDeque

// Here boundPoints holds the old item statuses, drag the new item statuses,
// points the diagonals, selected the old list size and boundSelected the new list size.
fun SilenceCurveGesture.dispatchUpdatesTo(adapter: RecyclerView.Adapter<*>) {
    val helper = MenuHostHelper(adapter, 7.toByte())
    val oldData = boundPoints as IntArray?
    val diagonals = points as ArrayList<*>
    var currentSize = selected
    val callback = BatchingListUpdateCallback(helper)
    val postponed = ArrayDeque<DiffUtil.PostponedUpdate>()
    var posNew = boundSelected
    var index = diagonals.size - 1
    var posOld = selected
    // Diagonals are walked from last to first, so the positions still to be reported stay
    // valid as the tail of the list changes.
    while (index >= 0) {
        val diagonal = diagonals[index] as DiffUtil.Diagonal
        val endX = diagonal.x + diagonal.size
        val endY = diagonal.y + diagonal.size
        while (posOld > endX) {
            posOld--
            val status = oldData!![posOld]
            if (status and 0xC != 0) {
                // For a moved item, the bits above the low four hold its position in the other
                // list. The first side of a move to be reached is queued, and the second side
                // emits onMoved.
                val update = getPostponedUpdate(postponed, status shr 4, false)
                if (update != null) {
                    val listPos = currentSize - update.currentPos - 1
                    callback.onMoved(posOld, listPos)
                    if (status and 0x4 != 0) callback.onChanged(listPos, 1)
                } else postponed.add(DiffUtil.PostponedUpdate(posOld, currentSize - posOld - 1, true))
            } else {
                // Merge the removal into the pending removal batch when adjacent
                val lastPosition = callback.mLastEventPosition
                // Type 2 is a removal in BatchingListUpdateCallback. A removal at or just
                // before the pending run extends it.
                if (callback.mLastEventType == 2 && lastPosition >= posOld && lastPosition <= posOld + 1) {
                    callback.mLastEventCount++
                    callback.mLastEventPosition = posOld
                } else {
                    callback.dispatchLastEvent()
                    callback.mLastEventPosition = posOld
                    callback.mLastEventCount = 1
                    callback.mLastEventType = 2
                }
                // currentSize follows the list size as events are applied, and it turns the
                // queued offsets into current positions.
                currentSize--
            }
        }
        while (posNew > endY) {
            posNew--
            val status = (drag as IntArray)[posNew]
            if (status and 0xC != 0) {
                val update = getPostponedUpdate(postponed, status shr 4, true)
                if (update == null) postponed.add(
                    DiffUtil.PostponedUpdate(posNew, currentSize - posOld, false)
                )
                else callback.onMoved(
                    currentSize - update.currentPos - 1,
                    posOld,
                ).also { if (status and 0x4 != 0) callback.onChanged(posOld, 1) }
            } else {
                // Merge the insertion into the pending insertion batch when it touches it
                val lastPosition = callback.mLastEventPosition
                // Type 1 is an insertion. An insertion inside or right after the pending run
                // extends it.
                if (callback.mLastEventType == 1 && posOld >= lastPosition &&
                    posOld <= lastPosition + callback.mLastEventCount
                ) {
                    callback.mLastEventCount++
                    callback.mLastEventPosition = minOf(posOld, lastPosition)
                } else {
                    callback.dispatchLastEvent()
                    callback.mLastEventPosition = posOld
                    callback.mLastEventCount = 1
                    callback.mLastEventType = 1
                }
                currentSize++
            }
        }
        for (i in 0 until diagonal.size) {
            // Unmoved items on a diagonal whose status is exactly 2 were changed in place.
            if (oldData!![diagonal.x + i] and 0xF == 2) callback.onChanged(diagonal.x + i, 1)
        }
        posOld = diagonal.x
        posNew = diagonal.y
        index--
    }
    // Flushes the last pending batch, which would otherwise never reach the adapter.
    callback.dispatchLastEvent()
}

private fun getPostponedUpdate(
    updates: ArrayDeque<DiffUtil.PostponedUpdate>,
    posInList: Int,
    removal: Boolean,
): DiffUtil.PostponedUpdate? {
    val iterator = updates.iterator()
    var result: DiffUtil.PostponedUpdate? = null
    while (iterator.hasNext()) {
        val update = iterator.next()
        if (update.posInOwnerList == posInList && update.removal == removal) {
            result = update
            iterator.remove()
            break
        }
    }
    // Only updates queued after the match are shifted, by one down for a removal and one
    // up for an insertion. When nothing matches, the iterator is already exhausted and
    // nothing shifts.
    while (iterator.hasNext()) {
        val update = iterator.next()
        if (removal) update.currentPos-- else update.currentPos++
    }
    return result
}
