/*
 * Records an uncaught exception as an incident, then hands the crash to the handler that was the
 * default before this one, or ends the process itself when there was none. Recording is wrapped so
 * that any failure there still lets the crash be handled.
 */
package app.garravan.reverb;

import android.content.Context;
import android.os.Process;

public final class ReverbApplication$$ExternalSyntheticLambda1 implements Thread.UncaughtExceptionHandler {
    public final ReverbApplication application;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public ReverbApplication$$ExternalSyntheticLambda1(
        final ReverbApplication application,
        final Thread.UncaughtExceptionHandler previousHandler
    ) {
        this.application = application;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable cause) {
        try {
            final String message = "Uncaught exception on " + thread.getName();
            final Context applicationContext = application.getApplicationContext();
            RecordingIncidentStore.INSTANCE.recordUnexpectedErrorDescription(
                applicationContext,
                RecordingIncidentStoreKt.unexpectedErrorIncidentDescription(message, cause)
            );
        } catch (final Throwable recordingFailure) {
            // Recording the incident must not keep the crash from being handled.
        }
        // The earlier handler was captured when this one was installed and may be null, so both
        // branches are needed.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, cause);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }
}
