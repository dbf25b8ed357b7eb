/*
 * Function object that takes a deadline value; its invoke body is empty.
 */
package app.garravan.reverb

internal class FeedbackDeadlineNotifier : (Long) -> Unit {

    override fun invoke(deadline: Long) {
    }
}
