/*
 * Holds a single shared coroutine scope for quick-save results. It runs on the IO dispatcher under
 * a SupervisorJob, so one failed child does not cancel the others.
 */
package app.garravan.reverb;


import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.scheduling.DefaultIoScheduler;

public abstract class QuickSaveFileReceiverKt {
    public static final CoroutineScope quickSaveResultScope = CoroutineScopeKt.CoroutineScope(
            CoroutineContext.Element.DefaultImpls.plus(SupervisorKt.SupervisorJob(null), DefaultIoScheduler.INSTANCE));
}
