/*
 * Static helpers: one builds a ParagraphView showing a string resource, and the other derives a
 * ReverbGroupGeometry from a size, border width and smoothness factor.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;

import kotlin.ranges.RangesKt;

import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public abstract class ReverbGroupLayoutKt {
  public static final ParagraphView label(
      Context context,
      TextStyle style,
      DensityWithConverter density,
      PlatformFontResolver fontResolver,
      int textResId,
      int maxLines
  ) {
    ParagraphView view = new ParagraphView(context, style, density, fontResolver, maxLines);
    String resolvedText = context.getString(textResId);
    view.setText(resolvedText);
    return view;
  }

  public static final ReverbGroupGeometry reverbGroupGeometry(float width, float height, float borderWidth, float smoothnessFactor) {
    // Negative sizes count as 0. The radius is borderWidth times smoothnessFactor, capped at half
    // the shorter side. Example: 100 by 40, border 3, factor 4 gives radius 12, stroke 3 and
    // strokeRadius 10.5.
    float minSide = RangesKt.coerceAtLeast(Math.min(width, height), 0f);
    float maxRadius = minSide / 2f;
    float radius = Math.min(borderWidth * smoothnessFactor, maxRadius);
    float outerStrokeWidth = Math.min((float) Math.ceil(borderWidth), (float) Math.ceil(maxRadius));
    float strokeRadius = RangesKt.coerceAtLeast(radius - outerStrokeWidth / 2f, 0f);
    return new ReverbGroupGeometry(
        width,
        height,
        radius,
        outerStrokeWidth,
        strokeRadius,
        outerStrokeWidth * 2f > minSide
    );
  }
}
