/*
 * Shared executor with exactly one thread, so capture input tasks run one at a time in submission
 * order.
 */
package app.garravan.reverb;

public abstract class CaptureAudioInputKt {
    /** Single worker with a bounded queue of 64 pending tasks. */
    public static final java.util.concurrent.ThreadPoolExecutor captureInputPolicyWorker =
        new java.util.concurrent.ThreadPoolExecutor(
            1,
            1,
            0L,
            java.util.concurrent.TimeUnit.MILLISECONDS,
            new java.util.concurrent.ArrayBlockingQueue<>(
                64
            ),
            new ReverbServiceLambda17(
                (byte) 2
            )
        );

}
