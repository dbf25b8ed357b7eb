/*
 * Function object that asks the owner whether save feedback may display.
 */
package app.garravan.reverb

internal class CanDisplaySaveFeedbackCheck(
    private val receiver: NativeCaptureUiOwner,
) : () -> Boolean {

    override fun invoke(): Boolean = receiver.canDisplaySaveFeedback()
}
