/*
 * Pairs a message text with the tone it is shown in.
 */
package garravan.ui.reverb

import garravan.ui.components.NativeFeedbackTone

data class ReverbFeedbackMessage(

    val message: String,

    val tone: NativeFeedbackTone
)
