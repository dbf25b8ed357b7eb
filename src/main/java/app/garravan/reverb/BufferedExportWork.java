/*
 * A plain holder: the constructor stores the three callbacks in final fields and creates a queued
 * flag for each instance.
 */
package app.garravan.reverb;

import java.util.concurrent.atomic.AtomicBoolean;

/** An export task together with its preparation and rejection callbacks, and whether it was queued. */
public final class BufferedExportWork {
    public final BufferedExportWorkKt$createBufferedExportWork$task$1 task;
    public final BufferedExportWorkKt$$ExternalSyntheticLambda1 preparation;
    public final BufferedExportWorkKt$createBufferedExportWork$1 rejectPreparation;
    /**
     * Starts false; being an AtomicBoolean, it can be read and set from several threads without
     * extra locking.
     */
    public final AtomicBoolean queued;

    public BufferedExportWork(BufferedExportWorkKt$createBufferedExportWork$task$1 task,
            BufferedExportWorkKt$$ExternalSyntheticLambda1 preparation,
            BufferedExportWorkKt$createBufferedExportWork$1 rejectPreparation) {
        this.task = task;
        this.preparation = preparation;
        this.rejectPreparation = rejectPreparation;
        queued = new AtomicBoolean();
    }
}
