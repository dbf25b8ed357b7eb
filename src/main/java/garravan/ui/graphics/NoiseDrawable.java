/*
 * Draws an optional solid background plus a grain pattern from the shared NoiseTexture shader,
 * offset to the drawable's bounds. The constructor fetches the shader. If the shared tile has
 * neither a value nor an exception yet, it also adds a weak reference to NoiseTexture.pending so
 * it can be invalidated later, then calls NoiseTexture.prepare. draw fetches the shader again
 * while it is still null, and skips the grain until one is returned. The alpha, background and
 * filter setters store state and invalidate only when the value changes.
 */
package garravan.ui.graphics;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import kotlin.Result;
import kotlin.Result$Failure;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

/**
 * Paints an optional background color and the shared procedural grain. Alpha and the color filter
 * are applied to the composited result through a layer. The generated tile is process-shared;
 * replacing the background color does not regenerate it.
 */
public final class NoiseDrawable extends Drawable {

  public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  public final Paint noisePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
  public final short seed;
  public boolean drawsBackground;
  /**
   * Kept within 0..255 by setAlpha; 255 means fully opaque and needs no layer.
   */
  public int drawableAlpha;
  public ColorFilter outputColorFilter;
  /**
   * Created on the first layered draw and reused afterwards.
   */
  public Paint compositePaint;

  public NoiseDrawable(@Nullable Integer colorBackground, int seed) {
    this.seed = (short) seed;
    noisePaint.setColor(Color.BLACK);
    // May be null if the tile is not yet available; draw retries.
    noisePaint.setShader(NoiseTexture.INSTANCE.shader(seed));
    drawsBackground = colorBackground != null;
    drawableAlpha = 255;
    if (colorBackground != null) {
      backgroundPaint.setColor(colorBackground);
    }
    // Registers for an invalidation once the shared tile is ready, unless it already is or failed.
    synchronized (NoiseTexture.INSTANCE) {
      Result terminal = NoiseTexture.tile.terminal;
      Object value = terminal == null ? null : terminal.value;
      if (value instanceof Result$Failure) {
        value = null;
      }
      // Registers only while the tile has no bitmap and no recorded exception.
      if (value == null && (terminal == null || Result.exceptionOrNull_impl(terminal.value) == null)) {
        // Prunes references to collected drawables so the list does not grow with every instance.
        CollectionsKt.removeAll(NoiseTexture.pending, reference -> reference.get() == null);
        // A weak reference keeps the pending list from holding this drawable alive.
        NoiseTexture.pending.add(new WeakReference<>(this));
      }
    }
    NoiseTexture.prepare();
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    Paint paint = noisePaint;
    // Empty bounds or alpha 0 would produce nothing visible.
    if (getBounds().isEmpty() || drawableAlpha == 0) {
      return;
    }

    int save = canvas.save();
    try {
      canvas.translate(getBounds().left, getBounds().top);
      float width = getBounds().width();
      float height = getBounds().height();
      // One layer applies alpha and filter once to background and grain together; otherwise
      // drawing goes straight to the canvas.
      boolean layer = drawableAlpha != 255 || outputColorFilter != null;

      if (layer) {
        Paint composite = compositePaint;
        if (composite == null) {
          composite = compositePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }
        composite.setAlpha(drawableAlpha);
        composite.setColorFilter(outputColorFilter);
        canvas.saveLayer(0f, 0f, width, height, composite);
      }

      if (drawsBackground) {
        canvas.drawRect(0f, 0f, width, height, backgroundPaint);
      }

      if (paint.getShader() == null) {
        paint.setShader(NoiseTexture.INSTANCE.shader(seed));
      }
      if (paint.getShader() != null) {
        canvas.drawRect(0f, 0f, width, height, paint);
      }
    } finally {
      // Restores the canvas state on every exit path.
      canvas.restoreToCount(save);
    }
  }

  @Override
  public int getAlpha() {
    return drawableAlpha;
  }

  @Nullable
  @Override
  public ColorFilter getColorFilter() {
    return outputColorFilter;
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    // For example, 300 becomes 255 and -5 becomes 0.
    int value = RangesKt.coerceIn(alpha, 0, 255);
    if (drawableAlpha == value) { return; }
    drawableAlpha = value;
    invalidateSelf();
  }

  /** Replaces the background color without regenerating the shared grain mask. */
  public void setBackgroundColor(@ColorInt Integer background) {
    // Skips redundant invalidation when the same color is already drawn.
    if (drawsBackground && backgroundPaint.getColor() == background) { return; }
    drawsBackground = true;
    backgroundPaint.setColor(background);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(@Nullable ColorFilter colorFilter) {
    // Compares by reference, so an equal but distinct filter still invalidates.
    if (outputColorFilter == colorFilter) { return; }
    outputColorFilter = colorFilter;
    invalidateSelf();
  }
}
