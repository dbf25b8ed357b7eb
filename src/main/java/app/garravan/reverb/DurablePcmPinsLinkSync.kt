/*
 * Flushes a descriptor's buffered data to the device through FileDescriptor.sync.
 */
package app.garravan.reverb

import java.io.FileDescriptor

object DurablePcmPinsLinkSync : (FileDescriptor) -> Unit {
    override fun invoke(descriptor: FileDescriptor) {
        descriptor.sync()
    }
}
