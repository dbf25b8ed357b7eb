/*
 * Lets an ancestor view refuse input for a descendant; nativeSurfaceInputAllowed consults every
 * such ancestor.
 */
package garravan.ui.common;

import android.view.View;

public interface NativeSurfaceInputAdmission {
    boolean admitsSurfaceInput(View view);
}
