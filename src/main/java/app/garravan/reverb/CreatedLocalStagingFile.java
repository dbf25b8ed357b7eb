/*
 * Immutable pairing of a local File with an identity string, compared and hashed by value so that
 * equal pairs can be matched or deduplicated in sets and maps.
 */
package app.garravan.reverb;

import java.io.File;

public final class CreatedLocalStagingFile {
    public final File file;
    public final String identity;

    public CreatedLocalStagingFile(File file, String identity) {
        this.file = file;
        this.identity = identity;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CreatedLocalStagingFile) {
                CreatedLocalStagingFile other = (CreatedLocalStagingFile) obj;
                // Both fields are dereferenced here and in hashCode, so neither may be null.
                if (!this.file.equals(other.file) || !this.identity.equals(other.identity)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Standard 31-multiplier combination of the two field hashes; int overflow simply wraps.
        return (this.file.hashCode() * 31) + this.identity.hashCode();
    }

    public final String toString() {
        return "CreatedLocalStagingFile(file=" + this.file + ", identity=" + this.identity + ")";
    }
}
