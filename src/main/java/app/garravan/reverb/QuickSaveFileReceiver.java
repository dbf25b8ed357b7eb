/*
 * Receives quick-save outcomes and forwards failures and ready files to a NotifyFileReceiver
 * delegate, attaching a localized note to a ready file when its recording is shorter than
 * requestedSeconds. Cancellation is ignored.
 */
package app.garravan.reverb;

import android.content.Context;

import garravan.ui.common.DropdownGroupKt;

public final class QuickSaveFileReceiver implements ReverbService.AudioFileReceiver {
    public Object appContext;
    public Object delegate;
    public int requestedSeconds;

    @Override
    public final void fileCancelled() {
    }

    @Override
    public final void fileFailed(String recordingIdentity, Throwable failure) {
        ((NotifyFileReceiver) this.delegate).fileFailed(recordingIdentity, failure);
    }

    @Override
    public final void fileReady(RecordingEntity entity) {
        String shortenedNote;
        Object context = this.appContext;
        // The note needs a requested length from 1 to 86400 seconds, a non-negative duration and a
        // shortfall over 1 ms; for example 30 s requested and 29500 ms saved leaves 500 ms short,
        // so the note is built.
        int seconds = this.requestedSeconds;
        long durationMillis = entity.getDurationMillis();
        // The multiplication is done in long, so large second counts cannot overflow int.
        long requestedMillis = seconds * 1000L;
        // Note when the saved recording came out shorter than requested.
        if (1 <= seconds && seconds < 86401 && durationMillis >= 0 && requestedMillis - durationMillis > 1) {
            ThreadLocal<?> sizeFormatter = FormattersKt.sizeFormatter;
            // The actual duration is passed as fractional seconds and the requested length as
            // whole seconds.
            shortenedNote = ((Context) context).getString(R.string.quick_save_shortened, DropdownGroupKt.formatRangeTimeInput(durationMillis / 1000.0d), FormattersKt.formatShortTimer(seconds));
        } else {
            shortenedNote = null;
        }
        ((NotifyFileReceiver) this.delegate).fileReady$app(entity, shortenedNote);
    }
}
