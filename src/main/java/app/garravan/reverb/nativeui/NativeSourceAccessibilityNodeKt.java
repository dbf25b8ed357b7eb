/*
 * Walks up the view parents of a text field to decide whether the field may accept input.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import app.garravan.reverb.NativeMainScreenView;

public abstract class NativeSourceAccessibilityNodeKt {
   /// False when any ancestor main screen reports the field in an inactive layer.
   public static final boolean nativeSurfaceInputAllowed(EditText text) {
      View view;
      // The loop ends at the first parent that is not a View, and it checks every main-screen
      // ancestor on the way, not only the nearest one.
      for (
              ViewParent parent = text.getParent();
              parent instanceof View;
              parent = ((View) parent).getParent()) {
         view = (View) parent;
         if (view instanceof NativeMainScreenView && ((NativeMainScreenView) view).getSource().inInactiveLayer(text)) {
            return false;
         }
      }

      // A field with no View parent, or with no main-screen ancestor that rejects it, is allowed.
      return true;
   }
}
