/*
 * Implements a one-argument function whose body is picked by a byte tag fixed at construction,
 * with each instance holding one captured object that the picked body casts and acts on. The
 * bodies cover collection string rendering, settings and selection callbacks, hit tests on packed
 * offsets, redraws after animation steps, and per-frame animation driving for a popup menu, a
 * tooltip and a feedback host view. Instances share no state, but the frame-driving bodies mutate
 * the captured motion objects, so they expect repeated calls with rising frame times. A tag paired
 * with a captured object or argument of the wrong type makes the casts throw ClassCastException.
 */
package garravan.ui.common

import android.app.Activity
import android.view.View

import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`

import app.garravan.reverb.NativeSettingsSectionsExternalSyntheticLambda4
import app.garravan.reverb.NotificationDurationCommit
import app.garravan.reverb.RetentionMode
import app.garravan.reverb.SilenceGateKtLambda0
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.NativeSettingsScreenContentLambda0
import app.garravan.reverb.nativeui.QuickTileInlineView
import app.garravan.reverb.nativeui.`SettingsNotificationSaveView$NotificationWheelCallbacks`
import app.garravan.reverb.nativeui.SettingsQuickTilesView

import kotlin.math.min
import kotlin.math.roundToLong

import kotlinx.coroutines.sync.Mutex

import garravan.ui.MotionDurationScale
import garravan.ui.animation.TransitionValue
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.common.LocalFineSeekGesture
import garravan.ui.common.NativeSpringFineSeekState
import garravan.ui.common.SpringFineSeekBinding
import garravan.ui.common.UiInputGesture
import garravan.ui.components.CalibrationActionSurface
import garravan.ui.components.NativeActionSheetLambda4
import garravan.ui.components.NativeAnchoredMenuPanel
import garravan.ui.components.NativeDiscreteSliderView
import garravan.ui.components.NativeInlineContentMorph
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.components.NativeMenuTransition
import garravan.ui.components.NativeOutlinedFieldOutline
import garravan.ui.components.NativePlainTooltipWindow
import garravan.ui.components.NativePopupMenu
import garravan.ui.components.NativePullRefreshArrowView
import garravan.ui.components.NativeSegmentedControl
import garravan.ui.components.NativeSheetDragHandle
import garravan.ui.components.NativeSheetTooltip
import garravan.ui.components.NativeStandardIconButtonView
import garravan.ui.components.NativeThemeMode
import garravan.ui.components.NativeThemeSelector
import garravan.ui.components.NativeToolbarHint
import garravan.ui.components.SheetRootLambda0
import garravan.ui.components.input.NativeQueuedInputConnection
import garravan.ui.geometry.Offset
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.NoiseTexture
import garravan.ui.input.phase.NativeAndroidInteropNode
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.AboutRepositoryRow
import garravan.ui.reverb.NativeFeedbackVisibilityMotion
import app.garravan.reverb.NativeRangePointerBinding
import garravan.ui.reverb.ReverbAppFeedbackHostView
import garravan.ui.reverb.ReverbInlineRecordingRename
import garravan.ui.reverb.ReverbSheetButtonLambda3
import garravan.ui.reverb.ReverbTheme
import garravan.ui.reverb.settings.ReverbRetentionMode
import garravan.ui.text.input.SetSelectionCommand
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.IntOffset

/** Merged single-argument lambda; [classId] selects which body runs against [captured]. */
class MergedLambda0 : Function1<Any?, Any?> {
    /**
     * Selects the body in invoke; tags 0 through 28 have their own branch and every other value
     * falls through to the focus-change branch at the end.
     */
    @JvmField
    val classId: Byte
    /**
     * The object the selected branch casts and works on; its runtime type must match what that
     * branch expects.
     */
    @JvmField
    val captured: Any?

    constructor(impl: Mutex, owner: Any?) : this(impl as Any?, 6.toByte())

    /**
     * The Mutex overload delegates here with tag 6 and does not store its owner argument.
     */
    constructor(captured: Any?, classId: Byte) {
        this.classId = classId
        this.captured = captured
    }

    /**
     * Each branch casts head to its own expected type; side-effect branches return Unit,
     * predicates return Boolean, and the rest return a computed value or null.
     */
    override fun invoke(head: Any?): Any? {
        when (classId.toInt()) {
        0 -> {
            // Prints a placeholder when the element is the collection itself, so a collection that
            // contains itself renders without recursing into its own toString.
            return if (head === captured) "(this Collection)" else head.toString()
        }
        1 -> {
            val callbacks: `SettingsNotificationSaveView$NotificationWheelCallbacks` = captured as `SettingsNotificationSaveView$NotificationWheelCallbacks`
            val seconds: Int = head as Int
            // The seconds are reported before the revision is read, so the commit pairs the new
            // value with the revision seen afterwards; head 30 with revision 7 yields
            // NotificationDurationCommit(30, 7), and a null revision yields null.
            callbacks.onSeconds.invoke(seconds)
            val revision: Long? = callbacks.readRevision.invoke() as Long?
            return if (revision != null) NotificationDurationCommit(seconds, revision) else null
        }
        2 -> {
            val view: SettingsQuickTilesView = captured as SettingsQuickTilesView
            val editor: QuickTileInlineView = head as QuickTileInlineView
            // The editor is always closed, but the view's inline fields are cleared only when that
            // editor is still the current one, so a stale editor closing late cannot wipe a newer
            // one.
            editor.close()
            if (view.inline === editor) {
                view.inline = null
                view.inlineOwner = null
            }
            // Renders whether or not the closed editor was the current one.
            view.render()
            return Unit
        }
        3 -> {
            val lookup: NativeSettingsScreenContentLambda0 = captured as NativeSettingsScreenContentLambda0
            val panel: View = head as View
            var result = false
            // When the lookup returns null the walk is skipped and the answer is false.
            if (lookup.invoke() != null) {
                // Input is allowed only when the nearest settings screen ancestor allows it.
                var parent = panel.parent as? View
                // Stops at the nearest NativeSettingsScreenContent ancestor; running out of View
                // parents leaves the result false.
                while (parent != null) {
                    if (parent is NativeSettingsScreenContent) {
                        result = parent.inputAllowed
                        break
                    }
                    parent = parent.parent as? View
                }
            }
            return result
        }
        4 -> {
            val commit: NativeSettingsSectionsExternalSyntheticLambda4 = captured as NativeSettingsSectionsExternalSyntheticLambda4
            val retentionMode: ReverbRetentionMode = head as ReverbRetentionMode
            // Maps the UI enum to the storage enum; any value other than TIME becomes SIZE.
            return commit.invoke(if (retentionMode == ReverbRetentionMode.TIME) RetentionMode.TIME else RetentionMode.SIZE) as Boolean
        }
        5 -> {
            val action: NativeActionSheetLambda4 = captured as NativeActionSheetLambda4
            return action.invoke()
        }
        6 -> {
            val mutex: Mutex = captured as Mutex
            val it: Throwable = head as Throwable
            // Unlocks with a null owner whatever throwable arrives.
            mutex.unlock(null)
            return Unit
        }
        7 -> {
            val run: NativeSpringFineSeekState.PointerRun = captured as NativeSpringFineSeekState.PointerRun
            val value: Float = head as Float
            // Same forwarding as tag 8 with the same fixed second argument, except the binding is
            // reached through the pointer run.
            run.binding.onFineAdjust.invoke(value, 0.04f)
            return Unit
        }
        8 -> {
            val binding: SpringFineSeekBinding = captured as SpringFineSeekBinding
            val value: Float = head as Float
            binding.onFineAdjust.invoke(value, 0.04f)
            return Unit
        }
        9 -> {
            val state: NativeSpringFineSeekState = captured as NativeSpringFineSeekState
            @Suppress("UNCHECKED_CAST")
            val onEvent: Function1<Any?, Unit> = head as Function1<Any?, Unit>
            // Uses the binding's gesture factory when the binding, the factory and its result are
            // all non-null; otherwise falls back to a LocalFineSeekGesture built around this state
            // and the same event callback.
            return (state.binding?.createInputGesture?.invoke(onEvent) as UiInputGesture?) ?: LocalFineSeekGesture(SheetRootLambda0(state, 1), onEvent)
        }
        10 -> {
            val surface: CalibrationActionSurface = captured as CalibrationActionSurface
            val progress: Float = head as Float
            surface.invalidate()
            return Unit
        }
        11 -> {
            val slider: NativeDiscreteSliderView = captured as NativeDiscreteSliderView
            val value: Int = head as Int
            val onValueChange: ReverbSheetButtonLambda3? = slider.onValueChange
            // With no listener the value is dropped and nothing else happens.
            if (onValueChange != null) {
                onValueChange.invoke(value)
            }
            return Unit
        }
        12 -> {
            val morph: NativeInlineContentMorph = captured as NativeInlineContentMorph
            val distance: Float = head as Float
            morph.publish()
            return Unit
        }
        13 -> {
            val button: NativeMaterialButtonView = captured as NativeMaterialButtonView
            val it: Float = head as Float
            // A button joined to a surface is held at zero elevation whatever value the animation
            // supplies.
            button.setElevation(if (!button.joinedSurface) it else 0f)
            return Unit
        }
        14 -> {
            val outline: NativeOutlinedFieldOutline = captured as NativeOutlinedFieldOutline
            val animatable: Animatable<*, *> = head as Animatable<*, *>
            outline.view.invalidate()
            return Unit
        }
        15 -> {
            val menu: NativePopupMenu = captured as NativePopupMenu
            val frameTimeNanos: Long = head as Long
            val closed: Boolean = menu.closed
            val layer: NativeAnchoredMenuPanel = menu.animationLayer
            // A closed menu is left untouched and the frame returns Unit.
            if (!closed) {
                menu.updatePosition(false)
                // Read after updatePosition so the flag reflects the position just computed and
                // whether the anchor is still attached.
                val active: Boolean = menu.positioned && menu.anchor.isAttachedToWindow
                val durationScale: Float = Matrix.readCachedAnimatorDurationScale(layer.context)
                val motion: NativeMenuTransition = layer.motion
                if (motion.isRunning) {
                    // A negative or NaN scale takes the failure call, and the frame neither
                    // advances nor applies the motion.
                    if (!(durationScale >= 0f)) {
                        `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("Failed requirement.")
                    } else {
                        val startTime: Long? = motion.startTime as Long?
                        val start: Long
                        // The first frame of a running transition latches its own time as the
                        // start, so play time begins at zero.
                        if (startTime != null) {
                            start = startTime
                        } else {
                            motion.startTime = frameTimeNanos
                            start = frameTimeNanos
                        }
                        // Example: start 1_000_000_000, frame 1_016_000_000 and scale 2 give
                        // 16_000_000 / 2 = 8_000_000 ns; with scale 0 the raw difference is kept
                        // and both children get true as their final-frame flag.
                        var playTime: Long = frameTimeNanos - start
                        if (durationScale != 0f) {
                            playTime = (playTime.toDouble() / durationScale).roundToLong()
                        }
                        motion.playTime = playTime
                        (motion.scaleChild as NativeMenuTransition.Child).frame(playTime, durationScale == 0f)
                        (motion.alphaChild as NativeMenuTransition.Child).frame(motion.playTime, durationScale == 0f)
                        // Checked after both children advance; once they stop, the target becomes
                        // the current state and the clock is reset so the next transition starts
                        // fresh.
                        if (!motion.isRunning) {
                            motion.currentExpanded = motion.targetExpanded
                            motion.startTime = null
                            motion.playTime = 0L
                        }
                        layer.applyMotion(active)
                    }
                } else {
                    layer.applyMotion(active)
                }
                // Checked on every frame of an open menu, after the motion is applied.
                if (!layer.`motionShouldExist$native_ui`) {
                    menu.onTerminal.invoke()
                }
            }
            return Unit
        }
        16 -> {
            val arrow: NativePullRefreshArrowView = captured as NativePullRefreshArrowView
            val animatable: Animatable<*, *> = head as Animatable<*, *>
            arrow.invalidate()
            return Unit
        }
        17 -> {
            val control: NativeSegmentedControl = captured as NativeSegmentedControl
            val segmentIdentifier: String = head as String
            val onSelectionRequest: ((Any?) -> Unit)? = control.onSelectionRequest
            var result: Boolean
            // Returns false unless the control accepts input and has a listener; otherwise the
            // listener is called and the request counts as taken.
            if (control.acceptsNativeInput && onSelectionRequest != null) {
                onSelectionRequest.invoke(segmentIdentifier)
                result = true
            } else {
                result = false
            }
            return result
        }
        18 -> {
            val tooltip: NativeSheetTooltip = captured as NativeSheetTooltip
            val frameTimeNanos: Long = head as Long
            val motion: NativeMenuTransition = tooltip.motion
            val durationScale: Float = Matrix.readCachedAnimatorDurationScale(tooltip.anchor.context)
            val alpha = motion.alphaChild as NativeMenuTransition.Child
            val scale = motion.scaleChild as NativeMenuTransition.Child
            // Only a running child advances the clock, but the popup update and the existence
            // check below run on every frame.
            if (motion.isRunning) {
                val finalFrame: Boolean = durationScale == 0f
                // With scale 0 the play time is not advanced and both children are told this is
                // the final frame. Otherwise, as in the menu branch, the first running frame
                // latches the start time and play time is the scaled distance from it.
                if (!finalFrame) {
                    val start: Long = motion.startTime ?: frameTimeNanos.also { motion.startTime = it }
                    motion.playTime = ((frameTimeNanos - start).toDouble() / durationScale).roundToLong()
                }
                scale.frame(motion.playTime, finalFrame)
                alpha.frame(motion.playTime, finalFrame)
                // On completion the target is set from the current state and the clock is reset.
                if (!motion.isRunning) {
                    motion.targetExpanded = motion.currentExpanded
                    motion.startTime = null
                    motion.playTime = 0L
                }
            }
            val activePopup: NativePlainTooltipWindow? = tooltip.popup
            if (activePopup != null) {
                // The popup receives the current scale and alpha on every frame it exists, running
                // or not.
                activePopup.frame(scale.value, alpha.value)
            }
            if (!motion.shouldExist) {
                val popup: NativePlainTooltipWindow? = tooltip.popup
                // The field is cleared before close, so the tooltip no longer holds the popup even
                // while it is closing.
                tooltip.popup = null
                if (popup != null) {
                    popup.close()
                }
            }
            return Unit
        }
        19 -> {
            val selector: NativeThemeSelector = captured as NativeThemeSelector
            val modeName: String = head as String
            // A name that matches no entry gives null, and the request then returns false without
            // calling the listener.
            val mode: NativeThemeMode? = NativeThemeMode.entries.singleOrNull { it.name == modeName }
            val onSelectionRequest: ((NativeThemeMode) -> Unit)? = selector.onSelectionRequest
            var result: Boolean
            if (mode != null && selector.acceptsNativeInput && onSelectionRequest != null) {
                onSelectionRequest.invoke(mode)
                result = true
            } else {
                result = false
            }
            return result
        }
        20 -> {
            val hint: NativeToolbarHint = captured as NativeToolbarHint
            val animatable: Animatable<*, *> = head as Animatable<*, *>
            // Copies the animation's current value into the hint before publishing it.
            hint.strength = (animatable.value as Number).toFloat()
            hint.publish()
            return Unit
        }
        21 -> {
            val visual: NativeStandardIconButtonView.ActionVisual = captured as NativeStandardIconButtonView.ActionVisual
            val it: Offset = head as Offset
            // Hit test against the circle inscribed in the view.
            val radius: Float = min(visual.width, visual.height).times(0.5f)
            val dx: Float = Float.fromBits((it.packedValue shr 32).toInt()) - visual.width * 0.5f
            val dy: Float = Float.fromBits((it.packedValue and 0xffffffffL).toInt()) - visual.height * 0.5f
            val result: Boolean = dx * dx + dy * dy <= radius * radius
            return result
        }
        22 -> {
            val connection: NativeQueuedInputConnection = captured as NativeQueuedInputConnection
            val selection: Int = head as Int
            // Forwards the integer as the second argument of a selection command whose first
            // argument is always 0.
            connection.command(SetSelectionCommand(0, selection))
            return Unit
        }
        23 -> {
            val gate: SilenceGateKtLambda0 = captured as SilenceGateKtLambda0
            val it: Activity = head as Activity
            val attached: Boolean = gate.invoke(it) as Boolean
            // The texture is prepared only when the gate reports true; the gate's result is
            // returned either way.
            if (attached) {
                NoiseTexture.INSTANCE.prepare()
            }
            return attached
        }
        24 -> {
            val node: NativeAndroidInteropNode = captured as NativeAndroidInteropNode
            val isAttachedToWindow: Boolean = head as Boolean
            // Mirrors the view's window attachment into the node state on every change.
            node.state.attached = isAttachedToWindow
            return Unit
        }
        25 -> {
            val handle: NativeSheetDragHandle = captured as NativeSheetDragHandle
            val position: Offset = head as Offset
            val result: Boolean
            // Both axes are inclusive at 0 and at the size; for a 48×16 handle, (48, 16) is
            // inside, while (48.1, 0) or any negative coordinate is outside.
            if (0f <= Float.fromBits((position.packedValue shr 32).toInt()) && Float.fromBits((position.packedValue shr 32).toInt()) <= handle.width) {
                if (0f <= Float.fromBits((position.packedValue and 0xffffffffL).toInt()) && Float.fromBits((position.packedValue and 0xffffffffL).toInt()) <= handle.height) {
                    result = true
                } else {
                    result = false
                }
            } else {
                result = false
            }
            return result
        }
        26 -> {
            val row: AboutRepositoryRow = captured as AboutRepositoryRow
            val position: Offset = head as Offset
            val x: Float = Float.fromBits((position.packedValue shr 32).toInt())
            val y: Float = Float.fromBits((position.packedValue and 0xffffffffL).toInt())
            // Delegates the test to roundedGroupContains with the row size, the theme density and
            // the constant 20f, passing the unpacked x and y.
            val result: Boolean = Matrix.roundedGroupContains(row.width.toFloat(), row.height.toFloat(), ((row.appearance.mSpanFactory as ReverbTheme).density as DensityWithConverter).density, 20f, x, y)
            return result
        }
        27 -> {
            val binding: NativeRangePointerBinding = captured as NativeRangePointerBinding
            val change: NativeDragPointerChange = head as NativeDragPointerChange
            val coordinates: NativeWindowPointerCoordinates = binding.coordinates
            // Converts the change's original position from root to screen coordinates, then into
            // coordinates local to the waveform input, and returns only the x component.
            return Float.fromBits((coordinates.coordinates(binding.content.timeline.waveformInput).local(coordinates.rootToScreen(Offset(change.originalPosition))).packedValue shr 32).toInt())
        }
        28 -> {
            val view: ReverbAppFeedbackHostView = captured as ReverbAppFeedbackHostView
            val frameTimeNanos: Long = head as Long
            val motion: NativeFeedbackVisibilityMotion = view.motion
            val durationScale: MotionDurationScale? = view.scope.coroutineContext[MotionDurationScale.Key]
            val scaleFactor: Float = durationScale?.scaleFactor ?: 1f
            if (motion.running) {
                var firstFrame: Long = motion.firstFrame
                // Long.MIN_VALUE marks that no frame has been seen yet, so the first running frame
                // becomes the zero point.
                if (firstFrame == Long.MIN_VALUE) {
                    motion.firstFrame = frameTimeNanos
                    firstFrame = frameTimeNanos
                }
                // Same scaling as the menu branch; 16_000_000 ns elapsed at factor 0.5 becomes
                // 32_000_000 ns of play time.
                var adjustedFrame: Long = frameTimeNanos - firstFrame
                if (scaleFactor != 0f) {
                    adjustedFrame = (adjustedFrame.toDouble() / scaleFactor).roundToLong()
                }
                motion.playTime = adjustedFrame
                if (!motion.fadeFinished) {
                    val fadeAnimation: TargetBasedAnimation<*, *>? = motion.fade
                    // A missing fade animation takes the failure call and returns null, so
                    // applyMotion is skipped for that frame.
                    if (fadeAnimation == null) {
                        `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$1`("Required value was null.")
                        return null
                    }
                    // Scale 0 jumps straight to the end of the fade; otherwise time is measured
                    // from alphaStart and clamped at 0, so play time 5 ms with alphaStart 8 ms
                    // samples the fade at 0 and holds its initial value.
                    val fadeTime: Long = if (scaleFactor == 0f) fadeAnimation.durationNanos else maxOf(0L, adjustedFrame - motion.alphaStart)
                    motion.alpha = (fadeAnimation.getValueFromNanos(fadeTime) as Number).toFloat()
                    motion.alphaVelocity = fadeAnimation.getVelocityVectorFromNanos(fadeTime) as AnimationVector1D
                    motion.fadeFinished = fadeAnimation.isFinishedFromNanos(fadeTime)
                }
                if (!motion.slideFinished) {
                    val slideAnimation: TargetBasedAnimation<*, *>? = motion.slide
                    if (slideAnimation == null) {
                        `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$1`("Required value was null.")
                        return null
                    }
                    // Uses the stored play time, equal to adjustedFrame, measured from
                    // offsetStart, and clamped at zero like the fade.
                    val slideTime: Long = if (scaleFactor == 0f) slideAnimation.durationNanos else maxOf(0L, motion.playTime - motion.offsetStart)
                    motion.offset = (slideAnimation.getValueFromNanos(slideTime) as IntOffset).packedValue
                    motion.offsetVelocity = slideAnimation.getVelocityVectorFromNanos(slideTime) as AnimationVector2D
                    motion.slideFinished = slideAnimation.isFinishedFromNanos(slideTime)
                }
                // Composition is dropped only when the motion has stopped and is not shown,
                // leaving a shown view composed after its animation ends.
                if (!motion.running && !motion.shown) {
                    motion.composed = false
                }
            }
            // Applied on every frame, including when no motion is running.
            view.applyMotion()
            return Unit
        }
        else -> {
            val rename: ReverbInlineRecordingRename = captured as ReverbInlineRecordingRename
            val focused: Boolean = head as Boolean
            // Losing focus cancels the edit; the outline is retargeted on both gain and loss.
            if (!focused) {
                rename.cancelEditingRequest()
            }
            rename.retargetOutline()
            return Unit
        }
        }
    }
}
