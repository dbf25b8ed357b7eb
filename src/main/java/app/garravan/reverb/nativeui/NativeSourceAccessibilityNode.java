/*
 * A snapshot of a source node's accessibility state: whether it is present, whether it is hidden,
 * whether it is visible, and its screen bounds. populate copies this state onto an
 * AccessibilityNodeInfo. equals and hashCode cover all four fields.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

public final class NativeSourceAccessibilityNode {
   public final boolean present;
   public final boolean hidden;
   public final boolean visibleToUser;
   public final Rect boundsInScreen;

   public NativeSourceAccessibilityNode(boolean present, boolean hidden, boolean visibleToUser, Rect boundsInScreen) {
      this.present = present;
      this.hidden = hidden;
      this.visibleToUser = visibleToUser;
      this.boundsInScreen = boundsInScreen;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NativeSourceAccessibilityNode)) {
         return false;
      } else {
         NativeSourceAccessibilityNode that = (NativeSourceAccessibilityNode)other;
         return this.present != that.present ? false : (this.hidden != that.hidden ? false : (this.visibleToUser != that.visibleToUser ? false : this.boundsInScreen.equals(that.boundsInScreen)));
      }
   }

   @Override
   public int hashCode() {
      return ((Boolean.hashCode(this.present) * 31 + Boolean.hashCode(this.hidden)) * 31 + Boolean.hashCode(this.visibleToUser))
              * 31
              + this.boundsInScreen.hashCode();
   }

   public final void populate(AccessibilityNodeInfo target) {
      // Hidden nodes are marked not important for accessibility; all others are marked important.
      target.setImportantForAccessibility(!this.hidden);
      // Visible only when both flags hold; for example, a node that is present but not visible to
      // the user, or one that is absent, is reported as invisible.
      if (this.present && this.visibleToUser) {
         target.setVisibleToUser(true);
      } else {
         target.setVisibleToUser(false);
      }

      // Only hidden nodes have screen-reader focus cleared; otherwise the target's existing
      // setting is left as it is.
      if (this.hidden) {
         target.setScreenReaderFocusable(false);
      }

      // Bounds are written even for hidden or absent nodes, and boundsInScreen must be non-null,
      // which equals and hashCode also assume.
      target.setBoundsInScreen(this.boundsInScreen);
   }

   @Override
   public String toString() {
      return "NativeSourceAccessibilityNode(present=" +
       this.present + ", hidden=" +
       this.hidden + ", visibleToUser=" +
       this.visibleToUser + ", boundsInScreen=" +
       this.boundsInScreen + ')';
   }
}
