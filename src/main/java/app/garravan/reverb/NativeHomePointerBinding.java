/*
 * Connects the home scaffold view to the pointer router by building hit layouts for views on
 * demand and turning the home view's pointer events into a vertical drag. The drag node, created
 * in the constructor, drives the shared NativeHomeVerticalDrag through DOWN, SLOP, DRAG and
 * WAIT_UP. It uses the FINAL pass to release after every pointer lifts and to give up when another
 * handler consumed the pointer under test. refresh restarts the drag when the gesture flag flips
 * and evicts cached layouts whose views no longer sit under home. close restarts the drag and
 * cancels every cached click node.
 */
package app.garravan.reverb;

import android.view.View;

import androidx.annotation.NonNull;

import app.garravan.reverb.nativeui.ReverbHomeScaffoldView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import garravan.ui.geometry.Offset;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

/** View-level adapter for the pointer router. */
public final class NativeHomePointerBinding implements AutoCloseable {
    /**
     * Marks the one view that receives the drag nodes, and is the ancestor that refresh searches
     * for.
     */
    public final ReverbHomeScaffoldView home;
    public final NativeWindowPointerCoordinates geometry;
    public final NativeMainScreenViewExternalSyntheticLambda4 density;
    public final NativeMainScreenFunction1 customLayout;
    public final NativeMainScreenViewExternalSyntheticLambda5 gestureEnabled;
    public final NativeHomeVerticalDrag vertical;
    /**
     * Keyed by reference, so views whose equals or hashCode are overridden still get separate
     * layouts.
     */
    public final IdentityHashMap<View, NativeHomePointerBinding$Layout> layouts = new IdentityHashMap<>();
    public final List<NativeViewPhasePointerNode> enabledHomeNodes;
    public final List<NativeViewPhasePointerNode> disabledHomeNodes;

    /**
     * Last gesture flag seen; refresh compares against it to detect a flip.
     */
    public boolean wasEnabled;

    public NativeHomePointerBinding(
            ReverbHomeScaffoldView home,
            NativeWindowPointerCoordinates geometry,
            NativeMainScreenViewExternalSyntheticLambda4 density,
            NativeHomeVerticalDrag vertical,
            NativeMainScreenViewExternalSyntheticLambda5 gestureEnabled,
            NativeMainScreenFunction1 customLayout
    ) {
        this.home = home;
        this.geometry = geometry;
        this.density = density;
        this.vertical = vertical;
        this.gestureEnabled = gestureEnabled;
        this.customLayout = customLayout;
        // Seeded from the current flag, so the first refresh restarts the drag only if the flag
        // has changed since construction.
        wasEnabled = (Boolean) gestureEnabled.invoke();

        // Feeds the home view's pointer events into the vertical drag while gestures are enabled.
        NativeViewPhasePointerNode parentNode = new NativeViewPhasePointerNode() {
            @Override
            public void cancel() {
                // The state is read before restart sets it back to DOWN; onCancel fires only if a
                // drag had begun, so cancelling during slop or WAIT_UP reports nothing.
                boolean dragging = vertical.state == NativeHomeVerticalDrag$State.DRAG;
                vertical.restart();
                if (dragging) vertical.onCancel.invoke();
            }

            @Override
            public void dispatch(@NonNull NativeDragPointerEvent event, @NonNull NativePointerPass pass) {
                // The switch below runs only on passes that are neither INITIAL nor FINAL.
                if (pass == NativePointerPass.INITIAL) return;
                List<NativeDragPointerChange> changes = event.changes;
                // In WAIT_UP, movement is ignored; an event whose changes list is empty counts as
                // all pointers up.
                if (vertical.state == NativeHomeVerticalDrag$State.WAIT_UP) {
                    // Start over once every pointer has been lifted.
                    if (pass == NativePointerPass.FINAL) {
                        for (NativeDragPointerChange change : changes) if (change.pressed) return;
                        vertical.restart();
                    }
                    return;
                }
                if (pass == NativePointerPass.FINAL) {
                    // Cleared on every FINAL pass, so a check covers a single event; if the
                    // recorded pointer is consumed by then, the drag stops tracking.
                    Long verifyFinal = vertical.verifyFinal;
                    vertical.verifyFinal = null;
                    if (verifyFinal != null) {
                        for (NativeDragPointerChange change : changes) {
                            if (change.id == verifyFinal) {
                                if (change.consumption.consumed) vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                                break;
                            }
                        }
                    }
                    return;
                }
                switch (vertical.state) {
                    case DOWN -> {
                        // Tracking starts only when every change in the event is a fresh press,
                        // and the first change becomes the tracked pointer.
                        if (changes.isEmpty()) return;
                        for (NativeDragPointerChange change : changes) if (!change.getChangedToDown()) return;
                        NativeDragPointerChange down = changes.get(0);
                        vertical.pointerId = down.id;
                        vertical.accumulated = 0f;
                        // Pointer type 2 gets a 144th of the touch slop.
                        vertical.threshold = down.type == 2
                                ? ((Number) vertical.touchSlop.invoke()).floatValue() / 144f
                                : ((Number) vertical.touchSlop.invoke()).floatValue();
                        vertical.state = NativeHomeVerticalDrag$State.SLOP;
                    }
                    case SLOP -> {
                        NativeDragPointerChange current = null;
                        for (NativeDragPointerChange change : changes) {
                            if (change.id == vertical.pointerId) {
                                current = change;
                                break;
                            }
                        }
                        // A tracked pointer that is missing from the event, or already consumed by
                        // another handler, ends the attempt.
                        if (current == null || current.consumption.consumed) {
                            vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                            return;
                        }
                        // When the tracked pointer lifts, tracking moves to the first pointer
                        // still pressed and keeps the accumulated distance; if none is pressed,
                        // the attempt ends.
                        if (current.getChangedToUp()) {
                            NativeDragPointerChange next = null;
                            for (NativeDragPointerChange change : changes) {
                                if (change.pressed) {
                                    next = change;
                                    break;
                                }
                            }
                            if (next != null) vertical.pointerId = next.id;
                            else vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                            return;
                        }
                        // Only the low 32 bits, the vertical delta, are added, so sideways motion
                        // never counts toward the slop.
                        vertical.accumulated += Float.intBitsToFloat((int) (current.getDelta_d4jUCHQ() & 0xffffffffL));
                        if (Math.abs(vertical.accumulated) >= vertical.threshold) {
                            float signed = vertical.accumulated;
                            // Lead is the overshoot past the threshold with its sign kept:
                            // threshold 8 and accumulated -11 give a lead of -3. onDelta therefore
                            // receives only the movement beyond the slop.
                            float lead = signed - Math.signum(signed) * vertical.threshold;
                            current.consume();
                            vertical.state = NativeHomeVerticalDrag$State.DRAG;
                            vertical.onStart.invoke(new Offset(current.position));
                            vertical.onDelta.invoke(lead);
                            return;
                        }
                        // Recheck this pointer in the final pass; if it was consumed there, stop tracking.
                        vertical.verifyFinal = current.id;
                    }
                    case DRAG -> {
                        NativeDragPointerChange current = null;
                        for (NativeDragPointerChange change : changes) {
                            if (change.id == vertical.pointerId) {
                                current = change;
                                break;
                            }
                        }
                        // Losing the tracked pointer mid-drag counts as a cancel.
                        if (current == null) {
                            vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                            vertical.onCancel.invoke();
                            return;
                        }
                        NativePointerConsumption consumption = current.consumption;
                        // A lift hands the drag to another pressed pointer if there is one;
                        // otherwise the drag ends with onEnd, or with onCancel if the lift was
                        // already consumed.
                        if (current.getChangedToUp()) {
                            NativeDragPointerChange next = null;
                            for (NativeDragPointerChange change : changes) {
                                if (change.pressed) {
                                    next = change;
                                    break;
                                }
                            }
                            if (next != null) {
                                vertical.pointerId = next.id;
                            } else {
                                vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                                if (consumption.consumed) vertical.onCancel.invoke();
                                else vertical.onEnd.invoke();
                            }
                            return;
                        }
                        float dy = Float.intBitsToFloat((int) (current.getDelta_d4jUCHQ() & 0xffffffffL));
                        // A zero vertical delta returns before the consumption check, so purely
                        // sideways moves neither cancel nor report.
                        if (dy == 0f) return;
                        // Nonzero motion that another handler consumed cancels the drag; otherwise
                        // the delta is reported and the change is consumed.
                        if (consumption.consumed) {
                            vertical.state = NativeHomeVerticalDrag$State.WAIT_UP;
                            vertical.onCancel.invoke();
                        } else {
                            vertical.onDelta.invoke(dy);
                            current.consume();
                        }
                    }
                }
            }

            @Override
            public boolean getAttached() {
                // Reports detached while gestures are off, even when the node is still held in a
                // list.
                return home.isAttachedToWindow() && (Boolean) gestureEnabled.invoke();
            }

            @NonNull
            @Override
            public View getView() {
                return home;
            }
        };
        // Ignores every event; it is the home view's only node while gestures are disabled.
        NativeViewPhasePointerNode surfaceNode = new NativeViewPhasePointerNode() {
            @Override
            public void cancel() {
            }

            @Override
            public void dispatch(@NonNull NativeDragPointerEvent event, @NonNull NativePointerPass pass) {
            }

            @NonNull
            @Override
            public View getView() {
                return home;
            }
        };
        // Both lists are immutable and shared by the home layout on every hit test.
        enabledHomeNodes = List.of(parentNode, surfaceNode);
        disabledHomeNodes = List.of(surfaceNode);
    }

    public void refresh() {
        boolean enabled = (Boolean) gestureEnabled.invoke();
        // A flip resets any partly tracked gesture without calling onCancel.
        if (enabled != wasEnabled) {
            wasEnabled = enabled;
            vertical.restart();
        }
        List<View> detached = new ArrayList<>();
        // Each cached view's parent chain is followed until home is found or the chain leaves the
        // View hierarchy. Stale views are collected first and removed in a second loop, because
        // removing during keySet iteration would throw ConcurrentModificationException.
        for (View owner : layouts.keySet()) {
            View current = owner;
            for (; current != null; current = current.getParent() instanceof View parent ? parent : null) {
                if (current == home) break;
            }
            if (current == null) detached.add(owner);
        }
        for (View owner : detached) {
            NativeHomePointerBinding$Layout layout = layouts.remove(owner);
            if (layout == null) continue;
            // A removed view's click node, if any, is cancelled.
            NativeViewPhasePointerNode click = layout.clickNodes.isEmpty() ? null : layout.clickNodes.get(0);
            if (click != null) click.cancel();
        }
    }

    /**
     * Lookups try the custom callback first, then NativeHomePointerRoot, then the cache. Custom
     * and root layouts are never stored in layouts, so refresh and close never cancel their nodes.
     */
    public NativeViewPointerHitLayout layoutFor(View owner) {
        NativeViewPointerHitLayout custom = (NativeViewPointerHitLayout) customLayout.invoke(owner);
        if (custom != null) return custom;
        if (owner instanceof NativeHomePointerRoot root) {
            // The root's geometry is reseeded with the window's screen position on every lookup,
            // before its own layout is returned.
            root.getGeometry().beginFromParent_szfHCVE(geometry.windowPositionInScreen);
            return root.getOwnedLayout();
        }
        NativeHomePointerBinding$Layout layout = layouts.get(owner);
        if (layout == null) {
            layout = new NativeHomePointerBinding$Layout(this, owner);
            layouts.put(owner, layout);
        }
        return layout;
    }

    @Override
    public void close() {
        // Resets the drag without calling onCancel, even if a drag is in progress.
        vertical.restart();
        for (NativeHomePointerBinding$Layout layout : layouts.values()) {
            NativeViewPhasePointerNode click = layout.clickNodes.isEmpty() ? null : layout.clickNodes.get(0);
            if (click != null) click.cancel();
        }
        layouts.clear();
    }
}
