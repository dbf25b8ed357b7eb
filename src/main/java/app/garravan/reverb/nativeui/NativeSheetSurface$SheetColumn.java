/*
 * Stacks a drag handle above a content view. The handle is measured first with at most the
 * available size, and the content gets the full width and whatever height is left. Layout centers
 * the handle at the top and puts the content directly below it across the whole width. Child
 * clipping is turned off, and the column itself is marked not important for accessibility while
 * its children keep their own settings.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

public final class NativeSheetSurface$SheetColumn extends ViewGroup {
   public final NativeSheetDragHandle handle;
   public final View content;

   public final View getHandle() {
      return this.handle;
   }

   public final View getContent() {
      return this.content;
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // Integer.MIN_VALUE is the AT_MOST mode bit, so the handle may come out smaller than the
      // column but not larger.
      int makeMeasureSpec = MeasureSpec.makeMeasureSpec(width, Integer.MIN_VALUE);
      int childHeightSpec = MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE);
      this.handle.measure(makeMeasureSpec, childHeightSpec);
      // Clamped at zero, so a handle taller than the column leaves the content a zero height
      // instead of a negative one.
      int contentHeight = Math.max(0, height - this.handle.getMeasuredHeight());
      // 1073741824 is the EXACTLY mode, which forces the content to the full width, while its
      // height is at most the space left.
      this.content
            .measure(
               MeasureSpec.makeMeasureSpec(width, 1073741824), MeasureSpec.makeMeasureSpec(contentHeight, Integer.MIN_VALUE)
            );
      int totalHeight = this.handle.getMeasuredHeight() + this.content.getMeasuredHeight();
      // resolveSize keeps the summed height unless the parent spec limits it; for example, a
      // 24-pixel handle plus 300 pixels of content in an AT_MOST 200 spec gives 200.
      this.setMeasuredDimension(width, View.resolveSize(totalHeight, heightMeasureSpec));
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int contentTop = this.handle.getMeasuredHeight();
      // The handle is centered horizontally; the content fills the width below it.
      int handleLeft = MathKt.roundToInt((float)0.5 * (this.getWidth() - this.handle.getMeasuredWidth()));
      // handleLeft is half the spare width, rounded; for example, a width of 400 and a handle
      // width of 32 give 184.
      this.handle
         .layout(
            handleLeft,
            0,
            handleLeft + this.handle.getMeasuredWidth(),
            this.handle.getMeasuredHeight()
         );
      // The content uses the column's actual width rather than its own measured width, so it
      // always spans the column.
      this.content.layout(0, contentTop, this.getWidth(), contentTop + this.content.getMeasuredHeight());
   }

   public NativeSheetSurface$SheetColumn(Context context, NativeSheetDragHandle handle, View content) {
      super(context);
      this.handle = handle;
      this.content = content;
      this.setClipChildren(false);
      this.setClipToPadding(false);
      this.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.addView(this.handle);
      this.addView(content);
   }
}
