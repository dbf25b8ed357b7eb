/*
 * Shares one callback between two targets chosen by classId: 0 posts the persist-failed error
 * feedback through a Context, and any other id returns a single-line input connection's active
 * flag.
 */
package app.garravan.reverb

import android.content.Context

import app.garravan.reverb.nativeui.ReverbSingleLineInputView.NativeSingleLineInputConnection

private class PersistFailedOrActiveCallback(
    private val target: Any,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke() = when (classId.toInt()) {
0 -> (target as Context).let { context ->
    AppFeedbackCenter.post(
        context.getString(R.string.recorder_state_persist_failed),
        FeedbackTone.ERROR,
    )
    Unit
}
else -> (target as NativeSingleLineInputConnection).active
    }
}
