/*
 * Value pairing a File with an identity string; two values are equal only when both the file path
 * and identity match.
 */
package app.garravan.reverb;

import java.io.File;

public final class PublishedStagedFile {
    public final File file;
    public final String identity;

    public PublishedStagedFile(File file, String identity) {
        this.file = file;
        this.identity = identity;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof PublishedStagedFile) {
            PublishedStagedFile publishedStagedFile = (PublishedStagedFile) other;
            // File.equals compares abstract pathnames, not contents, so two different paths naming
            // the same file are unequal.
            if (this.file.equals(publishedStagedFile.file) && this.identity.equals(publishedStagedFile.identity)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        // Computes the file hash times 31 plus the identity hash.
        return this.identity.hashCode() + (this.file.hashCode() * 31);
    }

    public final String toString() {
        return "PublishedStagedFile(file=" + this.file + ", identity=" + this.identity + ")";
    }
}
