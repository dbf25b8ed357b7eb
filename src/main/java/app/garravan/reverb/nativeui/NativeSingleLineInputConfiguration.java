/*
 * A value object that holds the text style, four color ints and the IME contract for a single-line
 * input. equals compares the fields in declaration order and stops at the first difference.
 * hashCode folds the same fields with a multiplier of 31, so equal configurations hash alike.
 * style and ime must be non-null because equals and hashCode call methods on them.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.TextStyle;

public final class NativeSingleLineInputConfiguration {
   public final TextStyle style;
   public final int textColor;
   public final int cursorColor;
   public final int selectionBackgroundColor;
   public final int selectionHandleColor;
   public final NativeSingleLineImeContract ime;

   public NativeSingleLineInputConfiguration(
      TextStyle style,
      int textColor,
      int cursorColor,
      int selectionBackgroundColor,
      int selectionHandleColor,
      NativeSingleLineImeContract ime
   ) {
      this.style = style;
      this.textColor = textColor;
      this.cursorColor = cursorColor;
      this.selectionBackgroundColor = selectionBackgroundColor;
      this.selectionHandleColor = selectionHandleColor;
      this.ime = ime;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof NativeSingleLineInputConfiguration)) {
         return false;
      } else {
         NativeSingleLineInputConfiguration that = (NativeSingleLineInputConfiguration) other;
         // style is compared first using its own equals, then each color as an int, and ime last;
         // any mismatch returns false at once.
         return !this.style.equals(that.style)
                 ? false
                 : (
                 this.textColor != that.textColor
                         ? false
                         : (
                 this.cursorColor != that.cursorColor
                         ? false
                         : (
                 this.selectionBackgroundColor != that.selectionBackgroundColor
                         ? false
                         : (this.selectionHandleColor != that.selectionHandleColor ? false : this.ime.equals(that.ime))
         )
         )
         );
      }
   }

   @Override
   public int hashCode() {
      // Each step multiplies the running value by 31 and adds the next field's hash;
      // Integer.hashCode returns the int itself, so a textColor of 5 adds 5 before the later
      // multiplications.
      return ((((this.style.hashCode() * 31 + Integer.hashCode(this.textColor)) * 31 + Integer.hashCode(this.cursorColor)) * 31
                 + Integer.hashCode(this.selectionBackgroundColor))
              * 31
              + Integer.hashCode(this.selectionHandleColor))
           * 31
           + this.ime.hashCode();
   }

   @Override
   public String toString() {
      // Fields are listed in declaration order, and colors print as signed decimal ints.
      return "NativeSingleLineInputConfiguration(style=" +
       this.style + ", textColor=" +
       this.textColor + ", cursorColor=" +
       this.cursorColor + ", selectionBackgroundColor=" +
       this.selectionBackgroundColor + ", selectionHandleColor=" +
       this.selectionHandleColor + ", ime=" +
       this.ime + ')';
   }
}
