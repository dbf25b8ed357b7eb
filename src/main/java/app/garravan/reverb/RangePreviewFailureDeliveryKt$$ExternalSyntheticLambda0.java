package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Deferred callback that rechecks the dispatch condition when it runs and then reports either the
 * primary failure or the secondary throwable.
 */
public final /* synthetic */ class RangePreviewFailureDeliveryKt$$ExternalSyntheticLambda0 implements Function0 {
    public final /* synthetic */ Function0 f$0;
    public final /* synthetic */ Function1 f$1;
    public final /* synthetic */ Throwable f$2;
    public final /* synthetic */ Throwable f$3;
    public final /* synthetic */ TimelineAudioPreviewController$stream$9 f$4;

    public /* synthetic */ RangePreviewFailureDeliveryKt$$ExternalSyntheticLambda0(Function0 function0, Function1 function1, Throwable th, Throwable th2, TimelineAudioPreviewController$stream$9 deliver) {
        this.f$0 = function0;
        this.f$1 = function1;
        this.f$2 = th;
        this.f$3 = th2;
        this.f$4 = deliver;
    }

    public final Object invoke() {
        // Because the condition is read again at run time, the outcome reflects any state change
        // since the action was scheduled.
        if (((Boolean) this.f$0.invoke()).booleanValue()) {
            this.f$1.invoke(this.f$2);
        } else if (this.f$3 != null) {
            try {
                // Throws from the fallback delivery are swallowed so they cannot replace the
                // outcome being reported.
                this.f$4.invoke(this.f$3);
            } catch (Throwable th) {
            }
        }
        return Unit.INSTANCE;
    }
}
