/*
 * Fade timing state for the scroll indicator below API 29: it records when fading should begin
 * (fadeAt) and whether a wake is queued (wakePending), and owns the runnable that redraws the
 * view.
 */
package garravan.ui.scroll;

import android.view.ViewConfiguration;

public final class LegacyScrollbarFade {
    public final NativeSourceRecyclerView view;
    public final int duration;
    public final ScrollbarFadeRunnable wake;
    public long fadeAt;
    public boolean wakePending;

    public LegacyScrollbarFade(NativeSourceRecyclerView view) {
        super();
        this.view = view;
        int scrollBarFadeDuration = ViewConfiguration.getScrollBarFadeDuration();
        // Floors the fade duration at 1 ms, so a reported 0 becomes 1 and the duration is always
        // positive.
        if (scrollBarFadeDuration < 1) {
            scrollBarFadeDuration = 1;
        }
        this.duration = scrollBarFadeDuration;
        // Class id 0 makes the runnable take its fade-wake branch.
        this.wake = new ScrollbarFadeRunnable(this, (byte) 0);
    }

    public final boolean getCanSchedule() {
        // A redraw is only worthwhile when the indicator is presented and the view is both
        // attached and shown.
        return this.view.getScrollIndicatorPresented$app() && this.view.isAttachedToWindow() && this.view.isShown();
    }
}
