/*
 * Bundles the styles used by the settings selectors: the shared default segmented style, a section
 * title style derived from the given typography, and fresh retention and recording section
 * layouts. Value semantics come from combining the members' own equals, hashCode and toString in a
 * fixed order.
 */
package garravan.ui.components;

import garravan.ui.text.NativeTypography;
import garravan.ui.text.TextStyle;

/** Styling for the settings selectors. */
public final class NativeSettingsSelectorStyle {
    public final NativeSegmentedStyle segmented;
    public final TextStyle sectionTitle;
    public final NativeRetentionSectionLayout retentionSection;
    public final NativeRecordingSectionLayout recordingSection;

    public NativeSettingsSelectorStyle(NativeTypography typography) {
        // The title style is the only part that depends on the typography argument.
        TextStyle titleStyle = NativeUiAppearanceKt.sectionTitleStyle(typography);
        // Every instance points at the same shared Default rather than a new copy.
        this.segmented = NativeSegmentedStyle.Default;
        this.sectionTitle = titleStyle;
        this.retentionSection = new NativeRetentionSectionLayout();
        this.recordingSection = new NativeRecordingSectionLayout();
    }

    @Override public final String toString() { return "NativeSettingsSelectorStyle(" +
        "segmented=" + segmented + ", " +
        "sectionTitle=" + sectionTitle + ", " +
        "retentionSection=" + retentionSection + ", " +
        "recordingSection=" + recordingSection + ')'; }
    @Override public final int hashCode() {
        // Standard 31-multiplier combination in field order, over the same fields equals compares.
        int result = segmented.hashCode();
        result = 31 * result + sectionTitle.hashCode();
        result = 31 * result + retentionSection.hashCode();
        result = 31 * result + recordingSection.hashCode();
        return result;
    }
    @Override public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeSettingsSelectorStyle)) return false;
        if (!segmented.equals(((NativeSettingsSelectorStyle) other).segmented)) return false;
        if (!sectionTitle.equals(((NativeSettingsSelectorStyle) other).sectionTitle)) return false;
        if (!retentionSection.equals(((NativeSettingsSelectorStyle) other).retentionSection)) return false;
        if (!recordingSection.equals(((NativeSettingsSelectorStyle) other).recordingSection)) return false;
        return true;
    }
}
