/*
 * Packs many one-argument function references into one FunctionReferenceImpl subclass: id picks
 * the action, receiver is the bound object and value is the single argument. Several ids repeat
 * the same call, such as pointer coordinate setup or text surface invalidation, and all ids above
 * 28 invalidate a ReverbTextSurface. The larger branches dispatch an interop motion event,
 * hit-test a rounded About surface, convert timeline pixels to seconds, attach the About content's
 * input root and advance item animations by one frame. Casting receiver or value to the wrong type
 * for an id throws ClassCastException.
 */
package garravan.ui.components

import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import kotlin.jvm.internal.FunctionReferenceImpl
import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.common.NativeModalDragNode
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeAndroidInteropNode
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.AboutInputGeometry
import garravan.ui.reverb.AboutRepositoryRow
import garravan.ui.reverb.AboutSurface
import garravan.ui.reverb.ReverbAboutContentView
import garravan.ui.reverb.ReverbIncidentItemAnimator
import garravan.ui.reverb.ReverbIncidentItemAnimator.Kind
import garravan.ui.reverb.ReverbIncidentMenuHost
import garravan.ui.reverb.ReverbRangeTimelineView
import garravan.ui.reverb.ReverbTextSurface
import garravan.ui.unit.IntOffset

class RequestValueReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    descriptor: String,
    flags: Int,
    val id: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, descriptor, flags), Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return when (id.toInt()) {
            // Ids 0, 3 and 4 forward to the window pointer coordinates, and ids 7 to 9 and 17 to
            // 19 repeat the same three calls.
            0 -> (receiver as NativeWindowPointerCoordinates).rootToScreen(value as Offset)
            1 -> (receiver as NativeSheetSurface).containsShape((value as Offset).packedValue)
            2 -> (receiver as NativeModalDragNode).interested(value as NativeDragPointerChange)
            3 -> (receiver as NativeWindowPointerCoordinates).coordinates(value as View)
            4 -> {
                (receiver as NativeWindowPointerCoordinates).begin(value as MotionEvent)
                Unit
            }
            // Any Number is accepted as the value; it is converted to Float before the slider is
            // asked for it.
            5 -> {
                (receiver as SliderBody).requestValue((value as Number).toFloat())
                Unit
            }
            6 -> {
                // When cancel is true, the event becomes ACTION_CANCEL for this delivery only. The
                // finally block puts back the original action, including its pointer index bits.
                val cancel = value as Boolean
                val node = receiver as NativeAndroidInteropNode
                val event = node.localMotion()
                val action = event.action
                if (cancel) {
                    event.action = MotionEvent.ACTION_CANCEL
                }
                // This is computed after the rewrite, so a cancelled delivery always counts as
                // terminal: a MOVE with cancel true sets deliveredTerminal, while a plain MOVE
                // clears it.
                node.deliveredTerminal = event.actionMasked == MotionEvent.ACTION_UP ||
                    event.actionMasked == MotionEvent.ACTION_CANCEL
                try {
                    val actionMasked = event.actionMasked
                    val view = node.view
                    // Touch actions go through touch dispatch, everything else as a generic motion event.
                    when (actionMasked) {
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_CANCEL,
                        MotionEvent.ACTION_OUTSIDE,
                        MotionEvent.ACTION_POINTER_DOWN,
                        MotionEvent.ACTION_POINTER_UP -> view.dispatchTouchEvent(event)
                        else -> view.dispatchGenericMotionEvent(event)
                    }
                } finally {
                    event.action = action
                }
            }
            7 -> (receiver as NativeWindowPointerCoordinates).rootToScreen(value as Offset)
            8 -> (receiver as NativeWindowPointerCoordinates).coordinates(value as View)
            9 -> {
                (receiver as NativeWindowPointerCoordinates).begin(value as MotionEvent)
                Unit
            }
            // Ids 10 and 13 invalidate the modal text surface, and 14 onward invalidate the reverb
            // text surface, each for the given View.
            10 -> {
                (receiver as NativeModalTextSurface).invalidate(value as View)
                Unit
            }
            11 -> {
                // The packed Offset carries x's float bits in the upper 32 bits and y's in the
                // lower 32.
                val packedValue = (value as Offset).packedValue
                val surface = receiver as AboutSurface
                val x = Float.fromBits((packedValue shr 32).toInt())
                var y = Float.fromBits((packedValue and 0xffffffffL).toInt())
                // Points outside the surface's rectangle are rejected first; the right and bottom
                // edges themselves count as outside.
                if (x < 0f || y < 0f || x >= surface.width || y >= surface.height) {
                    false
                } else {
                    val radius = surface.recipe.cornerRadiusPx(surface.density, surface.width, surface.height)
                    // Only the corners away from the entry edge are rounded.
                    if (surface.dialogEdge != NativeDialogEdge.TOP) {
                        y = surface.height - y
                    }
                    // A point outside the band of height radius next to the rounded edge, or
                    // between the two corner centers horizontally, is inside without further math.
                    if (y <= surface.height - radius || (radius <= x && x <= surface.width - radius)) {
                        true
                    } else {
                        // Inside a corner square, the point must lie within the circle of that
                        // radius around the corner's center. For example, with width 400, height
                        // 300 and radius 24, point (2, 2) on a bottom-edge surface flips to y 298.
                        // That gives dx -22 and dy 22, and 968 > 576, so the result is false.
                        val dx = x - (if (x < radius) radius else surface.width - radius)
                        val dy = y - (surface.height - radius)
                        dy * dy + dx * dx <= radius * radius
                    }
                }
            }
            12 -> (receiver as NativeModalDragNode).interested(value as NativeDragPointerChange)
            13 -> {
                (receiver as NativeModalTextSurface).invalidate(value as View)
                Unit
            }
            14 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            15 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            16 -> {
                val pixels = (value as Number).toFloat()
                val view = receiver as ReverbRangeTimelineView
                // Throws IllegalStateException if the view has no editor.
                val editor = checkNotNull(view.editor)
                // Pixels scale linearly to seconds and are clamped to the clip: a 500 px timeline
                // of 10 s maps 125 px to 2.5 s and -10 px to 0.
                val durationSeconds = editor.durationSeconds
                (pixels / view.timelineWidthPixels() * durationSeconds).coerceIn(0f, durationSeconds)
            }
            17 -> (receiver as AboutInputGeometry).coordinates.rootToScreen(value as Offset)
            18 -> (receiver as AboutInputGeometry).coordinates.coordinates(value as View)
            19 -> {
                (receiver as AboutInputGeometry).coordinates.begin(value as MotionEvent)
                Unit
            }
            20 -> {
                val view = value as View
                val aboutView = receiver as ReverbAboutContentView
                val surface = aboutView.surface
                // The input root can be attached once: a second call while accessibilityOwner is
                // set throws IllegalStateException.
                check(aboutView.accessibilityOwner == null) {
                    "About content already has its native Window cursor"
                }
                aboutView.inputRoot = view
                // Clears any pane title on the new root. The repository row's mark must be an
                // AboutRepositoryRow, or the cast throws.
                ViewCompat.setAccessibilityPaneTitle(view, null)
                (aboutView.content.repository.mark as AboutRepositoryRow).nativeInputRoot = view
                // accessibilityOwner is assigned last, so if an earlier step throws, the guard
                // above still lets a later call try again.
                aboutView.accessibilityOwner = ReverbIncidentMenuHost(
                    view,
                    aboutView,
                    surface,
                    surface.clipHost,
                    surface.viewport,
                    aboutView.content,
                    aboutView.handle,
                )
                Unit
            }
            21 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            22 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            23 -> {
                // Every active item motion is advanced to this frame time in nanoseconds.
                val frameTimeNanos = (value as Number).toLong()
                val animator = receiver as ReverbIncidentItemAnimator
                val active = animator.active
                val durationScale = (animator.durationScale.invoke() as Number).toFloat()
                // A negative duration scale throws IllegalArgumentException before any motion
                // moves.
                require(durationScale >= 0f)
                // Iterates over a copy of the values so that entries can be removed from active
                // inside the loop.
                for (motion in active.values.toList()) {
                    val holder = motion.holder
                    // Skips a motion that is no longer the map's entry for its holder, including
                    // one already removed from active.
                    if (active[holder] !== motion) {
                        continue
                    }
                    val itemView = holder.itemView
                    val alpha = motion.alpha
                    if (alpha != null && motion.alphaStarted) {
                        val clock = alpha.clock
                        val animation = alpha.animation
                        // Play time comes from the alpha clock, given the scale, the frame time
                        // and the animation's duration. Value, velocity and finished state are all
                        // read at that play time.
                        val playTime = clock.advance(durationScale, frameTimeNanos, animation.durationNanos)
                        alpha.velocity = (animation.getVelocityVectorFromNanos(playTime) as AnimationVector1D).value
                        alpha.finished = animation.isFinishedFromNanos(playTime)
                        // Alpha is clamped to 0..1 even if the animation's value leaves that
                        // range.
                        itemView.alpha = (animation.getValueFromNanos(playTime) as Number).toFloat().coerceIn(0f, 1f)
                        if (alpha.finished) {
                            motion.alpha = null
                            // A finished removal ends the whole motion. It leaves active, and the
                            // view is reset to alpha 1 with no translation. A finish is dispatched
                            // only if an offset existed, and the offset step is skipped.
                            if (motion.kind == Kind.REMOVE) {
                                active.remove(holder)
                                val hadOffset = motion.offset != null
                                motion.offset = null
                                motion.moveStarted = false
                                itemView.alpha = 1f
                                itemView.translationX = 0f
                                itemView.translationY = 0f
                                if (hadOffset) {
                                    animator.dispatchAnimationFinished(holder)
                                }
                                animator.finishAlphaCallback(motion)
                                continue
                            }
                            animator.finishAlphaCallback(motion)
                        }
                    }
                    val offset = motion.offset
                    if (offset != null && motion.moveStarted) {
                        val clock = offset.clock
                        val animation = offset.animation
                        val playTime = clock.advance(durationScale, frameTimeNanos, animation.durationNanos)
                        offset.velocity = animation.getVelocityVectorFromNanos(playTime)
                        val finished = animation.isFinishedFromNanos(playTime)
                        val packedValue = animation.getValueFromNanos(playTime).packedValue
                        // The IntOffset packs x in the upper 32 bits and y in the lower 32, each
                        // as a signed Int.
                        itemView.translationX = (packedValue shr 32).toInt().toFloat()
                        itemView.translationY = (packedValue and 0xffffffffL).toInt().toFloat()
                        // Once finished, the offset is dropped and moveStarted is cleared, so
                        // later frames skip it.
                        if (finished) {
                            motion.offset = null
                            motion.moveStarted = false
                            animator.dispatchAnimationFinished(holder)
                        }
                    }
                }
                animator.pruneFinished()
                Unit
            }
            24 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            25 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            26 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            27 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            28 -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
            else -> {
                ReverbTextSurface.invalidate(value as View)
                Unit
            }
        }
    }
}
