/*
 * Bundles many zero-argument callbacks into one Function0 class: id picks the action, and target
 * is cast to the type that action needs. Side-effect actions return Unit, and the rest return a
 * value such as a flag, a decay spec, an icon mask or a color. A target of the wrong type for its
 * id throws ClassCastException, and every id above 28 falls through to publishing a
 * StateColorSurface.
 */
package garravan.ui.components

import app.garravan.reverb.nativeui.ReverbHomeControlSurface
import kotlinx.coroutines.channels.Channel
import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntOffsetToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.tween
import garravan.ui.common.NativeSpringFineSeekState
import garravan.ui.components.blob.AudioReactiveBlobView
import garravan.ui.components.waveform.ProgressiveWaveformView
import garravan.ui.components.waveform.WaveformMarkerView.MarkerShape
import garravan.ui.components.waveform.WaveformPlayheadView
import garravan.ui.controls.StateColorSurface
import garravan.ui.graphics.Matrix
import garravan.ui.icons.MaterialRoundedIcon
import garravan.ui.reverb.ReverbToolbarActionView
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.unit.IntOffset

class SheetRootLambda0(val target: Any?, val id: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (id.toInt()) {
            // Returns the target unchanged, typed as SheetRoot.
            0 -> target as SheetRoot
            1 -> {
                // True only when a binding exists and is enabled; a null binding gives false.
                val binding = (target as NativeSpringFineSeekState).binding
                binding != null && binding.enabled
            }
            2 -> {
                (target as CalibrationActionSurface).invalidate()
                Unit
            }
            3 -> {
                val session = target as NativeAnchoredDropdown.Session
                // The session is disposed only while wheel.pointer is negative; a pointer of 0 or
                // more leaves it open.
                if (session.wheel.pointer < 0) {
                    session.dispose()
                }
                Unit
            }
            // Builds a fresh decay spec on every call from the dropdown's current density.
            4 -> SplineBasedFloatDecayAnimationSpec((target as NativeAnchoredDropdown).density)
            5 -> {
                (target as NativeArcValueDial).invalidate()
                Unit
            }
            6 -> (target as ReverbHomeControlSurface).content
            7 -> {
                val context = (target as NativeDropdownOverflowCue).context
                // Yields the cached animator duration scale for the cue's context.
                Matrix.readCachedAnimatorDurationScale(context)
            }
            8 -> {
                val view = target as NativeDurationWheelView
                val paletteMotion = view.paletteMotion
                // With no palette motion nothing changes and no redraw is requested; otherwise
                // slots 0 to 3 feed ink, muted, border and error in that order.
                if (paletteMotion != null) {
                    val ink = paletteMotion.color(0)
                    val muted = paletteMotion.color(1)
                    val border = paletteMotion.color(2)
                    val error = paletteMotion.color(3)
                    view.inkColor = ink
                    view.mutedColor = muted
                    view.borderColor = border
                    view.errorColor = error
                    view.invalidate()
                }
                Unit
            }
            9 -> (target as NativeExpansionView).motion.running
            10 -> {
                val dialog = target as NativeFloatingDialog
                val visibilityMotion = dialog.visibilityMotion
                // This is read on every call, so a change in content height can be detected
                // against fullHeight.
                val measuredHeight = dialog.content.measuredHeight
                // On the first run, record the content height and start a 220 ms slide from minus
                // that height down to zero. For a 300 px content, the mask keeps -300 in the low
                // 32 bits as y and leaves the high 32 bits, x, at zero.
                if (!visibilityMotion.configured) {
                    visibilityMotion.configured = true
                    visibilityMotion.fullHeight = measuredHeight
                    // Packed offset x = 0, y = -measuredHeight.
                    visibilityMotion.translation = IntOffset((-measuredHeight).toLong() and 0xffffffffL)
                    visibilityMotion.offset = TargetBasedAnimation(
                        tween(220),
                        IntOffsetToVector,
                        visibilityMotion.translation,
                        IntOffset(0L),
                        null,
                    )
                    // A dialog that is already exiting on its first run skips animation:
                    // zero-length tweens hold it at the hidden offset with alpha 0, and both
                    // finished flags are set at once.
                    if (visibilityMotion.exiting) {
                        val translation = visibilityMotion.translation
                        visibilityMotion.offset = TargetBasedAnimation(
                            tween(0),
                            IntOffsetToVector,
                            translation,
                            translation,
                            null,
                        )
                        visibilityMotion.fade = TargetBasedAnimation(
                            tween(0),
                            FloatToVector,
                            0f,
                            0f,
                            null,
                        )
                        visibilityMotion.offsetFinished = true
                        visibilityMotion.alphaFinished = true
                    }
                } else if (visibilityMotion.fullHeight != measuredHeight) {
                    // Later height changes only update fullHeight, except while exiting, when the
                    // slide-out is retargeted to the new negative height over 190 ms.
                    visibilityMotion.fullHeight = measuredHeight
                    if (visibilityMotion.exiting) {
                        visibilityMotion.retargetOffset(
                            IntOffset((-measuredHeight).toLong() and 0xffffffffL),
                            tween(190),
                        )
                    }
                }
                // These run on every call, whether or not the motion changed.
                dialog.applyMotion()
                dialog.requestFrame()
                Unit
            }
            11 -> {
                val view = target as NativeFrequencyCurveView
                val colorMotion = view.colorMotion
                // The slot order here is accent, ink, muted, point color, which differs from the
                // duration wheel's ink-first order.
                if (colorMotion != null) {
                    val accent = colorMotion.color(0)
                    val ink = colorMotion.color(1)
                    val muted = colorMotion.color(2)
                    val pointColor = colorMotion.color(3)
                    view.accent = accent
                    view.ink = ink
                    view.muted = muted
                    view.pointColor = pointColor
                    view.invalidate()
                }
                Unit
            }
            12 -> {
                val layout = target as NativeGroupLayout
                val paletteTransition = layout.paletteTransition
                if (paletteTransition != null) {
                    // Only slots 0 and 1 are used for the group palette.
                    layout.applyPalette(paletteTransition.color(0), paletteTransition.color(1))
                }
                Unit
            }
            13 -> {
                // Sends without suspending; the returned result is not checked.
                @Suppress("UNCHECKED_CAST")
                (target as Channel<Unit>).trySend(Unit)
                Unit
            }
            14 -> {
                (target as NativeLinearProgressView).invalidate()
                Unit
            }
            15 -> {
                val view = target as NativeMaterialSwitchView
                // Thumb ink is refreshed before the redraw is requested.
                view.updateThumbProgressInk()
                view.invalidate()
                Unit
            }
            16 -> {
                val overlay = target as NativeModalOverlay
                // onBack runs only while the overlay is not closed, so calls after closing do
                // nothing.
                if (!overlay.closed) {
                    overlay.onBack.invoke()
                }
                Unit
            }
            17 -> NativeSegmentedChoice.useUniformSelectionForeground(target as NativeSegmentedChoice)
            18 -> {
                (target as NativeSelectionIndicator).host.invalidate()
                Unit
            }
            19 -> {
                (target as NativeSpringFineSeekView.PuckView).performClick()
                Unit
            }
            20 -> {
                val visual = target as NativeStandardIconButtonView.ActionVisual
                // Builds accessibility state from the visual's enabled flag and its children, with
                // the two middle arguments left null.
                NativeMergedRowAccessibilityState(
                    visual.isEnabled,
                    null,
                    null,
                    visual.accessibilityChildren,
                )
            }
            21 -> {
                (target as NativeText).applyColor()
                Unit
            }
            22 -> {
                // Theme modes map by ordinal: 0 to Devices, 1 to LightMode and 2 to DarkMode, and
                // any other ordinal throws NoWhenBranchMatchedException. The chosen icon's mask is
                // returned.
                val icon = when ((target as NativeThemeMode).ordinal) {
                    0 -> MaterialRoundedIcon.Devices
                    1 -> MaterialRoundedIcon.LightMode
                    2 -> MaterialRoundedIcon.DarkMode
                    else -> throw NoWhenBranchMatchedException()
                }
                icon.mask
            }
            // Throws IllegalStateException when previewTintMotion is null; otherwise returns its
            // slot 0 color.
            23 -> checkNotNull((target as ReverbToolbarActionView).previewTintMotion).color(0)
            24 -> {
                (target as NativeToolbarContentAction).performClick()
                Unit
            }
            25 -> {
                val view = target as AudioReactiveBlobView
                val paletteMotion = view.paletteMotion
                if (paletteMotion != null) {
                    val primary = paletteMotion.color(0)
                    val tertiary = paletteMotion.color(1)
                    // Slot 2, the paused color, keeps its own alpha. OR-ing 0xff000000 turns a
                    // primary of 0x80336699 into 0xff336699.
                    val paused = paletteMotion.color(2)
                    // Primary and tertiary are forced opaque.
                    val opaquePrimary = primary or 0xff000000.toInt()
                    view.materialPrimary = opaquePrimary
                    val opaqueTertiary = tertiary or 0xff000000.toInt()
                    view.materialTertiary = opaqueTertiary
                    view.materialPaused = paused
                    // The renderer receives the same opaque values as the fields, so the view and
                    // the renderer match.
                    view.renderer.setPalette(opaquePrimary, opaqueTertiary, paused)
                    view.publishReadoutAppearance()
                    view.invalidate()
                }
                Unit
            }
            26 -> {
                val view = target as ProgressiveWaveformView
                val colorMotion = view.colorMotion
                // Slots 0, 1 and 2 go to applyColors in that order; a null colorMotion leaves the
                // waveform untouched.
                if (colorMotion != null) {
                    view.applyColors(colorMotion.color(0), colorMotion.color(1), colorMotion.color(2))
                }
                Unit
            }
            27 -> {
                val shape = target as MarkerShape
                val colorMotion = shape.colorMotion
                if (colorMotion != null) {
                    // Only the paint color from slot 0 changes before the marker is invalidated.
                    shape.paint.color = colorMotion.color(0)
                    shape.invalidate()
                }
                Unit
            }
            28 -> {
                val view = target as WaveformPlayheadView
                val colorMotion = view.colorMotion
                // Slot 0 colors the playhead paint, and a null motion skips the redraw.
                if (colorMotion != null) {
                    view.paint.color = colorMotion.color(0)
                    view.invalidate()
                }
                Unit
            }
            else -> {
                (target as StateColorSurface).publish()
                Unit
            }
        }
    }
}
