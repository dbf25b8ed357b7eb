/*
 * Acts as the observer pointer node for three owners, with $r8$classId picking which one: 0 is a
 * NativeVerticalPhaseBinding, 1 is a NativeLibraryScrollOwner, and any other value is a
 * NativeOnboardingPagerPhaseBinding. bindMotion must run before dispatch. It caches the root
 * MotionEvent, the coordinate mapping and the pointer mask, and on the initial pass dispatch reads
 * them back to give the owner's overscroll a local-space event limited to the masked pointers.
 * getView ties the node to the view each owner exposes, and owner 1 also reports the start of a
 * user touch before the overscroll hand-off.
 */
package garravan.ui.scroll;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.garravan.reverb.nativeui.NativeLibraryScrollOwner;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import garravan.ui.input.phase.NativePointerCoordinates;
import garravan.ui.input.phase.NativePointerHitTestKt;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.reverb.onboarding.NativeOnboardingPagerPhaseBinding;

public final class NativeVerticalPhaseBinding$observerNode$1 implements NativeViewPhasePointerNode {
    /**
     * These three fields hold the values from the last bindMotion call and stay set until the next
     * one, so dispatch always works on the most recent binding; rootEvent keeps the very
     * MotionEvent object that was passed in.
     */
    public NativePointerCoordinates coordinates;
    public int pointerMask;
    public MotionEvent rootEvent;
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object this$0;

    public NativeVerticalPhaseBinding$observerNode$1(Object obj, byte b) {
        this.$r8$classId = b;
        this.this$0 = obj;
    }

    private final /* synthetic */ void cancelBinding() {
    }

    private final /* synthetic */ void cancelNodes() {
    }

    private final /* synthetic */ void cancelObserverNode() {
    }

    @Override // garravan.ui.input.phase.NativeViewPhasePointerNode
    public final View getView() {
        // The vertical binding and the pager binding give their viewport, while the library owner
        // gives its view field.
        switch (this.$r8$classId) {
            case 0:
                return ((NativeVerticalPhaseBinding) this.this$0).viewport;
            case 1:
                return ((NativeLibraryScrollOwner) this.this$0).getView();
            default:
                return ((NativeOnboardingPagerPhaseBinding) this.this$0).getViewport();
        }
    }

    @Override // garravan.ui.input.phase.NativeViewPhasePointerNode
    public final void bindMotion(MotionEvent motionEvent, NativePointerCoordinates nativePointerCoordinates, int pointerMask) {
        // Every owner stores the same three values, and nothing is validated here, so a null event
        // or null coordinates only surface later in dispatch.
        switch (this.$r8$classId) {
            case 0:
                this.rootEvent = motionEvent;
                this.coordinates = nativePointerCoordinates;
                this.pointerMask = pointerMask;
                return;
            case 1:
                this.rootEvent = motionEvent;
                this.coordinates = nativePointerCoordinates;
                this.pointerMask = pointerMask;
                return;
            default:
                this.rootEvent = motionEvent;
                this.coordinates = nativePointerCoordinates;
                this.pointerMask = pointerMask;
                return;
        }
    }

    // On the initial pass, feeds the bound pointers in local coordinates to the owner's overscroll.
    @Override // garravan.ui.input.phase.NativeViewPhasePointerNode
    public final void dispatch(NativeDragPointerEvent nativeDragPointerEvent, NativePointerPass nativePointerPass) {
        switch (this.$r8$classId) {
            case 0:
                // Any pass other than INITIAL returns at once, so the overscroll sees each event
                // only from the initial pass.
                if (nativePointerPass == NativePointerPass.INITIAL) {
                    MotionEvent motionEvent = this.rootEvent;
                    // A null rootEvent means bindMotion supplied no event; the branch goes to the
                    // "Required value was null." helper and returns without touching the
                    // overscroll.
                    if (motionEvent != null) {
                        // The node treats local as its own: the finally block recycles it on every
                        // exit, including the throw for missing coordinates.
                        MotionEvent local = NativePointerHitTestKt.nativePointerSubset(motionEvent, this.pointerMask);
                        try {
                            NativePointerCoordinates nativePointerCoordinates = this.coordinates;
                            if (nativePointerCoordinates != null) {
                                // transform maps local from root coordinates into the viewport's
                                // space through rootToLocal, so the overscroll receives positions
                                // relative to its own view.
                                local.transform(nativePointerCoordinates.rootToLocal);
                                NativeVerticalViewport nativeVerticalViewport = ((NativeVerticalPhaseBinding) this.this$0).viewport;
                                nativeVerticalViewport.getClass();
                                nativeVerticalViewport.getOwner().getOverscroll().pointer(local);
                                return;
                            }
                            // Coordinates are checked only after the subset has been made; the
                            // exception still passes through finally, so local is recycled before
                            // the exception propagates.
                            throw new IllegalArgumentException("Required value was null.");
                        } finally {
                            local.recycle();
                        }
                    } else {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                        return;
                    }
                } else {
                    return;
                }
            case 1:
                NativeLibraryScrollOwner nativeLibraryScrollOwner = (NativeLibraryScrollOwner) this.this$0;
                NativeSourceRecyclerView nativeSourceRecyclerView = nativeLibraryScrollOwner.getView();
                if (nativePointerPass == NativePointerPass.INITIAL) {
                    // The user-scroll callback fires only while the recycler view is enabled, but
                    // the overscroll hand-off below runs either way.
                    if (nativeSourceRecyclerView.isEnabled()) {
                        ArrayList changes = nativeDragPointerEvent.changes;
                        if (!changes.isEmpty()) {
                            int size = changes.size();
                            for (int i = 0; i < size; i++) {
                                NativeDragPointerChange change = (NativeDragPointerChange) changes.get(i);
                                // A change counts as a new touch when pressed is true now and
                                // previouslyPressed is false; break stops at the first one, so the
                                // callback runs at most once per event. Example: for changes [held
                                // pointer, new pointer], the loop skips the first, fires on the
                                // second and stops.
                                if (change.pressed && !change.previouslyPressed) {
                                    Function0 function0 = nativeSourceRecyclerView.getSourceOnUserScroll();
                                    // getSourceOnUserScroll may return null, in which case nobody
                                    // is notified, but the loop still stops at this change.
                                    if (function0 != null) {
                                        function0.invoke();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    // From here the library owner follows the same path as owner 0 and ends at its
                    // own overscroll.
                    MotionEvent motionEvent = this.rootEvent;
                    if (motionEvent != null) {
                        MotionEvent local = NativePointerHitTestKt.nativePointerSubset(motionEvent, this.pointerMask);
                        try {
                            NativePointerCoordinates nativePointerCoordinates = this.coordinates;
                            if (nativePointerCoordinates != null) {
                                local.transform(nativePointerCoordinates.rootToLocal);
                                nativeLibraryScrollOwner.getOverscroll().pointer(local);
                                return;
                            }
                            throw new IllegalArgumentException("Required value was null.");
                        } finally {
                            local.recycle();
                        }
                    } else {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                        return;
                    }
                } else {
                    return;
                }
            default:
                // The pager owner reaches its overscroll through its scroll field; otherwise the
                // steps match the other owners.
                if (nativePointerPass == NativePointerPass.INITIAL) {
                    MotionEvent motionEvent = this.rootEvent;
                    if (motionEvent != null) {
                        MotionEvent local = NativePointerHitTestKt.nativePointerSubset(motionEvent, this.pointerMask);
                        try {
                            NativePointerCoordinates nativePointerCoordinates = this.coordinates;
                            if (nativePointerCoordinates != null) {
                                local.transform(nativePointerCoordinates.rootToLocal);
                                ((NativeOnboardingPagerPhaseBinding) this.this$0).getScroll$app().getOverscroll().pointer(local);
                                return;
                            }
                            throw new IllegalArgumentException("Required value was null.");
                        } finally {
                            local.recycle();
                        }
                    } else {
                        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Required value was null.");
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    @Override // garravan.ui.input.phase.NativeViewPhasePointerNode
    public final void cancel() {
        switch (this.$r8$classId) {
        }
    }
}
