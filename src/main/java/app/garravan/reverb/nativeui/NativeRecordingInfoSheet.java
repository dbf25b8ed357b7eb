/*
 * Builds and tears down an action sheet that shows a recording's details. The constructor creates
 * the dialog first, because the body and the single Close button are built against its content
 * context. It then installs both as the dialog's content along with their hit layouts. close()
 * runs only once and releases the dialog, actions and body in that order.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import app.garravan.reverb.R;
import app.garravan.reverb.RecordingEntity;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class NativeRecordingInfoSheet implements AutoCloseable {
    public final ReverbActionSheetDialog dialog;
    public final ReverbRecordingInfoBody body;
    public final LibrarySheetActions actions;
    /**
     * Set by the first close() call, so later calls return at once.
     */
    public boolean closed;

    public NativeRecordingInfoSheet(ReverbLibraryScreenContent screen, ReverbViewEnvironment reverbViewEnvironment, RecordingEntity recording, Function0<Unit> close) {
        this.dialog = new ReverbActionSheetDialog(screen, reverbViewEnvironment, screen.getContext().getString(R.string.recording_info), close);
        Context context = screen.getContext();
        this.body = new ReverbRecordingInfoBody(context, this.dialog.getContentContext$app(), recording);
        Context context2 = screen.getContext();
        Context context3 = screen.getContext();
        String string = screen.getContext().getString(R.string.close);
        // The Close button runs the same close callback that was handed to the dialog.
        this.actions = new LibrarySheetActions(context2, this.dialog.getContentContext$app(), CollectionsKt.listOf(new LibrarySheetButton(context3, this.dialog.getContentContext$app(), true, string, close, null, false)));
        // Hit layouts are passed with the actions first and the body second.
        this.dialog.setContent(this.body, this.actions, CollectionsKt.listOf(new NativeActionSheetHitLayout[]{(NativeActionSheetHitLayout) this.actions.getHitLayout(), this.body.getHitLayout()}));
    }

    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // Marked before teardown, so a failure partway through still leaves the sheet closed and a
        // repeat call does nothing.
        this.closed = true;
        // Each teardown step runs even if an earlier one throws. The first throwable is kept,
        // later distinct ones are attached to it as suppressed, and it is rethrown after all three
        // steps.
        Throwable th = null;
        try {
            this.dialog.dismiss();
        } catch (Throwable th2) {
            th = th2;
        }
        try {
            this.actions.close();
        } catch (Throwable th3) {
            if (th == null) {
                th = th3;
            } else if (th != th3) {
                ExceptionsKt.addSuppressed(th, th3);
            }
        }
        try {
            this.body.close();
        } catch (Throwable th4) {
            if (th == null) {
                th = th4;
            } else if (th != th4) {
                ExceptionsKt.addSuppressed(th, th4);
            }
        }
        if (th != null) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked throwable escape without a throws clause. The
        // RuntimeException return type lets callers write throw rethrow(th), though nothing is
        // ever returned.
        throw (T) thrown;
    }
}
