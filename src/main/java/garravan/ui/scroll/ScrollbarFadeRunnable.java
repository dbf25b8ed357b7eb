/*
 * One Runnable type serving two unrelated jobs, chosen by classId at construction: id 0 wakes a
 * LegacyScrollbarFade, and any other id closes a ReverbAudioChoices. The target's type must match
 * the id, or run() fails with ClassCastException.
 */
package garravan.ui.scroll;

import garravan.ui.reverb.settings.ReverbAudioChoices;

public final class ScrollbarFadeRunnable implements Runnable {
    public final Object target;
    public final byte classId;

    public ScrollbarFadeRunnable(Object target, byte classId) {
        super();
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void run() {
        byte classId = this.classId;
        Object target = this.target;
        switch (classId) {
            case 0:
                LegacyScrollbarFade fade =
                        (LegacyScrollbarFade) target;

                // The flag is cleared before the visibility check, so a new wake can be queued
                // even when this one skips the redraw.
                fade.wakePending = false;
                if (fade.getCanSchedule()) {
                    fade.view.invalidate();
                }

                return;

            default:
                ((ReverbAudioChoices) target).close();
                return;
        }
    }
}
