package app.garravan.reverb.nativeui;

import android.view.View;

/**
 * Closing the content should release what its view holds.
 */
public interface SettingsExpansionContent extends AutoCloseable {
    public abstract View getView();
}
