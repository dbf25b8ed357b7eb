/*
 * Records, as an immutable value, the page the onboarding is on, the page the footer shows, and
 * the ready and finishing flags. The constructor accepts only pages 0 to 2, matching the three
 * pages the footer draws.
 */
package garravan.ui.reverb.onboarding;

public final class OnboardingFooterState {
    public final int page;
    public final int footerPage;
    public final boolean ready;
    public final boolean finishing;

    public OnboardingFooterState(int page, int footerPage, boolean ready, boolean finishing) {
        this.page = page;
        this.footerPage = footerPage;
        this.ready = ready;
        this.finishing = finishing;
        // The fields are assigned before the check, but a failure throws, so no out-of-range
        // instance is returned; e.g. page=3 or footerPage=-1 throws IllegalArgumentException.
        if (page < 0 || page >= 3 || footerPage < 0 || footerPage >= 3) throw new IllegalArgumentException("Failed requirement.");
    }

    /**
     * Identity short-circuits first; otherwise all four fields must match, and hashCode mixes the
     * same four, so equal states hash alike.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OnboardingFooterState)) return false;
        if (page != ((OnboardingFooterState) other).page) return false;
        if (footerPage != ((OnboardingFooterState) other).footerPage) return false;
        if (ready != ((OnboardingFooterState) other).ready) return false;
        if (finishing != ((OnboardingFooterState) other).finishing) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = page;
        result = 31 * result + footerPage;
        result = 31 * result + Boolean.hashCode(ready);
        result = 31 * result + Boolean.hashCode(finishing);
        return result;
    }

    @Override
    public String toString() {
        return "OnboardingFooterState(page=" + page + ", footerPage=" + footerPage + ", ready=" + ready + ", finishing=" + finishing + ")";
    }
}
