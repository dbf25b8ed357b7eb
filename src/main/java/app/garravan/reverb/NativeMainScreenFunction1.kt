/*
 * A single-argument callback for the main screen view whose behaviour is chosen by classId. Each
 * branch casts p1 to its own expected type. Most branches update view or navigation state and then
 * call requestRender. The boolean setters render only when the value actually changes. Other
 * branches start a panel drag, replace the library snapshot, react to the library's inline modal,
 * give per-view hit geometry or a padding value, or register a clip lease.
 */
package app.garravan.reverb

import android.net.Uri
import android.view.View
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.reverb.AboutInputGeometry
import garravan.ui.reverb.NativeRangeEndpointView
import garravan.ui.text.NativeEmojiFontsLambda1
import garravan.ui.text.view.NativeMergedRowAccessibilityHost

class NativeMainScreenFunction1(
    private val view: NativeMainScreenView,
    private val classId: Byte,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (classId.toInt()) {
            0 -> {
                // Start a panel drag: the upper part of the home area drags settings, the lower part the library.
                val offset = p1 as Offset
                val navigation = view.navigation
                // The low 32 bits of packedValue hold the y coordinate as float bits.
                val y = Float.fromBits((offset.packedValue and 0xFFFFFFFFL).toInt())
                val homeHeight = view.home.height.toFloat()
                val settingsProgress = view.settingsMotion.presentedProgress
                val libraryProgress = view.libraryMotion.presentedProgress
                // Both progresses are reset first, so a value left over from an earlier drag never
                // carries over to the panel not being dragged.
                navigation.settingsDragProgress = 0f
                navigation.libraryDragProgress = 0f
                // With a home height of 1000, y ≤ 480 targets settings and y ≥ 520 targets the
                // library. Between the two, no panel is dragged.
                val target = when {
                    y <= homeHeight * .48f -> NativeMainPanel.SETTINGS
                    y >= homeHeight * .52f -> NativeMainPanel.LIBRARY
                    else -> null
                }
                navigation.dragTarget = target
                when (target) {
                    NativeMainPanel.SETTINGS -> {
                        // -1 is the same value that NativeMainScreenFunction0 writes when the
                        // settings drag ends closed.
                        navigation.settingsBufferTargetCode = -1
                        // The drag resumes from the presented progress, clamped so that, for
                        // example, 1.3 becomes 1.
                        navigation.settingsDragProgress = settingsProgress.coerceIn(0f, 1f)
                    }
                    NativeMainPanel.LIBRARY ->
                        navigation.libraryDragProgress = libraryProgress.coerceIn(0f, 1f)
                    null -> Unit
                }
                val back = when (navigation.dragTarget) {
                    NativeMainPanel.SETTINGS -> view.settingsMotion.back
                    NativeMainPanel.LIBRARY -> view.libraryMotion.back
                    null -> null
                }
                // An open back state for the dragged panel is marked uncommitted and published
                // again for the new drag.
                if (back != null && !back.closed) {
                    back.committed = false
                    back.publish()
                }
                view.requestRender()
                Unit
            }
            1 -> {
                view.hasIncidentAlert = p1 as Boolean
                view.requestRender()
                Unit
            }
            2 -> {
                val target = p1 as View
                // Click-phase hosts count only if they are not merged-row hosts or do merge their
                // descendants. Range endpoints always count. Matching views get dpFloat and all
                // others 0f.
                if (target is NativeClickPhaseHost &&
                    (target !is NativeMergedRowAccessibilityHost || target.mergesAccessibilityDescendants) ||
                    target is NativeRangeEndpointView
                ) {
                    view.dpFloat()
                } else {
                    0f
                }
            }
            3 -> {
                view.navigation.incidentMotionVisible = p1 as Boolean
                view.requestRender()
                Unit
            }
            4 -> {
                val slot = p1 as ReverbService.BufferSlot
                view.navigate { navigation ->
                    navigation.showSettings = true
                    navigation.settingsBufferTargetCode = if (slot.storageCode) 1 else 0
                }
                Unit
            }
            5 -> {
                val uri = p1 as Uri
                // When there is no registration or launcher, the URI is dropped without any
                // effect.
                view.directoryRegistration?.launch?.invoke(uri)
                Unit
            }
            6 -> {
                if (view.navigation.librarySelectionActive != (p1 as Boolean)) {
                    view.navigation.librarySelectionActive = p1
                    view.requestRender()
                }
                Unit
            }
            7 -> {
                if (view.navigation.libraryExpandedRecordingActive != (p1 as Boolean)) {
                    view.navigation.libraryExpandedRecordingActive = p1
                    view.requestRender()
                }
                Unit
            }
            8 -> {
                // The snapshot generation increases only when the list differs from the current
                // snapshot after it is passed through librarySnapshotWithoutWaveformTrust.
                val incoming = librarySnapshotWithoutWaveformTrust(p1 as List<RecordingEntity>)
                if (view.librarySnapshot != incoming) {
                    view.libraryRefreshGeneration += 1
                    view.librarySnapshot = incoming
                }
                Unit
            }
            9 -> {
                if (view.navigation.libraryUndoVisible != (p1 as Boolean)) {
                    view.navigation.libraryUndoVisible = p1
                    view.requestRender()
                }
                Unit
            }
            10 -> {
                val presentation = p1 as NativeLibraryPresentation
                val inlineVisible = presentation.renameRecording != null || presentation.infoRecording != null
                // A render is requested when the inline-modal state or the backdrop ordering has
                // changed. Otherwise, surface admission is updated only while the view is started
                // and not closed.
                if (view.libraryInlineModal != inlineVisible || view.orderedLibraryBackdrop != (view.library?.inlineBackdropVisible == true)) {
                    view.libraryInlineModal = inlineVisible
                    view.requestRender()
                } else if (view.started && !view.closed) {
                    view.updateSurfaceAdmission()
                }
                Unit
            }
            11 -> {
                val target = p1 as View
                // A new lease object marks this registration and replaces any earlier lease for
                // the same view in clipLeases. The returned object captures the view, the target
                // and the lease.
                val lease = Any()
                view.clipLeases[target] = lease
                NativeEmojiFontsLambda1(view, target, lease, 2)
            }
            else -> {
                val target = p1 as View
                // The permission content's hit layouts are read again on every access, not
                // captured once.
                if (target === view.permissionContent) {
                    AboutInputGeometry.Hit(
                        emptyList(),
                        target,
                        view,
                        { view.permissionContent?.hitLayouts.orEmpty() },
                        DurablePcmPinsUnaryLambda(28) as (Offset) -> Boolean,
                    )
                } else {
                    // The result is null when there is no capture content or when the target is
                    // neither the range view nor the save-status view.
                    view.captureContent?.let { content ->
                        when (target) {
                            content.rangeView -> content.rangePointer?.let { binding ->
                                binding.layoutFor(binding.content)
                            }
                            else -> {
                                val status = content.transient.status
                                if (target === status) status.hitLayout else null
                            }
                        }
                    }
                }
            }
        }
}
