/*
 * Tests a candidate against one fixed target by reference identity (==) rather than equals, so an
 * equal but distinct object never matches.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

public final class IdentityMatchPredicate implements Function1<Object, Boolean> {
    public final Object target;

    public IdentityMatchPredicate(final Object target) {
        this.target = target;
    }

    @Override
    public Boolean invoke(@NonNull final Object candidate) {
        return candidate == target;
    }
}
