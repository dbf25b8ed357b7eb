/*
 * Exposes an atomic flag as a function that returns its current value.
 */
package app.garravan.reverb

import java.util.concurrent.atomic.AtomicBoolean

internal class AttachedFlagSupplier(
    private val receiver: AtomicBoolean,
) : () -> Boolean {

    override fun invoke(): Boolean = receiver.get()
}
