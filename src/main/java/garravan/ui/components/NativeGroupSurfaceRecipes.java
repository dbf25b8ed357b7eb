/*
 * Gathers the recipe and style objects the grouped surfaces share into one immutable value, built
 * entirely by a no-argument constructor. Seven NativeGroupSurfaceRecipe entries differ only in
 * their constructor arguments, and five style objects are created with no arguments. Equality,
 * hashing and toString all run over the same twelve fields in declaration order, so each
 * component's own equals decides whether two holders match.
 */
package garravan.ui.components;

/**
 * Native group geometry and styling recipes shared by the grouped surfaces: cap radii, fill and
 * the related component styles.
 */
public final class NativeGroupSurfaceRecipes {
    /**
     * Shared instance for callers that need no variations; the constructor takes no input, so any
     * other instance is built from the same arguments.
     */
    public static final NativeGroupSurfaceRecipes Default = new NativeGroupSurfaceRecipes();

    /** Settings groups. */
    public final NativeGroupSurfaceRecipe settingsGroup;

    /** Settings selection choices. */
    public final NativeGroupSurfaceRecipe settingsChoices;

    /** Settings warning callout. */
    public final NativeGroupSurfaceRecipe settingsWarning;

    /** Range controls. */
    public final NativeGroupSurfaceRecipe rangeControls;

    /** Empty library placeholder. */
    public final NativeGroupSurfaceRecipe emptyLibrary;

    /** Recording info row. */
    public final NativeGroupSurfaceRecipe recordingInfoRow;

    /** Range buffer pill. */
    public final NativeGroupSurfaceRecipe rangeBufferPill;

    /** Range time bubble geometry. */
    public final NativeRangeTimeBubbleStyle rangeTimeBubble;

    /** Feedback-card sizing and surface colors. */
    public final NativeFeedbackSurfaceStyle feedback;

    /** Library-row metrics. */
    public final NativeRecordingRowStyle recordingRow;

    /** Range timeline metrics. */
    public final NativeRangeTimelineStyle rangeTimeline;

    /** Layout of [NativeRecordingInfoRow]. */
    public final NativeRecordingInfoRowLayout recordingInfoLayout;

    public NativeGroupSurfaceRecipes() {
        // The first four recipes take the default fill, outline and alpha, differing only in the
        // corner radius: 20, 16, 14 and 28.
        this.settingsGroup = new NativeGroupSurfaceRecipe(20f, NativeGroupFill.FIELD, true, null);
        this.settingsChoices = new NativeGroupSurfaceRecipe(16f, NativeGroupFill.FIELD, true, null);
        this.settingsWarning = new NativeGroupSurfaceRecipe(14f, NativeGroupFill.FIELD, true, null);
        this.rangeControls = new NativeGroupSurfaceRecipe(28f, NativeGroupFill.FIELD, true, null);
        // From here on each recipe names an explicit fill; emptyLibrary and recordingInfoRow drop
        // the outline and keep the default alpha.
        this.emptyLibrary = new NativeGroupSurfaceRecipe(
            28f,
            NativeGroupFill.RAISED,
            false,
            null
        );
        this.recordingInfoRow = new NativeGroupSurfaceRecipe(
            14f,
            NativeGroupFill.HIGHEST,
            false,
            null
        );
        // The only recipe with its own fill alpha, 0.32.
        this.rangeBufferPill = new NativeGroupSurfaceRecipe(
            16f,
            NativeGroupFill.PRIMARY_CONTAINER,
            false,
            0.32f
        );
        // These style objects carry constant geometry; NativeFeedbackSurfaceStyle, for one, treats
        // all of its instances as equal.
        this.rangeTimeBubble = new NativeRangeTimeBubbleStyle();
        this.feedback = new NativeFeedbackSurfaceStyle();
        this.recordingRow = new NativeRecordingRowStyle();
        this.rangeTimeline = new NativeRangeTimelineStyle();
        this.recordingInfoLayout = new NativeRecordingInfoRowLayout();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeGroupSurfaceRecipes)) return false;
        NativeGroupSurfaceRecipes other = (NativeGroupSurfaceRecipes) o;
        // Fields are compared in declaration order, and the method returns at the first mismatch.
        if (!settingsGroup.equals(other.settingsGroup)) return false;
        if (!settingsChoices.equals(other.settingsChoices)) return false;
        if (!settingsWarning.equals(other.settingsWarning)) return false;
        if (!rangeControls.equals(other.rangeControls)) return false;
        if (!emptyLibrary.equals(other.emptyLibrary)) return false;
        if (!recordingInfoRow.equals(other.recordingInfoRow)) return false;
        if (!rangeBufferPill.equals(other.rangeBufferPill)) return false;
        if (!rangeTimeBubble.equals(other.rangeTimeBubble)) return false;
        if (!feedback.equals(other.feedback)) return false;
        if (!recordingRow.equals(other.recordingRow)) return false;
        if (!rangeTimeline.equals(other.rangeTimeline)) return false;
        if (!recordingInfoLayout.equals(other.recordingInfoLayout)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same twelve fields and order as equals, so holders that compare equal also hash
        // equally.
        int result = settingsGroup.hashCode();
        result = 31 * result + settingsChoices.hashCode();
        result = 31 * result + settingsWarning.hashCode();
        result = 31 * result + rangeControls.hashCode();
        result = 31 * result + emptyLibrary.hashCode();
        result = 31 * result + recordingInfoRow.hashCode();
        result = 31 * result + rangeBufferPill.hashCode();
        result = 31 * result + rangeTimeBubble.hashCode();
        result = 31 * result + feedback.hashCode();
        result = 31 * result + recordingRow.hashCode();
        result = 31 * result + rangeTimeline.hashCode();
        result = 31 * result + recordingInfoLayout.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "NativeGroupSurfaceRecipes(settingsGroup=" + settingsGroup + ", settingsChoices=" + settingsChoices + ", settingsWarning=" + settingsWarning + ", rangeControls=" + rangeControls + ", emptyLibrary=" + emptyLibrary + ", recordingInfoRow=" + recordingInfoRow + ", rangeBufferPill=" + rangeBufferPill + ", rangeTimeBubble=" + rangeTimeBubble + ", feedback=" + feedback + ", recordingRow=" + recordingRow + ", rangeTimeline=" + rangeTimeline + ", recordingInfoLayout=" + recordingInfoLayout + ")";
    }
}
