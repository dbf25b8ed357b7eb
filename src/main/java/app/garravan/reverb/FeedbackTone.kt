/*
 * The kind of an in-app feedback message. PassiveFeedbackCard picks colours by ordinal, so the
 * order INFO, SUCCESS, ERROR is fixed.
 */
package app.garravan.reverb

enum class FeedbackTone {
    INFO,
    SUCCESS,
    ERROR,
}
