/*
 * Builds a marker that shows either a text paragraph or an icon, never both, centered in the
 * content area of a ReverbGroupLayout. With no icon, the description is shown as text. With an
 * icon, the description becomes the icon view's content description instead.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class OnboardingMarker {
   public final ReverbGroupLayout view;
   public final ParagraphView text;
   public final OnboardingIconView glyph;
   /**
    * The icon after the defaults mask has been applied, so it is null whenever text is shown.
    */
   public final ReverbIcon originalIcon;

   public OnboardingMarker(Context context, TextStyle textStyle, DensityWithConverter density, PlatformFontResolver fontFamilyResolver, ReverbIcon icon, String contentDescription, int defaultsMask) {
      // Bits 0x10 and 0x20 reset the icon and the description to null.
      if ((defaultsMask & 0x10) != 0) {
         icon = null;
      }
      if ((defaultsMask & 0x20) != 0) {
         contentDescription = null;
      }
      this.view = new ReverbGroupLayout(context, 14.0F);
      ParagraphView paragraph;
      if (icon == null) {
         paragraph = new ParagraphView(context, textStyle, density, fontFamilyResolver, 0);
         // A null description shows as empty text.
         paragraph.setText(contentDescription != null ? contentDescription : "");
      } else {
         paragraph = null;
      }

      this.text = paragraph;
      if (icon != null) {
         OnboardingIconView iconView = new OnboardingIconView(context, icon, 0);
         iconView.setContentDescription(contentDescription);
         this.glyph = iconView;
      } else {
         this.glyph = null;
      }

      this.originalIcon = icon;
      // Exactly one of text and glyph is non-null here, and it becomes the wrapper's single child.
      View child = this.text;
      if (child == null) {
         child = this.glyph;
         if (child == null) {
            throw new IllegalStateException("Required value was null.".toString());
         }
      }

      View contentChild = child;
      // Centers the single text or icon child inside the marker.
      ViewGroup content = new ViewGroup(context) {
         private final View item = contentChild;

         {
            this.setClipChildren(false);
            this.setClipToPadding(false);
            this.addView(this.item);
         }

         @Override
         public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The wrapper takes the full size it is offered, whatever the spec mode.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (OnboardingMarker.this.glyph != null) {
               float density = this.getResources().getDisplayMetrics().density;
               // The icon is measured at exactly 22dp, capped to the box. At density 2 that is 44
               // pixels, so a 100 by 40 box gives a 44 by 40 icon.
               int iconSize = MathKt.roundToInt(density * 22.0F);
               int measureWidth = iconSize > width ? width : iconSize;
               int measureHeight = iconSize > height ? height : iconSize;
               this.item.measure(NativeChoicesKt.exact(measureWidth), NativeChoicesKt.exact(measureHeight));
            } else {
               // Integer.MIN_VALUE is the AT_MOST mode, so the text may come out narrower or
               // shorter than the box.
               this.item.measure(MeasureSpec.makeMeasureSpec(width, Integer.MIN_VALUE), MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
            }

            this.setMeasuredDimension(width, height);
         }

         @Override
         public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centering rounds half the leftover space. A 44-pixel icon in a 100 by 60 box is
            // placed at left 28, top 8.
            int itemLeft = MathKt.roundToInt(((float)this.getWidth() - (float)this.item.getMeasuredWidth()) / 2.0F);
            int itemTop = MathKt.roundToInt(((float)this.getHeight() - (float)this.item.getMeasuredHeight()) / 2.0F);
            this.item.layout(itemLeft, itemTop, itemLeft + this.item.getMeasuredWidth(), itemTop + this.item.getMeasuredHeight());
         }
      };
      ReverbGroupLayout.LayoutParams params = new ReverbGroupLayout.LayoutParams(-1, -1);
      this.view.content.addView(content, params);
      // Keeps the marker container out of the accessibility tree, and the text also skips
      // screen-reader focus.
      this.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      ParagraphView paragraphView = this.text;
      if (paragraphView != null) {
         paragraphView.setScreenReaderFocusable(false);
      }

   }
}
