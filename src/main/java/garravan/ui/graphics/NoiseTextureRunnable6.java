/*
 * Runs a wrapped Function0 on whatever thread executes the runnable, after a pre-step chosen by
 * id.
 */
package garravan.ui.graphics;

import app.garravan.reverb.BootResumeNotification;
import app.garravan.reverb.ReverbService;

import kotlin.jvm.functions.Function0;

public final class NoiseTextureRunnable6 implements Runnable {
    public final byte id;
    public final Function0 function;

    public NoiseTextureRunnable6(Function0 function, byte id) {
        this.id = id;
        this.function = function;
    }

    public final void run() {
        switch (this.id) {
            case 0:
                try {
                    // 10 is Process.THREAD_PRIORITY_BACKGROUND. Id 0, which NoiseTexture.prepare
                    // uses for the tile worker, then falls through and invokes the function.
                    android.os.Process.setThreadPriority(10);
                } catch (SecurityException e) {
                    // Lowering the priority is best effort.
                }
            case 1:
                break;
            case 2:
                // Id 2 does not invoke the function here; it re-posts it as id 4 onto
                // BootResumeNotification.worker, where it runs.
                BootResumeNotification.worker.execute(new NoiseTextureRunnable6(this.function, (byte) 4));
                return;
            case 3:
                break;
            case 4:
            case 5:
                break;
            case 6:
                ReverbService.getStopReadWatchdog();
                break;
            case 7:
                ReverbService.getStopReadWatchdog();
                break;
            default:
                break;
        }
        this.function.invoke();
    }
}
