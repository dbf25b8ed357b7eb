/*
 * IOException raised when the selected audio exceeds what an export format can hold; it carries
 * that format and the maximum duration in milliseconds.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class RecordingOutputCapacityException extends IOException {
    public final ExportFormat format;
    public final long maximumDurationMillis;

    public RecordingOutputCapacityException(ExportFormat format, long maximumDurationMillis) {
        super("Selected audio exceeds the " + format + " output capacity");
        this.format = format;
        this.maximumDurationMillis = maximumDurationMillis;
    }
}
