/*
 * Immutable holder that pairs a View with a SpringValue fade, an int importance value and an
 * Integer focusability that may be null.
 */
package garravan.ui.reverb.library;

import android.view.View;

import garravan.ui.animation.SpringValue;

public final class RecordingCardColumn$Outgoing {
    public final View view;
    public final SpringValue fade;
    public final int importance;
    public final Integer focusability;

    public RecordingCardColumn$Outgoing(View view, SpringValue fade, int importance, Integer focusability) {
        this.view = view;
        this.fade = fade;
        this.importance = importance;
        this.focusability = focusability;
    }
}
