/*
 * Contract for a closeable settings section that binds and supplies an Android View.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

public interface NativeSettingsSection extends AutoCloseable {
    void bind();

    View getView();
}
