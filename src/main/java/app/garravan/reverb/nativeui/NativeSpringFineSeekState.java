/*
 * Turns native pointer events into a spring-loaded fine-seek puck. pointerEvent opens a PointerRun
 * on an all-down event and decides whether the press hit the puck. It starts a drag once the
 * pointer moves past touch slop, or at once when the press landed off the puck, then updates both
 * pull values while pressed and ends through finishRun. While dragSession and frameBinding are
 * set, frame turns the shuttle rate into seconds per frame; after stopDrag it eases both pulls
 * back to zero. run, pointerOwner and dragSession are shared by these paths and cleared only when
 * they still match the run or session being closed.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import app.garravan.reverb.FineAdjustCommitAccumulator;
import app.garravan.reverb.FineSeekInputSession;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import app.garravan.reverb.RangeDurationWheelInteraction;
import app.garravan.reverb.RangeExportEditorKt;
import app.garravan.reverb.RangeInputGesture;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class NativeSpringFineSeekState {
    public final Function0<?> invalidate;
    public final Function0<?> requestFrames;
    /**
     * Fallback duration owner handed to the default RangeInputGesture when the binding has no
     * gesture factory or its factory returns null.
     */
    public final RangeDurationWheelInteraction idleDurationOwner = new RangeDurationWheelInteraction(7, 0L);

    /**
     * Horizontal puck offset as a fraction of inputHorizontalTravel, clamped to -1..1 while
     * dragging and scaled toward 0 during the return.
     */
    public float horizontalPull;
    /**
     * Vertical offset before rangeFineTuneConstrainedY is applied; nothing here clamps it.
     */
    public float rawVerticalPull;

    /**
     * Binding set from outside; pointerEvent ignores all input while it is null or disabled, and
     * finishRun and cancel read its gesture factory.
     */
    public SpringFineSeekBinding binding;
    /**
     * Captured from binding on the first down and handed to every later run, even if binding is
     * replaced afterwards.
     */
    public SpringFineSeekBinding handlerBinding;
    /**
     * Run for the pointer currently held down; null between gestures.
     */
    public PointerRun run;
    /**
     * Session created for the latest down; it stays set after a refused admit so the next down or
     * cancel can cancel it.
     */
    public FineSeekInputSession pointerOwner;
    /**
     * True when the binding has a gesture factory; new downs are then taken on the INITIAL pass
     * and the run waits for the FINAL pass before acting.
     */
    public boolean awaitingRangeTapOwner;
    /**
     * Set when a gesture ends or is refused while pointers are still pressed; no new run starts
     * until an event shows none pressed.
     */
    public boolean waitingForAllUp;
    /**
     * NaN until set; the slop test treats NaN or a negative value as 0, so any movement starts a
     * drag.
     */
    public float touchSlop = Float.NaN;
    /**
     * Set together with dragSession by startDrag and cleared by stopDrag; frame advances the
     * shuttle only while both are non-null.
     */
    public SpringFineSeekBinding frameBinding;
    public FineSeekInputSession dragSession;
    /**
     * Time of the previous drag frame, 0 meaning none yet.
     */
    public long lastDragFrame;
    /**
     * Pull values captured by stopDrag that frame scales toward zero.
     */
    public float returnStartX;
    public float returnStartY;
    public boolean returning;
    /**
     * Frame time at which the return started, 0 until the first return frame stores it.
     */
    public long returnStartFrame;

    public NativeSpringFineSeekState(
            Function0<?> invalidate,
            Function0<?> requestFrames
    ) {
        this.invalidate = invalidate;
        this.requestFrames = requestFrames;
    }

    /**
     * Starts fine adjustment once per run. horizontalPull comes from the pointer's offset from the
     * view center: width 400, x 300 and travel 200 give (300 - 200) / 200 = 0.5; Math.max guards a
     * zero travel and the clamp keeps the result in -1..1. The current vertical pull becomes the
     * drag's base, so a drag continues from wherever the puck is, and onBeginFineAdjust receives
     * the initial shuttle rate.
     */
    public final void startDrag(PointerRun active, float x, int width) {
        var currentBinding = active.binding;
        if (active.fineAdjustStarted) return;
        currentBinding.getOnInteractionStart().invoke();
        active.dragStartRawVertical = rawVerticalPull;
        var geometry = active.geometry;
        horizontalPull = RangesKt.coerceIn(
                (x - width * 0.5f) / Math.max(1f, geometry.inputHorizontalTravel),
                -1f,
                1f
        );
        dragSession = active.session;
        frameBinding = binding;
        // Zero makes the next frame record a timestamp instead of advancing by an elapsed time
        // measured from nothing.
        lastDragFrame = 0L;
        returning = false;
        active.fineAdjustStarted = true;
        currentBinding.getOnBeginFineAdjust().invoke(RangeExportEditorKt.rangeFineTuneShuttleRate(
                horizontalPull,
                RangeExportEditorKt.rangeFineTuneConstrainedY(rawVerticalPull, horizontalPull),
                currentBinding.getDurationSeconds()
        ));
        invalidate.invoke();
        // Starts the frame calls that feed the shuttle.
        requestFrames.invoke();
    }

    /**
     * Ends the drag and decides whether to animate back: the return runs only if either pull is at
     * least 0.0001 in magnitude; otherwise both snap to exactly 0 and no frames are requested.
     * Example: horizontal 0.00005 with vertical 0 snaps to rest.
     */
    public final void stopDrag() {
        dragSession = null;
        frameBinding = null;
        lastDragFrame = 0L;
        float x = horizontalPull;
        returnStartX = x;
        returnStartY = rawVerticalPull;
        // Zero lets frame stamp the start of the return on its first call.
        returnStartFrame = 0L;
        boolean pull = Math.abs(x) >= 0.0001f || Math.abs(returnStartY) >= 0.0001f;
        returning = pull;
        if (!pull) {
            horizontalPull = 0f;
            rawVerticalPull = 0f;
        }
        invalidate.invoke();
        if (returning) requestFrames.invoke();
    }

    /**
     * Closes a run. An uncommitted run only cancels its session. A committed run that never
     * started a drag counts as a tap: when it owned the tap and began on the puck, playback
     * toggles after a successful admit if pointerTapAllowed is still true; other taps only mark
     * the gesture terminal. A committed drag flushes the accumulator's leftover seconds through
     * onFineAdjust, stops the drag and calls onEndFineAdjust. The finally block runs on every
     * path, early returns included.
     */
    public final void finishRun(PointerRun active, boolean pointerCommitted, boolean waitForAllPointersUp) {
        SpringFineSeekBinding currentBinding;
        try {
            if (!pointerCommitted) {
                active.session.cancel();
                return;
            }
            currentBinding = active.binding;
            FineSeekInputSession session = active.session;
            RangeInputGesture control = session.input;
            if (!active.fineAdjustStarted) {
                if (active.ownsPointerTap && active.startedOnPuck) {
                    var togglePlayback = currentBinding.getOnTogglePlayback();
                    if (!control.admit()) return;
                    control.terminal = true;
                    if (session.pointerTapAllowed) {
                        togglePlayback.invoke();
                    }
                    return;
                }
                if (control.admit()) control.terminal = true;
                return;
            }
            if (!control.admit()) return;
            control.terminal = true;
            // Flush the pending fine adjust before ending it.
            FineAdjustCommitAccumulator commits = session.commits;
            float delta = commits.deltaSeconds;
            commits.deltaSeconds = 0f;
            commits.elapsedNanos = 0L;
            // The accumulator is zeroed before the call, and leftover seconds are reported only
            // when non-zero.
            if (delta != 0f) currentBinding.getOnFineAdjust().invoke(delta, 0.04f);
            if (dragSession == session) stopDrag();
            currentBinding.getOnEndFineAdjust().invoke();
        } finally {
            // Repeats stopDrag for paths that returned early, such as an uncommitted run that was
            // dragging.
            if (dragSession == active.session) stopDrag();
            if (pointerOwner == active.session) pointerOwner = null;
            if (run == active) run = null;
            // While pointers are still down, later events are swallowed until all are up;
            // otherwise tap ownership is derived from the binding at once.
            waitingForAllUp = waitForAllPointersUp;
            if (!waitForAllPointersUp) {
                awaitingRangeTapOwner = binding != null && binding.getCreateInputGesture() != null;
            }
        }
    }

    /**
     * Aborts whatever is in progress: an active run is finished uncommitted, or a session left
     * without a run after a refused admit is cancelled. Waiting for all pointers up is dropped
     * either way.
     */
    public final void cancel() {
        PointerRun active = run;
        if (active != null) finishRun(active, false, false);
        else {
            FineSeekInputSession session = pointerOwner;
            if (session != null) session.cancel();
        }
        waitingForAllUp = false;
        awaitingRangeTapOwner = binding != null && binding.getCreateInputGesture() != null;
    }

    /**
     * Drives the run from one event on one pass. With no run, an all-down event creates a session
     * and a run. With a tap-owned run, the FINAL pass after the down decides whether an off-puck
     * press starts dragging. Otherwise the MAIN pass tracks the run's pointer by id, moving or
     * starting the drag while pressed and finishing the run when it is released or missing.
     */
    public final void pointerEvent(NativeDragPointerEvent event, NativePointerPass pass, SpringFineSeekGeometry geometry) {
        if (binding == null || !binding.getEnabled()) return;

        // After a gesture ended with pointers still down, no run starts until a MAIN event shows
        // none pressed; that event itself is not used for a new run.
        if (waitingForAllUp) {
            if (pass != NativePointerPass.MAIN) return;

            var changes = event.changes;
            var iterator = changes.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().pressed) return;
            }
            waitingForAllUp = false;
            awaitingRangeTapOwner = binding != null && binding.getCreateInputGesture() != null;
            return;
        }

        PointerRun active = run;
        if (active == null) {
            boolean awaitingTap = awaitingRangeTapOwner;
            // With a tap owner, downs are taken, and consumed below, on the INITIAL pass;
            // otherwise on MAIN.
            if (pass != (awaitingTap ? NativePointerPass.INITIAL : NativePointerPass.MAIN)) return;

            var changes = event.changes;
            // Only an event in which every change just went down starts a run; its first change
            // becomes the tracked pointer.
            if (changes.isEmpty()) return;
            var iterator = changes.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().getChangedToDown()) return;
            }

            var change = CollectionsKt.first(changes);
            if (awaitingTap) change.consume();

            FineSeekInputSession previous = pointerOwner;
            // A session left by a refused admit is cancelled before being replaced.
            if (previous != null) previous.cancel();
            SpringFineSeekBinding currentBinding = handlerBinding;
            if (currentBinding == null) {
                currentBinding = binding;
                if (currentBinding == null) throw new IllegalStateException("Required value was null.");
                handlerBinding = currentBinding;
            }
            // The binding's factory wins when it returns a gesture; otherwise a default
            // RangeInputGesture is built that stays enabled only while a binding is present and
            // enabled.
            FineSeekInputSession newOwner = new FineSeekInputSession(
                    gestureHandlers -> {
                        SpringFineSeekBinding factoryBinding = binding;
                        if (factoryBinding != null) {
                            var gestureFactory = factoryBinding.getCreateInputGesture();
                            if (gestureFactory != null) {
                                var gestures = gestureFactory.invoke(gestureHandlers);
                                if (gestures != null) return gestures;
                            }
                        }
                        return new RangeInputGesture(
                                () -> binding != null && binding.getEnabled(),
                                () -> idleDurationOwner,
                                gestureHandlers
                        );
                    },
                    (session, cancelled) -> {
                        // Runs when the session ends: releases the pointer ownership and drag held
                        // by this session, and calls onCancelFineAdjust only when a dragging
                        // session, or a tap-owned session that still owned the pointer, is
                        // cancelled.
                        boolean ownedPointer = pointerOwner == session;
                        boolean ownedDrag = dragSession == session;
                        if (ownedPointer) pointerOwner = null;
                        if (ownedDrag) stopDrag();
                        boolean awaitedTap = awaitingTap && ownedPointer;
                        if (cancelled && (awaitedTap || ownedDrag)) {
                            SpringFineSeekBinding cancelBinding = binding;
                            if (cancelBinding != null) cancelBinding.getOnCancelFineAdjust().invoke();
                        }
                        return Unit.INSTANCE;
                    }
            );
            pointerOwner = newOwner;
            var input = newOwner.input;
            // If the new session refuses admission, no run is created and waitingForAllUp records
            // whether any change is still pressed.
            if (!input.admit()) {
                var cancelChanges = event.changes;
                if (cancelChanges.isEmpty()) {
                    waitingForAllUp = false;
                } else {
                    var cancelIterator = cancelChanges.iterator();
                    while (true) {
                        if (!cancelIterator.hasNext()) {
                            waitingForAllUp = false;
                            break;
                        }
                        if (cancelIterator.next().pressed) {
                            waitingForAllUp = true;
                            break;
                        }
                    }
                }
                return;
            }
            // Puck center in view pixels: view center plus each pull times its travel, using the
            // constrained vertical pull.
            float puckX = geometry.width * 0.5f
                    + geometry.inputHorizontalTravel * horizontalPull;
            float puckY = geometry.height * 0.5f
                    + RangeExportEditorKt.rangeFineTuneConstrainedY(rawVerticalPull, horizontalPull)
                            * geometry.inputVerticalTravel;
            // The position packs x as float bits in the high 32 bits and y in the low 32 bits.
            float down = Float.intBitsToFloat((int) (change.position >> 32));
            float y = Float.intBitsToFloat((int) (change.position & 0xffffffffL));
            // Hit radius is 32 times density: density 2 gives 64 px, so a down 40 px right of and
            // 50 px below the center (distance about 64.03) misses.
            float thumb = geometry.density * 32f;
            float dx = down - puckX;
            float dy = y - puckY;
            if (thumb < 0f) thumb = 0f;
            boolean targetPuck = dx * dx + dy * dy <= thumb * thumb;
            PointerRun current = new PointerRun(
                    newOwner,
                    currentBinding,
                    change.id,
                    change.position,
                    geometry,
                    targetPuck,
                    awaitingTap,
                    rawVerticalPull
            );
            run = current;
            // A puck press waits for slop in later MAIN events and a tap-owned press waits for the
            // FINAL pass; an off-puck press with no tap owner starts dragging at once and consumes
            // the down.
            if (targetPuck || awaitingTap) return;
            // Admission is checked again before dragging; a refusal finishes the run uncommitted.
            if (!input.admit()) {
                var cancelledChanges = event.changes;
                finishRun(current, false, cancelledChanges.isEmpty() ? false : anyPressed(cancelledChanges));
                return;
            }
            startDrag(
                    current,
                    Float.intBitsToFloat((int) (change.position >> 32)),
                    geometry.width
            );
            change.consume();
            return;
        }

        boolean tappedDuringCreation = active.ownsPointerTap;
        FineSeekInputSession session = active.session;
        RangeInputGesture input = session.input;
        var activeGeometry = active.geometry;
        // Tap-owned runs act on the FINAL pass after the down: a puck press keeps waiting for
        // slop, an off-puck press starts dragging at the down x if admitted, and otherwise the run
        // ends uncommitted.
        if (active.awaitingDownFinal) {
            if (pass != NativePointerPass.FINAL) return;
            active.awaitingDownFinal = false;
            if (active.startedOnPuck) return;
            if (input.admit()) {
                startDrag(active, Float.intBitsToFloat((int) (active.down >> 32)), geometry.width);
                return;
            }
            var cancelledChanges = event.changes;
            boolean cancelledInputPressed = false;
            if (!cancelledChanges.isEmpty()) {
                var cancelledIterator = cancelledChanges.iterator();
                while (cancelledIterator.hasNext()) {
                    if (cancelledIterator.next().pressed) {
                        cancelledInputPressed = true;
                        break;
                    }
                }
            }
            finishRun(active, false, cancelledInputPressed);
            return;
        }
        if (pass != NativePointerPass.MAIN) return;

        var changes = event.changes;
        NativeDragPointerChange currentChange = null;
        var iterator = changes.iterator();
        while (iterator.hasNext()) {
            var candidate = iterator.next();
            // The run follows only its own pointer id; a missing id is treated below as a failed
            // release and cancels the session.
            if (candidate.id == active.id) {
                currentChange = candidate;
                break;
            }
        }
        var currentChangeFinal = currentChange;
        var tapChange = currentChangeFinal;
        // A tap-owned run loses its tap once the pointer leaves a square of 64 times density
        // centered on the puck, or once another handler has consumed the change, and it never
        // regains it. Example: density 2 and width 400 give thumbSize 128 and thumbX round(136) =
        // 136, so with no pull the center x is 200 and the square spans 136..264.
        if (tapChange != null && tappedDuringCreation) {
            long position = tapChange.position;
            int thumbSize = MathKt.roundToInt(64f * activeGeometry.density);
            float thumbX = (float) MathKt.roundToInt((activeGeometry.width - thumbSize) * 0.5f);
            float thumbY = (float) MathKt.roundToInt((activeGeometry.height - thumbSize) * 0.5f);
            float minX = thumbX + (thumbSize * 0.5f);
            float minY = thumbY + (thumbSize * 0.5f);
            float x = Float.intBitsToFloat((int) (position >> 32));
            float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
            float centerX = minX + (float) MathKt.roundToInt(horizontalPull * activeGeometry.inputHorizontalTravel);
            float centerY = minY + (float) MathKt.roundToInt(
                    RangeExportEditorKt.rangeFineTuneConstrainedY(rawVerticalPull, horizontalPull)
                            * activeGeometry.inputVerticalTravel
            );
            float hitRadius = thumbSize * 0.5f;
            boolean insideTarget = Math.abs(x - centerX) <= hitRadius
                    && Math.abs(y - centerY) <= hitRadius;
            boolean consumed = tapChange.consumption.consumed;
            if (!insideTarget || consumed) session.pointerTapAllowed = false;
        }
        if (tapChange != null && tapChange.pressed) {
            // The move runs inside the gesture's perform; if perform refuses, the run finishes
            // uncommitted, waiting for all pointers up if any change is still pressed.
            if (!input.perform(() -> {
                var change = tapChange;
                if (!active.fineAdjustStarted) {
                    float dx = Float.intBitsToFloat((int) (change.position >> 32))
                            - Float.intBitsToFloat((int) (active.down >> 32));
                    float dy = Float.intBitsToFloat((int) (change.position & 0xffffffffL))
                            - Float.intBitsToFloat((int) (active.down & 0xffffffffL));
                    // Example: slop 8 and a move of (6, 6) give 72 > 64, so the drag starts at the
                    // current x.
                    float slop = !(touchSlop >= 0f) ? 0f : touchSlop;
                    if (dx * dx + dy * dy > slop * slop) {
                        startDrag(active, Float.intBitsToFloat((int) (change.position >> 32)), geometry.width);
                    }
                }
                if (active.fineAdjustStarted) {
                    var runGeometry = active.geometry;
                    float x = Float.intBitsToFloat((int) (change.position >> 32));
                    horizontalPull = RangesKt.coerceIn(
                            (x - geometry.width * 0.5f)
                                    / Math.max(1f, runGeometry.inputHorizontalTravel),
                            -1f,
                            1f
                    );
                    // Vertical pull is the drag's base plus the y movement over 2.35 times the
                    // vertical travel: travel 100 and a 47 px move add 47 / 235 = 0.2. Unlike the
                    // horizontal pull, it is relative to the down point and unclamped.
                    rawVerticalPull = active.dragStartRawVertical
                            + (Float.intBitsToFloat((int) (change.position & 0xffffffffL))
                                    - Float.intBitsToFloat((int) (active.down & 0xffffffffL)))
                                    / Math.max(1f, runGeometry.inputVerticalTravel * 2.35f);
                    change.consume();
                    invalidate.invoke();
                }
                return Unit.INSTANCE;
            })) {
                var cancelledChanges = event.changes;
                finishRun(active, false, cancelledChanges.isEmpty() ? false : anyPressed(cancelledChanges));
            }
            return;
        }

        // A release commits only when the tracked change is up and unconsumed; a consumed or
        // missing change cancels the session instead, and tap-owned runs consume the release
        // change.
        boolean released = tapChange != null && !tapChange.pressed && !tapChange.consumption.consumed;
        if (!released) session.cancel();
        if (tappedDuringCreation && tapChange != null) tapChange.consume();
        var releasedChanges = event.changes;
        finishRun(active, released, releasedChanges.isEmpty() ? false : anyPressed(releasedChanges));
    }

    /**
     * One frame at frameNanos. During a drag, the shuttle rate times the time since the last frame
     * goes through the session's commit accumulator (the first frame only records its time). After
     * a drag, the pull springs back to rest over 210 ms along (cosh(3.4 (1 - t)) - 1) / (cosh(3.4) - 1).
     */
    public final void frame(long frameNanos) {
        FineSeekInputSession session = dragSession;
        SpringFineSeekBinding drag = frameBinding;
        if (session != null && drag != null) {
            long last = lastDragFrame;
            lastDragFrame = frameNanos;
            if (last == 0L) return;
            float rate = RangeExportEditorKt.rangeFineTuneShuttleRate(horizontalPull, RangeExportEditorKt.rangeFineTuneConstrainedY(rawVerticalPull, horizontalPull), drag.getDurationSeconds());
            // Example: rate 0.5 and a 16,666,667 ns frame give 0.5 * 16666667 / 1e9 ≈ 0.00833
            // seconds; the FineAdjustShuttleCallback for this frame carries the same rate.
            long elapsed = frameNanos - last;
            session.input.perform(new app.garravan.reverb.FineSeekFrameTick(session, rate * elapsed / 1e9f, elapsed,
                    new app.garravan.reverb.NativeRangeTimelineInput$$ExternalSyntheticLambda0(drag, (byte) 1), new FineAdjustShuttleCallback(drag, rate)));
            return;
        }
        if (!returning) return;
        // The first return frame stamps the start, so t begins at 0.
        if (returnStartFrame == 0L) returnStartFrame = frameNanos;
        // Example: 105 ms after the start t = 0.5 and the numerator is cosh(1.7) - 1 ≈ 1.83; at t
        // = 1 the numerator is cosh(0) - 1 = 0, so both pulls land exactly at zero and returning
        // clears.
        float t = Math.min(1f, (frameNanos - returnStartFrame) / 2.1e8f);
        float left = ((float) Math.cosh(3.4f * (1f - t)) - 1f) / NativeSpringFineSeekStateKt.fineSeekReturnDenominator;
        horizontalPull = returnStartX * left;
        rawVerticalPull = returnStartY * left;
        if (t >= 1f) returning = false;
        invalidate.invoke();
    }

    /**
     * Reports whether any change is still pressed, false for an empty list; run endings pass it as
     * waitForAllPointersUp.
     */
    private static boolean anyPressed(List<? extends NativeDragPointerChange> changes) {
        for (NativeDragPointerChange change : changes) {
            if (change.pressed) return true;
        }
        return false;
    }

    /**
     * One pressed pointer from down to finish: its session and binding, the tracked pointer id,
     * its packed down position, the geometry at the down, and whether it began on the puck and
     * owns the tap.
     */
    public static final class PointerRun {
        public final FineSeekInputSession session;
        public final SpringFineSeekBinding binding;
        public final long id;
        public final long down;
        public final SpringFineSeekGeometry geometry;
        public final boolean startedOnPuck;
        public final boolean ownsPointerTap;
        /**
         * Starts equal to ownsPointerTap and is cleared on the FINAL pass after the down.
         */
        public boolean awaitingDownFinal;
        /**
         * Set once by startDrag; finishRun uses it to choose between a tap and a drag commit.
         */
        public boolean fineAdjustStarted;
        /**
         * Raw vertical pull when the drag began; vertical movement is added to it.
         */
        public float dragStartRawVertical;

        public PointerRun(
                FineSeekInputSession session,
                SpringFineSeekBinding binding,
                long id,
                long down,
                SpringFineSeekGeometry geometry,
                boolean startedOnPuck,
                boolean ownsPointerTap,
                float dragStartRawVertical
        ) {
            this.session = session;
            this.binding = binding;
            this.id = id;
            this.down = down;
            this.geometry = geometry;
            this.startedOnPuck = startedOnPuck;
            this.ownsPointerTap = ownsPointerTap;
            this.dragStartRawVertical = dragStartRawVertical;
            fineAdjustStarted = false;
            awaitingDownFinal = ownsPointerTap;
        }
    }
}
