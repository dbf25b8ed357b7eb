/*
 * Wraps the one call that turns off forced dark rendering for a given about-content view.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.ReverbAboutContentView;

public abstract class ActivityTimeoutApi29$$ExternalSyntheticApiModelOutline0 {
    public static void m(ReverbAboutContentView reverbAboutContentView) {
        reverbAboutContentView.setForceDarkAllowed(false);
    }
}
