/*
 * Clips its children to a path given through setShape, using the view outline where it can and
 * canvas clipping otherwise. setShape copies the path, builds an outline to learn whether it can
 * clip, turns outline clipping on or off to match, and invalidates both the outline and the
 * drawing. The outline provider reads the same stored path whenever the framework asks for it.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class NativeSheetSurface$SheetClip extends NativeSheetFrame {
   public final Path shape;
   /// True when the outline can clip, so hardware drawing needs no canvas clip.
   public boolean nativeClip;

   public final void setShape(Path value) {
      Path shape = this.shape;
      shape.set(value);
      Outline outline = new Outline();
      // API 30 added setPath for any path; older versions go through setConvexPath.
      if (Build.VERSION.SDK_INT >= 30) {
         outline.setPath(shape);
      } else {
         outline.setConvexPath(shape);
      }

      // The canClip result decides which branch dispatchDraw takes; when it is false, children are
      // clipped on the canvas instead.
      boolean clip = outline.canClip();
      this.nativeClip = clip;
      this.setClipToOutline(clip);
      // invalidateOutline makes the provider read the new path again, and invalidate redraws in
      // case the clip mode changed.
      this.invalidateOutline();
      this.invalidate();
   }

   @Override
   public final void dispatchDraw(Canvas canvas) {
      // Software canvases do not apply the outline clip, so the canvas clip is skipped only when
      // both conditions hold.
      if (canvas.isHardwareAccelerated() && this.nativeClip) {
         super.dispatchDraw(canvas);
      } else {
         // Fallback: clip the canvas to the surface shape.
         int save = canvas.save();

         try {
            canvas.clipPath(this.shape);
            super.dispatchDraw(canvas);
         } finally {
            // Restoring in finally removes the clip even if drawing a child throws, which keeps
            // the parent canvas's save count balanced.
            canvas.restoreToCount(save);
         }
      }
   }

   public NativeSheetSurface$SheetClip(Context context) {
      super(context);
      this.shape = new Path();
      // The provider reads the stored path on each request, so it follows later setShape calls.
      this.setOutlineProvider(new ViewOutlineProvider() {
         @Override
         public void getOutline(View view, Outline outline) {
            if (Build.VERSION.SDK_INT >= 30) {
               outline.setPath(NativeSheetSurface$SheetClip.this.shape);
            } else {
               outline.setConvexPath(NativeSheetSurface$SheetClip.this.shape);
            }
         }
      });
   }
}
