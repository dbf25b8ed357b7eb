/*
 * One callback serves two receiver types, chosen by classId. The argument is cast to String for
 * classId 0 and to View otherwise, so the caller must match the classId to both the receiver and
 * the argument.
 */
package app.garravan.reverb.nativeui

import android.view.View

import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.RecordingEntity

class ReverbLibraryScreenContentExternalSyntheticLambda9(
    @JvmField val closeable: AutoCloseable,
    @JvmField val classId: Byte,
) : Function1<Any?, Any?> {

    // classId 0 handles a row tap; any other value builds the accessibility node for a sheet view.
    override fun invoke(obj: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val reverbLibraryScreenContent = closeable as ReverbLibraryScreenContent
                val str = obj as String
                val recordingEntityCurrentRecording: RecordingEntity? = reverbLibraryScreenContent.currentRecording(str)
                if (recordingEntityCurrentRecording != null) {
                    val nativeLibraryController: NativeLibraryController = reverbLibraryScreenContent.owner
                    val stableId = recordingEntityCurrentRecording.id
                    nativeLibraryController.contextMenuRecordingId = null
                    // With a selection active, the tap toggles selection. Otherwise it toggles
                    // expansion: tapping the row already expanded (its owner's recordingId equals
                    // the id) collapses it to null, and tapping any other row expands that one
                    // instead.
                    if (!nativeLibraryController.selectedIds.isEmpty()) {
                        nativeLibraryController.toggleSelection(recordingEntityCurrentRecording)
                    } else {
                        val inlinePlaybackRowOwner: InlinePlaybackRowOwner? = nativeLibraryController.expandedRecordingOwner
                        nativeLibraryController.setExpandedRecording(
                            if (inlinePlaybackRowOwner?.recordingId == stableId) null else stableId
                        )
                    }
                }
                return Unit
            }
            else -> {
                val nativeActionSheetAccessibility = closeable as NativeActionSheetAccessibility
                val view = obj as View
                val app = nativeActionSheetAccessibility.app
                // Only the sheet's close control gets its minimum touch target size; every other
                // view is passed 0.
                return nativeActionSheetAccessibility.sourceNode(
                    view,
                    if (view === app.close.visual) app.close.minimumTouchTargetPx else 0.0f,
                )
            }
        }
    }
}
