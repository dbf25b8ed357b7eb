/*
 * Immutable token holding a preference value snapshot together with the runtime generation it was
 * taken in; equality and hashing use both fields.
 */
package app.garravan.reverb;

public final class OneShotFullPreferenceRollbackToken {
    public final long runtimeGeneration;
    public final DurablePreferenceValueSnapshot rawValue;

    public OneShotFullPreferenceRollbackToken(long runtimeGeneration, DurablePreferenceValueSnapshot rawValue) {
        this.runtimeGeneration = runtimeGeneration;
        this.rawValue = rawValue;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OneShotFullPreferenceRollbackToken)) {
            return false;
        }
        OneShotFullPreferenceRollbackToken token = (OneShotFullPreferenceRollbackToken) o;
        // Equal snapshots from different runtime generations give unequal tokens, so each token
        // stays tied to the generation recorded when it was created.
        return runtimeGeneration == token.runtimeGeneration && rawValue.equals(token.rawValue);
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high and low 32 bits together, so the upper bits of the
        // generation still affect the hash.
        return Long.hashCode(runtimeGeneration) * 31 + rawValue.hashCode();
    }

    @Override
    public final String toString() {
        return "OneShotFullPreferenceRollbackToken(runtimeGeneration=" + runtimeGeneration + ", rawValue=" + rawValue
                + ")";
    }
}
