/*
 * Releases an owner from its group on close; later closes return early in releaseOwner.
 */
package app.garravan.reverb.nativeui

class OnboardingPermissionGroupCloser(
    private val group: OnboardingPermissionGroup,
    private val owner: OnboardingPermissionGroup.ActionOwner,
) : AutoCloseable {
    override fun close() {
        group.releaseOwner(owner)
    }
}
