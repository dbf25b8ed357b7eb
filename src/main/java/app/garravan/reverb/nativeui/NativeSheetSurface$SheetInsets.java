/*
 * Reserves contentTop pixels above and contentBottom pixels below its single child. The child is
 * measured against the height left after both insets and is laid out starting at contentTop. Its
 * own measured height adds both insets back, while its width follows the child. A child must be
 * added before measure or layout runs.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

public final class NativeSheetSurface$SheetInsets extends NativeSheetFrame {
   public int contentTop;
   public int contentBottom;

   public final int getContentTop() {
      return this.contentTop;
   }

   public final int getContentBottom() {
      return this.contentBottom;
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Example: an 800-pixel spec with insets of 40 and 20 lets the child have at most 740; the
      // value is clamped at zero when the insets exceed the spec.
      int height = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - this.contentTop - this.contentBottom);
      View child = this.getChildAt(0);
      child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
      this.setMeasuredDimension(
         child.getMeasuredWidth(),
         View.resolveSize(child.getMeasuredHeight() + this.contentTop + this.contentBottom, heightMeasureSpec)
      );
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      View child = this.getChildAt(0);
      int width = child.getMeasuredWidth();
      // The bottom inset is not placed here; it only adds to the measured height below the child.
      child.layout(0, this.contentTop, width, this.contentTop + child.getMeasuredHeight());
   }

   public NativeSheetSurface$SheetInsets(Context context) {
      super(context);
   }
}
