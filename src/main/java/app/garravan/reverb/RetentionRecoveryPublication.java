/*
 * Records a retention configuration published for a base file together with a descriptor identity;
 * the configuration must be non-null.
 */
package app.garravan.reverb;

import java.io.File;

public final class RetentionRecoveryPublication {
    public final File baseFile;
    public final RetentionConfiguration configuration;
    public final String descriptorIdentity;

    public RetentionRecoveryPublication(
            File baseFile,
            RetentionConfiguration configuration,
            String descriptorIdentity
    ) {
        this.baseFile = baseFile;
        this.configuration = java.util.Objects.requireNonNull(configuration);
        this.descriptorIdentity = descriptorIdentity;
    }

    /**
     * True only when path equals baseFile and the .new and .bak siblings, formed by appending to
     * the path string, both observe as MISSING. For base/r it checks base/r.new and base/r.bak.
     * The equals test runs first, so storage is never observed for another path.
     */
    public boolean hasNoPendingFilesAt(File path) {
        return path.equals(baseFile) &&
                PcmNormalizer.observeStoragePath(
                        new File(path.getPath() + ".new")
                ).state == StoragePathState.MISSING &&
                PcmNormalizer.observeStoragePath(
                        new File(path.getPath() + ".bak")
                ).state == StoragePathState.MISSING;
    }
}
