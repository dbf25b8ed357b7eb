/*
 * Immutable value pairing a provider display name with an identity string; two observations are
 * equal only when both strings match.
 */
package app.garravan.reverb;

public final class ProviderCatalogObservation {
    public final String displayName;
    public final String identity;

    public ProviderCatalogObservation(String displayName, String identity) {
        this.displayName = displayName;
        this.identity = identity;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ProviderCatalogObservation) {
            ProviderCatalogObservation providerCatalogObservation = (ProviderCatalogObservation) other;
            // Both fields are dereferenced, so a null displayName in this object throws
            // NullPointerException, while a null in the other object just gives false.
            if (this.displayName.equals(providerCatalogObservation.displayName) && this.identity.equals(providerCatalogObservation.identity)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Computes displayName's hash times 31 plus identity's hash, drawing on the same two
        // fields that equals compares.
        return this.identity.hashCode() + (this.displayName.hashCode() * 31);
    }

    public final String toString() {
        return "ProviderCatalogObservation(displayName=" + this.displayName + ", identity=" + this.identity + ")";
    }
}
