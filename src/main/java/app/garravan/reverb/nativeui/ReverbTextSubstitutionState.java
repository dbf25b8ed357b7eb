/*
 * Mutable holder pairing original text with an optional substitution, a flag for which one is
 * shown, and a callback given at construction.
 */
package app.garravan.reverb.nativeui;

public final class ReverbTextSubstitutionState {
    public final kotlin.jvm.functions.Function0 invalidateTranslation;
    public String original;
    public String substitution;
    public boolean isShowingSubstitution;

    public ReverbTextSubstitutionState(String original, kotlin.jvm.functions.Function0 invalidateTranslation) {
        this.invalidateTranslation = invalidateTranslation;
        this.original = original;
    }
}
