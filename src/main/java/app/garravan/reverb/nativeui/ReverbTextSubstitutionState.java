package app.garravan.reverb.nativeui;

public final class ReverbTextSubstitutionState {
    public final NativeCaptureSheets$bind$11 invalidateTranslation;
    public String original;
    public String substitution;
    public boolean isShowingSubstitution;

    /**
     * The substitution starts null and is not shown until set.
     */
    public ReverbTextSubstitutionState(String original, NativeCaptureSheets$bind$11 invalidateTranslation) {
        this.invalidateTranslation = invalidateTranslation;
        this.original = original;
    }
}
