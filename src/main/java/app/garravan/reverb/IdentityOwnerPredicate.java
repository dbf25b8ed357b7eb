/*
 * Forwards each resource handle unchanged to the wrapped lease function and returns its result,
 * adding no logic of its own beyond that call.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

public final class IdentityOwnerPredicate implements Function1<Long, Object> {
    @NonNull public final Function1<Long, Object> lease;

    public IdentityOwnerPredicate(@NonNull final Function1<Long, Object> lease) {
        this.lease = lease;
    }

    @Override
    public Object invoke(@NonNull final Long resourceHandle) {
        return lease.invoke(resourceHandle);
    }
}
