/*
 * Holds the immutable values the footer shows: the page, the two button labels, whether each
 * button is enabled, and the emphasized flag. equals and hashCode cover all six fields, so a
 * caller can compare a new presentation with the previous one by value.
 */
package garravan.ui.reverb.onboarding;

/** Pure visual properties for the two-action onboarding footer. */
public final class OnboardingFooterPresentation {
    public final int page;
    public final String backLabel;
    public final String continueLabel;
    public final boolean backEnabled;
    public final boolean continueEnabled;
    public final boolean emphasized;

    /**
     * Nothing is checked or copied here; page is kept as any int, unlike OnboardingFooterState,
     * which rejects pages outside 0 to 2.
     */
    public OnboardingFooterPresentation(int page, String backLabel, String continueLabel, boolean backEnabled, boolean continueEnabled, boolean emphasized) {
        this.page = page;
        this.backLabel = backLabel;
        this.continueLabel = continueLabel;
        this.backEnabled = backEnabled;
        this.continueEnabled = continueEnabled;
        this.emphasized = emphasized;
    }

    /**
     * Each field is compared with the other object's field when other is a presentation, and with
     * 0, null or false otherwise; since String.equals(null) is false, a non-presentation argument
     * fails by the label check at the latest.
     */
    @Override
    public boolean equals(Object other) {
        if (page != (other instanceof OnboardingFooterPresentation p ? p.page : 0)) return false;
        if (!backLabel.equals(other instanceof OnboardingFooterPresentation p ? p.backLabel : null)) return false;
        if (!continueLabel.equals(other instanceof OnboardingFooterPresentation p ? p.continueLabel : null)) return false;
        if (backEnabled != (other instanceof OnboardingFooterPresentation p ? p.backEnabled : false)) return false;
        if (continueEnabled != (other instanceof OnboardingFooterPresentation p ? p.continueEnabled : false)) return false;
        if (emphasized != (other instanceof OnboardingFooterPresentation p ? p.emphasized : false)) return false;
        return true;
    }

    /**
     * Mixes the fields in the same order as equals with the usual 31 multiplier, so equal
     * presentations always give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = page;
        result = 31 * result + backLabel.hashCode();
        result = 31 * result + continueLabel.hashCode();
        result = 31 * result + Boolean.hashCode(backEnabled);
        result = 31 * result + Boolean.hashCode(continueEnabled);
        result = 31 * result + Boolean.hashCode(emphasized);
        return result;
    }

    @Override
    public String toString() {
        return "OnboardingFooterPresentation(page=" + page + ", backLabel=" + backLabel + ", continueLabel=" + continueLabel + ", backEnabled=" + backEnabled + ", continueEnabled=" + continueEnabled + ", emphasized=" + emphasized + ")";
    }
}
