/*
 * One in-app feedback message waiting to be shown; id tells two posts of the same text apart.
 */
package app.garravan.reverb

data class FeedbackEvent(val id: Long, val message: String, val tone: FeedbackTone)
