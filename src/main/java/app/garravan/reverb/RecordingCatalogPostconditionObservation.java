package app.garravan.reverb;

/**
 * Value object holding two boolean checks, whether the identity matched and whether the display
 * name matched. Equality, hashing and toString cover both flags, so the four combinations are four
 * distinct values.
 */
public final class RecordingCatalogPostconditionObservation {
    public final boolean identityMatches;
    public final boolean displayNameMatches;

    public RecordingCatalogPostconditionObservation(boolean identityMatches, boolean displayNameMatches) {
        this.identityMatches = identityMatches;
        this.displayNameMatches = displayNameMatches;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingCatalogPostconditionObservation)) {
            return false;
        }
        RecordingCatalogPostconditionObservation observation = (RecordingCatalogPostconditionObservation) other;
        if (identityMatches != observation.identityMatches) {
            return false;
        }
        return displayNameMatches == observation.displayNameMatches;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. For example, (true, false)
        // hashes to 1231 * 31 + 1237 = 39398.
        return Boolean.hashCode(identityMatches) * 31 + Boolean.hashCode(displayNameMatches);
    }

    @Override
    public final String toString() {
        return "RecordingCatalogPostconditionObservation(identityMatches=" + identityMatches + ", displayNameMatches="
                + displayNameMatches + ")";
    }
}
