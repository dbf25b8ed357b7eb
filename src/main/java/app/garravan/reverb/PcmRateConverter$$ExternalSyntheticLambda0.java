/*
 * Supplier that builds a new PcmRateConverter$KernelWorkspace on every get call, so no workspace
 * is shared between callers.
 */
package app.garravan.reverb;

import java.util.function.Supplier;

public final class PcmRateConverter$$ExternalSyntheticLambda0 implements Supplier {
    @Override
    public final Object get() {
        return new PcmRateConverter$KernelWorkspace();
    }
}
