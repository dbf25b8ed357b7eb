package app.garravan.reverb;

import android.app.Application;

/**
 * Installs process-wide recovery hooks before any activity or service starts.
 */
public final class ReverbApplication extends Application {
    /**
     * The handler is installed before anything else, so failures in the later steps are recorded
     * too.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        /* Record the crash first, then chain the previously installed handler. */
        final Thread.UncaughtExceptionHandler previousHandler =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            new ReverbApplication$$ExternalSyntheticLambda1(this, previousHandler));

        /* Restore the quick-save tile options as soon as the process starts. */
        QuickSaveTileOptions.refresh(this);

        /* Recover incidents left by a prior process off the main thread. */
        final Thread thread = new Thread(
            new ReverbApplication$$ExternalSyntheticLambda0(this), "reverb-incident-recovery");
        // Daemon, so this recovery thread never keeps the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
}
