/*
 * Value type with no fields whose labels are fixed string resource ids, so every instance equals
 * every other and hashCode and toString are built only from those ids.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import app.garravan.reverb.R;

/**
 * Player label resources.
 */
public final class ReverbPlayerLabels {
    @Override
    public final boolean equals(Object other) {
        return this == other || other instanceof ReverbPlayerLabels;
    }

    /**
     * Folds the seven resource ids in a fixed order, starting from trim_recording and ending with
     * trim_end_accessibility. The result is therefore the same for every instance, as equals
     * requires.
     */
    @Override
    public final int hashCode() {
        int hash = FileProvider$$ExternalSyntheticOutline0.m(R.string.trim_start_accessibility,
                FileProvider$$ExternalSyntheticOutline0.m(R.string.recording_playback_preparing,
                FileProvider$$ExternalSyntheticOutline0.m(R.string.trim_save_copy,
                FileProvider$$ExternalSyntheticOutline0.m(R.string.trim_saving,
                FileProvider$$ExternalSyntheticOutline0.m(R.string.cancel,
                Integer.hashCode(R.string.trim_recording) * 31, 31), 31), 31), 31), 31);
        return Integer.hashCode(R.string.trim_end_accessibility) + hash;
    }

    /**
     * Prints the numeric resource ids, not the label texts, since no Context is used to resolve
     * them.
     */
    @Override
    public final String toString() {
        StringBuilder builder = FileProvider$$ExternalSyntheticOutline0.m("ReverbPlayerLabels(trimRecording=",
                R.string.trim_recording, ", cancel=", R.string.cancel, ", saving=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, R.string.trim_saving, ", saveCopy=", R.string.trim_save_copy,
                ", preparing=");
        FileProvider$$ExternalSyntheticOutline0.m(builder, R.string.recording_playback_preparing, ", trimStart=",
                R.string.trim_start_accessibility, ", trimEnd=");
        return builder.append(R.string.trim_end_accessibility).append(")").toString();
    }
}
