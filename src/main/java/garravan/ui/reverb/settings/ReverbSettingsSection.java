/*
 * Contract for a settings section: supplies its view, rebinds it, and can be closed.
 */
package garravan.ui.reverb.settings;

import android.view.View;

public interface ReverbSettingsSection extends AutoCloseable {
   View getView();

   void bind();
}
