package app.garravan.reverb;

import android.os.Process;

public final class ReverbApplication$$ExternalSyntheticLambda0 implements Runnable {
    public final ReverbApplication application;

    public ReverbApplication$$ExternalSyntheticLambda0(final ReverbApplication application) {
        this.application = application;
    }

    /**
     * Runs prior-session recovery once, then retries the exit check up to six times in all.
     */
    @Override
    public final void run() {
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        } catch (final Throwable threadPriorityFailure) {
            // A lowered priority is unnecessary for recovery correctness.
        }
        try {
            RecordingIncidentStore.INSTANCE.recoverPriorSessionIfNeeded(application);
        } catch (final Throwable recoveryFailure) {
            // Crash recovery must not create a second failure.
        }
        /* A failed attempt or a true result asks for another try, with a doubling delay. */
        for (int attempt = 0; attempt < 6; ++attempt) {
            boolean retry;
            try {
                retry = RecordingIncidentStore.INSTANCE.recoverUnexpectedProcessExitAndMarkCurrent(application);
            } catch (final Throwable markFailure) {
                retry = true;
            }
            // Stops when an attempt reports no retry, or after the sixth attempt whatever its
            // result.
            if (!retry || attempt == 5) {
                break;
            }
            try {
                Thread.sleep(500L << attempt);
            } catch (final InterruptedException interrupted) {
                // An interrupt ends the loop by propagating out of run, which ends this thread.
                throw sneakyThrow(interrupted);
            }
        }
    }

    /* Rethrows a checked exception unchanged from a method that cannot declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
