/*
 * Lets a click handler ask its host whether to accept touches, where input is rooted, which
 * minimum touch size applies, and who owns long presses.
 */
package garravan.ui.interaction.view;

import android.view.MotionEvent;
import android.view.View;

public interface NativeClickEnvironment {
    boolean admitDown(MotionEvent event);

    View getNativeInputRoot();

    boolean interestedParent(MotionEvent parentEvent);
    float getMinimumTouchWidthPx();
    float getMinimumTouchHeightPx();

    void longPressOwnershipChanged(boolean isLongPressOwned);

    default void isWithinStandaloneFingerTarget() {
        // Default no-op.
    }
}
