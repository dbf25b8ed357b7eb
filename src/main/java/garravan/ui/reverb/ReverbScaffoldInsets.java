/*
 * An immutable value of four int insets, statusTop and the three content edges, with
 * field-by-field equality, a matching hash and a readable toString.
 */
package garravan.ui.reverb;

public final class ReverbScaffoldInsets {
   public final int statusTop;
   public final int contentLeft;
   public final int contentRight;
   public final int contentBottom;

   public ReverbScaffoldInsets(int statusTop, int contentLeft, int contentRight, int contentBottom) {
      super();
      this.statusTop = statusTop;
      this.contentLeft = contentLeft;
      this.contentRight = contentRight;
      this.contentBottom = contentBottom;
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof ReverbScaffoldInsets)) {
         return false;
      } else {
         ReverbScaffoldInsets insets = (ReverbScaffoldInsets)o;
         // Fields are compared in declaration order and the first difference returns false. Equal
         // values make equal objects regardless of identity.
         if (this.statusTop != insets.statusTop) {
            return false;
         } else if (this.contentLeft != insets.contentLeft) {
            return false;
         } else if (this.contentRight != insets.contentRight) {
            return false;
         } else {
            return this.contentBottom == insets.contentBottom;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Integer.hashCode returns the int itself, so for insets (10, 0, 0, 20) the hash is
      // ((10*31+0)*31+0)*31+20 = 297930.
      return ((Integer.hashCode(this.statusTop) * 31 + Integer.hashCode(this.contentLeft)) * 31 + Integer.hashCode(this.contentRight)) * 31 + Integer.hashCode(this.contentBottom);
   }

   @Override
   public final String toString() {
      // Those insets print as ReverbScaffoldInsets(statusTop=10, contentLeft=0, contentRight=0,
      // contentBottom=20).
      StringBuilder builder = new StringBuilder("ReverbScaffoldInsets(statusTop=");
      builder.append(this.statusTop);
      builder.append(", contentLeft=");
      builder.append(this.contentLeft);
      builder.append(", contentRight=");
      builder.append(this.contentRight);
      builder.append(", contentBottom=");
      builder.append(this.contentBottom);
      builder.append(')');
      return builder.toString();
   }
}
