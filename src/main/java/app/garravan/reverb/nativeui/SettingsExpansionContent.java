/*
 * Expansion content that also exposes the Android View it is shown through.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import garravan.ui.components.NativeExpansionContent;

public interface SettingsExpansionContent extends NativeExpansionContent {
    public abstract View getView();
}
