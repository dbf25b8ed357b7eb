/*
 * Carries one FileDescriptor, fixed at construction, as a single value.
 */
package app.garravan.reverb;

import java.io.FileDescriptor;

public final class DefaultLocalStagingCreationIoOpenExclusive {
    public final FileDescriptor descriptor;

    public DefaultLocalStagingCreationIoOpenExclusive(FileDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
