/*
 * Paints the sheet background as a path with rounded top corners and square bottom corners, and
 * passes the same path to a clip child so that the views inside it are cut to the painted shape.
 * Each size change recomputes the corner from the environment's density, rebuilds the path and
 * replaces the clip's shape. Drawing then fills that path with the palette color chosen at
 * construction.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class NativeSheetSurface$PaintedSurface extends NativeSheetFrame {
   public final Paint fill;
   public final Path shape;
   public final NativeSheetSurface$SheetClip clip;
   public float radius;
   public ReverbViewEnvironment env;

   public final NativeSheetSurface$SheetClip getClip() {
      return this.clip;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      canvas.drawPath(this.shape, this.fill);
   }

   @Override
   public final void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
      // The corner is 28 units scaled by the environment's text density, so at density 2.0 it is
      // 56 pixels.
      float corner = this.env.getTextDensity().density * 28.0F;
      float shortSide = (float) Math.min(width, height);
      // The corner never exceeds the shorter side of the surface.
      if (corner > shortSide) {
         // Multiplying by shortSide / corner makes corner equal to shortSide; for example, 56 on a
         // 40-pixel-tall surface becomes 40.
         corner *= shortSide / corner;
      }

      // The stored radius is also capped at half the width, but the path below uses corner itself;
      // for example, a 56-pixel corner on a 100-pixel-wide surface stores 50.
      this.radius = Math.min(corner, 0.5F * (float) width);
      Path shape = this.shape;
      // rewind drops the previous outline before the new one is added, so repeated size changes do
      // not pile up shapes.
      shape.rewind();
      // Rounded top corners; the bottom corners stay square.
      shape.addRoundRect(
         new RectF(0.0F, 0.0F, (float) width, (float) height),
         new float[]{corner, corner, corner, corner, 0.0F, 0.0F, 0.0F, 0.0F},
         Path.Direction.CW
      );
      // setShape copies the path into the clip, so later rewinds here do not change the clip's
      // shape.
      this.clip.setShape(shape);
   }

   public NativeSheetSurface$PaintedSurface(Context context, ReverbViewEnvironment environment) {
      super(context);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      paint.setColor(environment.getPalette().surfaceContainerLow);
      this.fill = paint;
      this.shape = new Path();
      this.env = environment;
      this.clip = new NativeSheetSurface$SheetClip(context);
      // A ViewGroup skips onDraw by default, and this call turns drawing back on so the background
      // path is painted.
      this.setWillNotDraw(false);
      this.addView(this.clip);
   }
}
