/*
 * Records on the pager the drag vector from a gesture's first down to its release, watching only
 * the initial pointer pass. A down stores the first pointer's position in the shared observer and
 * zeroes the pager's downUpX and downUpY. When every pointer is released unconsumed, the first
 * pointer's travel is written to those fields. Cancel or a consumed release just drops the stored
 * position.
 */
package app.garravan.reverb;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.view.View;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import garravan.ui.geometry.Offset;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class NativePagerDirectionPhaseNode implements NativeViewPhasePointerNode {
    public final NativeOnboardingPlacedPagerViewport view;
    public final NativePagerDirectionObserver observer;

    public NativePagerDirectionPhaseNode(NativeOnboardingPlacedPagerViewport view, NativePagerDirectionObserver observer) {
        this.view = view;
        this.observer = observer;
    }

    @Override
    public final void cancel() {
        this.observer.downPosition = null;
    }

    @Override
    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        event.getClass();
        if (pass == NativePointerPass.INITIAL) {
            NativePagerDirectionObserver observer = this.observer;
            NativeOnboardingPager pager = observer.pager;
            ArrayList changes = event.changes;
            // With no stored down, anything but a down event is ignored.
            if (observer.downPosition == null) {
                if (event.isDown()) {
                    observer.downPosition = new Offset(((NativeDragPointerChange) CollectionsKt.first(changes)).position);
                    pager.downUpX = 0.0f;
                    pager.downUpY = 0.0f;
                }
                return;
            }
            if (changes.isEmpty()) {
                return;
            }
            // Only an unconsumed release of every pointer records the drag vector.
            for (Object o : changes) {
                NativeDragPointerChange change = (NativeDragPointerChange) o;
                // A pointer still pressed keeps the stored down, so moves in between wait for the
                // final release.
                if (!change.getChangedToUp()) {
                    return;
                }
            }
            for (Object o : changes) {
                NativeDragPointerChange change = (NativeDragPointerChange) o;
                // A consumed release clears the start without writing, leaving the zeros set at
                // the down.
                if (change.consumption.consumed) {
                    observer.downPosition = null;
                    return;
                }
            }
            long position = ((NativeDragPointerChange) CollectionsKt.first(changes)).position;
            Offset downPosition = observer.downPosition;
            if (downPosition != null) {
                // Offsets pack x in the high 32 bits and y in the low 32 bits as float bits; down
                // (10,20) and up (40,5) give downUpX 30 and downUpY -15.
                long delta = Offset.minus_hQBYu9c(position, downPosition.packedValue);
                pager.downUpX = Float.intBitsToFloat((int) (delta >> 32));
                pager.downUpY = Float.intBitsToFloat((int) (delta & 4294967295L));
                observer.downPosition = null;
                return;
            }
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
        }
    }

    @Override
    public final View getView() {
        return this.view;
    }
}
