/*
 * Predicate that is true only when the candidate is the very same object as target, using
 * reference comparison rather than equals.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function1;

public final class IdentityOwnerMatcher implements Function1<Object, Boolean> {
    public final Object target;

    public IdentityOwnerMatcher(Object target) {
        this.target = target;
    }

    @Override
    public final Boolean invoke(Object candidate) {
        return candidate == target;
    }
}
