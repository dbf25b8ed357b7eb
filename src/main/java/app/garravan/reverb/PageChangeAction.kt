/*
 * Records the newly visible onboarding page and reschedules the permission prompt, stopping a
 * running calibration without restart when leaving page 2.
 */
package app.garravan.reverb

private class PageChangeAction(
    private val receiver: NativeOnboardingScreenOwner
) : (Any?) -> Unit {
    override operator fun invoke(p: Any?) {
        val page = (p as Number).toInt()
    // Selecting the page already shown does nothing, so the prompt is not rescheduled twice.
    if (receiver.closed || receiver.visiblePage == page) return
        receiver.visiblePage = page
        if (page != 2 && receiver.calibrationBinding.controller.running) {
            receiver.calibrationBinding.controller.cancel(restart = false)
        }
        receiver.schedulePermissionPrompt()
    }
}
