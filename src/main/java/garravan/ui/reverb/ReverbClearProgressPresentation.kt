/*
 * Carries the texts, cancel option, optional fraction, operation id and terminal flag for a
 * progress display.
 */
package garravan.ui.reverb

data class ReverbClearProgressPresentation(

    val title: String,

    val detail: String,

    val note: String,

    val cancelLabel: String,

    val canCancel: Boolean,

    val fraction: Float?,

    val operationId: Long,

    val isTerminal: Boolean
)
