/*
 * Holds the one pending boot-resume launch (impl) and the launch that a BootResumeActivity took
 * over (recreatorProvider). A launch owns the pending slot only while it is the one held there;
 * expiring clears the slot only for that launch, so a newer attempt's launch stays.
 */
package app.garravan.reverb

import java.util.concurrent.atomic.AtomicReference

internal class BootResumeLaunchOwner {
    val impl = AtomicReference<BootResumeLaunch?>()

    @Volatile
    var recreatorProvider: BootResumeLaunch? = null

    fun ownsPending(launch: BootResumeLaunch): Boolean = impl.get() === launch

    fun expirePending(launch: BootResumeLaunch) {
        impl.compareAndSet(launch, null)
    }
}
