/*
 * Packs three one-argument callbacks into one class; $r8$classId selects the callback, and each
 * one closes over the two captured objects f$0 and f$1. Id 0 forwards a Float scroll delta and a
 * NativeVerticalScrollSource to a MutatorMutex. Id 1 binds a ReverbIcon to a ReverbGlyphView with
 * an integer argument. Any other id removes a NativeBringIntoViewRequest from the requests of a
 * NativeBringIntoViewRequestQueue.
 */
package garravan.ui.scroll;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.foundation.MutatorMutex;
import garravan.ui.reverb.ReverbGlyphView;
import garravan.ui.reverb.ReverbIcon;

public final /* synthetic */ class NativeVerticalScrollEngine$$ExternalSyntheticLambda0 implements Function1 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ NativeVerticalScrollEngine$$ExternalSyntheticLambda0(Object obj, Object obj2, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.$r8$classId) {
            case 0:
                MutatorMutex mutatorMutex = (MutatorMutex) this.f$0;
                NativeVerticalScrollSource source = (NativeVerticalScrollSource) this.f$1;
                // The mutex's dispatch result is returned unchanged, so the caller receives
                // whatever the mutex produces for this delta and source.
                return mutatorMutex.dispatch((Float) obj, source);
            case 1:
                ReverbGlyphView reverbGlyphView = (ReverbGlyphView) this.f$0;
                ReverbIcon reverbIcon = (ReverbIcon) this.f$1;
                int intValue = ((Integer) obj).intValue();
                // A null icon skips the bind and goes to the "Required value was null." helper,
                // after which null is returned instead of Unit.
                if (reverbIcon != null) {
                    reverbGlyphView.bind(reverbIcon, intValue);
                    return unit;
                }
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
                return null;
            default:
                NativeBringIntoViewRequestQueue queue = (NativeBringIntoViewRequestQueue) this.f$0;
                NativeBringIntoViewRequest nativeBringIntoViewRequest = (NativeBringIntoViewRequest) this.f$1;
                Throwable cause = (Throwable) obj;
                queue.getRequests().remove(nativeBringIntoViewRequest);
                return unit;
        }
    }
}
