/*
 * Immutable pair of an export format and an auto-start-after-restart flag. Two commits are equal
 * when both fields match, and the hash is built from the same two fields.
 */
package app.garravan.reverb;

public final class NativeSettingsCommit {
    public final boolean autoStartAfterRestart;
    public final ExportFormat format;

    public NativeSettingsCommit(ExportFormat format, boolean autoStart) {
        // getClass() rejects a null format up front; hashCode would otherwise fail later.
        format.getClass();
        this.format = format;
        this.autoStartAfterRestart = autoStart;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeSettingsCommit)) {
            return false;
        }
        NativeSettingsCommit commit = (NativeSettingsCommit) other;
        // Formats are compared by reference, not with equals().
        return this.format == commit.format && this.autoStartAfterRestart == commit.autoStartAfterRestart;
    }

    public int hashCode() {
        return (this.format.hashCode() * 31) + Boolean.hashCode(this.autoStartAfterRestart);
    }

    public String toString() {
        return "NativeSettingsCommit(format=" + this.format + ", autoStartAfterRestart=" + this.autoStartAfterRestart + ")";
    }
}
