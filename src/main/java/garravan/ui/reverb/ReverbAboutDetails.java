/*
 * Immutable value describing the about dialog: a name, a version, a repository title and a
 * repository error string, plus an identity that the constructor always sets to the shared
 * ReverbProductIdentity$Reverb instance. equals and hashCode both cover the four strings and the
 * identity. toString also prints a fixed repository label and a null pane label, neither of which
 * is a stored field.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class ReverbAboutDetails {
    public final String name;
    public final String version;
    public final String repositoryTitle;
    public final String repositoryError;
    public final ReverbProductIdentity$Reverb identity;

    /**
     * equals and hashCode call methods on all four strings, so every argument must be non-null.
     * Identity is not a parameter, so two instances built from equal strings always compare equal.
     */
    public ReverbAboutDetails(String name, String version, String repositoryTitle, String repositoryError) {
        this.name = name;
        this.version = version;
        this.repositoryTitle = repositoryTitle;
        this.repositoryError = repositoryError;
        this.identity = ReverbProductIdentity$Reverb.INSTANCE;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReverbAboutDetails)) {
            return false;
        }
        ReverbAboutDetails reverbAboutDetails = (ReverbAboutDetails) obj;
        // Identity is compared as well, but every instance holds the same singleton, so in
        // practice only the four strings decide the result.
        return this.name.equals(reverbAboutDetails.name) && this.version.equals(reverbAboutDetails.version) && this.repositoryTitle.equals(reverbAboutDetails.repositoryTitle) && this.repositoryError.equals(reverbAboutDetails.repositoryError) && this.identity.equals(reverbAboutDetails.identity);
    }

    @Override
    public final int hashCode() {
        // Constant terms stand for the fixed repository label and identity; the null pane label adds nothing.
        int m = FileProvider$$ExternalSyntheticOutline0.m(this.version, this.name.hashCode() * 31, 31);
        int i = ((this.repositoryTitle.hashCode() + m) * 31 - 772284850) * 31;
        return ((this.repositoryError.hashCode() + i) * 31 + 581676610) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("ReverbAboutDetails(name=", this.name, ", version=", this.version, ", repositoryTitle=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, this.repositoryTitle, ", repositoryLabel=example-org/example-app, repositoryError=", this.repositoryError, ", identity=");
        builder.append(this.identity);
        builder.append(", paneLabel=null)");
        return builder.toString();
    }
}
