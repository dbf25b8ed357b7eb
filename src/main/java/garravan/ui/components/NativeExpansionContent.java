/*
 * The content that a NativeExpansionView creates on first reveal. Closing the content should
 * release what its view holds.
 */
package garravan.ui.components;

import android.view.View;

public interface NativeExpansionContent extends AutoCloseable {
    View getView();
}
