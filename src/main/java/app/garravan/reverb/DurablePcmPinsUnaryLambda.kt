/*
 * Maps one argument to a result through a branch fixed by classId at construction, so each
 * instance acts as a single lambda. The branches convert a path, queue a function on the shared
 * worker, filter pending batch files and cleared references, restore saved list positions from
 * lists, read an event id, and set NativeMainNavigationState flags to move between library,
 * settings, about and incidents. Side-effect branches return Unit and predicate branches return a
 * Boolean.
 */
package app.garravan.reverb

import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Path
import garravan.ui.geometry.Offset
import garravan.ui.graphics.NoiseTextureRunnable6
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.scroll.NativeListSavedPosition

/** Single-argument lambdas, selected by [classId]. */
class DurablePcmPinsUnaryLambda(val classId: Byte) : (Any?) -> Any? {
    /**
     * The cast at the top of each branch throws when the argument has another type, or is null
     * where the cast is non-null, so a wrong id fails on the first call.
     */
    override fun invoke(p0: Any?): Any? = when (classId.toInt()) {
        0 -> (p0 as Path).toFile()
        // Ids 1 and 2 both hand the function to the shared worker wrapped in NoiseTextureRunnable6
        // and return at once; they differ only in the number passed to the wrapper.
        1 -> {
            val function = p0 as Function0<*>
            BootResumeNotification.worker.execute(NoiseTextureRunnable6(function, 3.toByte()))
            Unit
        }
        2 -> {
            val function = p0 as Function0<*>
            BootResumeNotification.worker.execute(NoiseTextureRunnable6(function, 1.toByte()))
            Unit
        }
        // Accepts only names ending in .pending whose remaining stem passes isBatchName; for
        // example "b.pending" checks "b", while "b.tmp" gives false without that check.
        3 -> {
            val file = p0 as File
            file.name.endsWith(".pending") &&
                DurablePcmBatchReferences.isBatchName(file.name.removeSuffix(".pending"))
        }
        // True once the referent is cleared; a live referent gives false.
        4 -> (p0 as WeakReference<*>).get() == null
        5 -> {
            // Any String is accepted; only the cast can reject the argument.
            p0 as String
            true
        }
        // Restores a NativeListSavedPosition from a list of exactly two Ints, taken in order; any
        // other shape, including null, yields null. Ids 8 and 9 do the same.
        6 -> {
            val list = p0 as? List<*>
            if (list != null && list.size == 2 && list[0] is Int && list[1] is Int) {
                NativeListSavedPosition(list[0] as Int, list[1] as Int)
            } else {
                null
            }
        }
        // Restores an index and offset pair from a three-item list of Int, Float and Int. The
        // index must be 0, 1 or 2 and the offset within ±0.5, so [1, 0.25f, 0] gives (1, 0.25f),
        // while [3, 0f, 0] or [1, 0.6f, 0] gives null.
        7 -> {
            val list = p0 as? List<*>
            if (list != null && list.size == 3 && list[0] is Int && list[1] is Float && list[2] is Int) {
                val index = list[0] as Int
                val offset = list[1] as Float
                if (index in 0 until 3 && offset in -0.5f..0.5f) Pair(index, offset) else null
            } else {
                null
            }
        }
        8 -> {
            val list = p0 as? List<*>
            if (list != null && list.size == 2 && list[0] is Int && list[1] is Int) {
                NativeListSavedPosition(list[0] as Int, list[1] as Int)
            } else {
                null
            }
        }
        9 -> {
            val list = p0 as? List<*>
            if (list != null && list.size == 2 && list[0] is Int && list[1] is Int) {
                NativeListSavedPosition(list[0] as Int, list[1] as Int)
            } else {
                null
            }
        }
        // A null event passes through as null instead of failing the cast.
        10 -> (p0 as FeedbackEvent?)?.id
        // Ids 11 to 15 only check that the argument is a Long and return Unit.
        11 -> {
            p0 as Long
            Unit
        }
        12 -> {
            p0 as Long
            Unit
        }
        13 -> {
            p0 as Long
            Unit
        }
        14 -> {
            p0 as Long
            Unit
        }
        15 -> {
            p0 as Long
            Unit
        }
        // Ids 16 and 20 to 22 return false for every pointer change after the type check.
        16 -> {
            p0 as NativeDragPointerChange
            false
        }
        // Returns to the library from any overlay: settings, about and incidents close, any drag
        // target is dropped, and the settings target code goes back to -1 as settings closes.
        17 -> {
            val state = p0 as NativeMainNavigationState
            state.showSettings = false
            state.settingsBufferTargetCode = -1
            state.showAboutDialog = false
            state.showIncidents = false
            state.dragTarget = null
            state.showLibrary = true
            Unit
        }
        // Closes settings and resets its target code; the else branch does the same for any id
        // above 28.
        18 -> {
            val state = p0 as NativeMainNavigationState
            state.showSettings = false
            state.settingsBufferTargetCode = -1
            Unit
        }
        19 -> {
            val state = p0 as NativeMainNavigationState
            state.showIncidents = false
            Unit
        }
        20 -> {
            p0 as NativeDragPointerChange
            false
        }
        21 -> {
            p0 as NativeDragPointerChange
            false
        }
        22 -> {
            p0 as NativeDragPointerChange
            false
        }
        23 -> {
            // Ids 23 and 26 both only hide the library.
            val state = p0 as NativeMainNavigationState
            state.showLibrary = false
            Unit
        }
        24 -> {
            val state = p0 as NativeMainNavigationState
            state.showAboutDialog = true
            Unit
        }
        // Switches from the library to settings with no target code.
        25 -> {
            val state = p0 as NativeMainNavigationState
            state.showLibrary = false
            state.showSettings = true
            state.settingsBufferTargetCode = -1
            Unit
        }
        26 -> {
            val state = p0 as NativeMainNavigationState
            state.showLibrary = false
            Unit
        }
        27 -> {
            val state = p0 as NativeMainNavigationState
            state.showLibrary = true
            Unit
        }
        // Accepts any Offset, or null, and returns true.
        28 -> {
            p0 as Offset?
            true
        }
        else -> {
            val state = p0 as NativeMainNavigationState
            state.showSettings = false
            state.settingsBufferTargetCode = -1
            Unit
        }
    }
}
