/*
 * Draws an onboarding footer: a row of three page dots above a back button and a next button,
 * which sit side by side or stacked. onMeasure picks the slot widths, the button height and
 * whether to stack, and stores them in fields that onLayout then reads, so layout relies on a
 * prior measure pass. onDraw paints the dots from state.page and palette. Button clicks go through
 * dispatchBack and dispatchNext to whatever actions object is bound at that moment.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.Unit;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class OnboardingFooterView extends ViewGroup {
   public final FooterButton back;
   public final FooterButton next;
   public final Paint paint = new Paint(1 | 2 | 4);
   /**
    * Null until bound; while null, clicks on both buttons do nothing.
    */
   public FooterActions actions;
   /**
    * Its page selects which of the three dots is drawn wide.
    */
   public OnboardingFooterState state;
   public NativeColorScheme palette;
   /**
    * These four fields are written by onMeasure and read by onLayout: the two slot widths, the
    * shared button height and the stacking flag.
    */
   public int backWidth;
   public int continueWidth;
   public int buttonHeight;
   public boolean stackedButtons;
   public Configuration boundConfiguration;

   public OnboardingFooterView(Context context, TextStyle textStyle, DensityWithConverter density, PlatformFontResolver fontFamilyResolver, OnboardingNativeInteractionsFactory interactions) {
      super(context);
      this.state = new OnboardingFooterState(0, 0, false, false);
      // The released label style maps to the inherited label; any other style is merged onto the inherited base.
      this.back = new FooterButton(context, false, textStyle == ReverbButtonTextStyleKt.getReleasedButtonLabel() ? ReverbButtonTextStyleKt.getInheritedButtonLabel() : ReverbButtonTextStyleKt.getInheritedButtonBase().merge(textStyle), density, fontFamilyResolver, interactions, () -> {
         this.dispatchBack();
         return Unit.INSTANCE;
      });
      this.next = new FooterButton(context, true, textStyle == ReverbButtonTextStyleKt.getReleasedButtonLabel() ? ReverbButtonTextStyleKt.getInheritedButtonLabel() : ReverbButtonTextStyleKt.getInheritedButtonBase().merge(textStyle), density, fontFamilyResolver, interactions, () -> {
         this.dispatchNext();
         return Unit.INSTANCE;
      });
      // A ViewGroup needs this for onDraw to run, and onDraw paints the dots.
      this.setWillNotDraw(false);
      this.setClipChildren(false);
      this.setClipToPadding(false);
      this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      this.addView(this.back);
      this.addView(this.next);
      if (Build.VERSION.SDK_INT >= 29) {
         ForceDarkApi29.disallowForceDark(this);
      }
   }

   /**
    * Rounds to the nearest pixel; for example, dp(10) at density 2.75 is 27.5, which rounds to 28.
    */
   public final int dp(int value) {
      return MathKt.roundToInt((float)value * this.getResources().getDisplayMetrics().density);
   }

   @Override
   public final void onDetachedFromWindow() {
      this.back.cancelPendingInputEvents();
      this.next.cancelPendingInputEvents();
      super.onDetachedFromWindow();
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      // Mode 0 is UNSPECIFIED. The split below needs a real width, so a host that gives none fails
      // at once.
      boolean hasBoundedWidth = widthMode != 0;
      if (!hasBoundedWidth) {
         String message = "Released footer is fillMaxWidth; host must supply a bounded width";
         throw new IllegalStateException(message.toString());
      }
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      // The dp(10) held back here becomes the gap between the buttons when they sit side by side.
      int available = widthSize - this.dp(10);
      if (available < 0) {
         available = 0;
      }
      // Split the row in two; an odd leftover pixel goes to the continue button.
      int half = MathKt.roundToInt((float)available / 2.0F);
      // An odd width gives remainder -1. For example, available 101 gives half 51 and remainder
      // -1, so back gets 50 and next gets 51. An even 100 gives 50 and 50.
      int remainder = available - half * 2;
      this.backWidth = RangesKt.coerceIn(remainder, -1, 1) + half;
      this.continueWidth = available - this.backWidth;
      // Compact mode starts when either button's preferredWidth(false) exceeds its slot.
      // compactPadding on next is rewritten on every measure.
      boolean compact = this.back.preferredWidth(false) > this.backWidth || this.next.preferredWidth(false) > this.continueWidth;
      this.next.compactPadding = compact;
      this.stackedButtons = false;
      if (compact) {
         int minimumWrapped = Math.max(this.dp(48), this.back.preferredWidth(true));
         int nextMinimumWrapped = Math.max(this.dp(48), this.next.preferredWidth(true));
         // If both wrapped minimums fit (each is at least 48dp), next keeps its slot clamped
         // between its own minimum and what back's minimum leaves, and back takes the rest.
         // Otherwise each button spans the full width, not just available, on its own row.
         if (minimumWrapped + nextMinimumWrapped <= available) {
            this.continueWidth = RangesKt.coerceIn(this.continueWidth, nextMinimumWrapped, available - minimumWrapped);
            this.backWidth = available - this.continueWidth;
         } else {
            this.stackedButtons = true;
            this.backWidth = widthSize;
            this.continueWidth = widthSize;
         }
      }

      // The height is at least 48dp and fits the taller label. When not compact, half stands in
      // for both slot widths.
      this.buttonHeight = Math.max(this.dp(48), Math.max(this.back.intrinsicHeight(compact ? this.backWidth : half), this.next.intrinsicHeight(compact ? this.continueWidth : half)));
      // Only a bounded height can reject the stack; with an UNSPECIFIED height the stacked layout
      // stays.
      if (this.stackedButtons && MeasureSpec.getMode(heightMeasureSpec) != 0) {
         int stackedHeight = this.dp(16) + this.dp(8) + this.dp(14) + this.buttonHeight * 2 + this.dp(10);
         int resolvedButton = this.dp(48);
         // Fall back to side by side when the stacked buttons do not fit the height.
         if (stackedHeight > MeasureSpec.getSize(heightMeasureSpec)) {
            this.stackedButtons = false;
            // Reverts to the even split from above. next keeps compactPadding true, and both
            // heights are measured again at these narrower widths.
            this.backWidth = RangesKt.coerceIn(remainder, -1, 1) + half;
            this.continueWidth = available - this.backWidth;
            this.buttonHeight = Math.max(this.dp(48), Math.max(this.back.intrinsicHeight(this.backWidth), this.next.intrinsicHeight(this.continueWidth)));
         }
      }

      // 1073741824 is MeasureSpec.EXACTLY, and negative sizes are clamped to 0 before the specs
      // are built.
      this.back.measure(MeasureSpec.makeMeasureSpec(this.backWidth >= 0 ? this.backWidth : 0, 1073741824), MeasureSpec.makeMeasureSpec(this.buttonHeight >= 0 ? this.buttonHeight : 0, 1073741824));
      this.next.measure(MeasureSpec.makeMeasureSpec(this.continueWidth >= 0 ? this.continueWidth : 0, 1073741824), MeasureSpec.makeMeasureSpec(this.buttonHeight >= 0 ? this.buttonHeight : 0, 1073741824));
      int measuredWidth = View.resolveSize(widthSize, widthMeasureSpec);
      // The 16dp, 8dp and 14dp above the buttons match the offsets onLayout uses. Stacking adds a
      // second button and a 10dp gap.
      int measuredHeight = this.dp(16) + this.dp(8) + this.dp(14);
      if (this.stackedButtons) {
         measuredHeight += this.buttonHeight * 2 + this.dp(10);
      } else {
         measuredHeight += this.buttonHeight;
      }

      this.setMeasuredDimension(measuredWidth, View.resolveSize(measuredHeight, heightMeasureSpec));
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      int spacing = 8;
      // At density 2, buttonY is 32 + 16 + 28 = 76 pixels.
      int y = this.dp(16) + this.dp(spacing);
      int buttonY = this.dp(14) + y;
      if (this.stackedButtons) {
         this.back.layout(0, buttonY, this.getWidth(), buttonY + this.buttonHeight);
         int secondY = buttonY + this.buttonHeight + this.dp(10);
         this.next.layout(0, secondY, this.getWidth(), secondY + this.buttonHeight);
      } else if (this.getLayoutDirection() == 1) {
         this.back.layout(this.getWidth() - this.backWidth, buttonY, this.getWidth(), buttonY + this.buttonHeight);
         this.next.layout(0, buttonY, this.continueWidth, buttonY + this.buttonHeight);
      } else {
         this.back.layout(0, buttonY, this.backWidth, buttonY + this.buttonHeight);
         this.next.layout(this.getWidth() - this.continueWidth, buttonY, this.getWidth(), buttonY + this.buttonHeight);
      }
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      NativeColorScheme palette = this.palette;
      if (palette != null) {
         float dotWidth = (float)this.dp(18);
         float inactiveWidth = (float)this.dp(6);
         float gap = (float)this.dp(8);
         int dotHeight = this.dp(6);
         // The row is two 6dp dots, one 18dp dot and two 8dp gaps, 46dp in all, and it is centered
         // across the width.
         float dotLeft = ((float)this.getWidth() - (inactiveWidth * (float)2 + dotWidth + gap * (float)2)) / 2.0F;
         int dotTop = FileProvider$$ExternalSyntheticOutline0.m(this.dp(8) - dotHeight, 2.0F, this.dp(16));
         boolean rtl = this.getLayoutDirection() == 1;

         // Three page dots; the current page is drawn wider and in the primary color.
         for(int index = 0; index < 3; ++index) {
            int logicalIndex;
            if (rtl) {
               // Right-to-left reverses the visual order, so page 0 is the rightmost dot.
               logicalIndex = 2 - index;
            } else {
               logicalIndex = index;
            }

            float currentWidth;
            if (this.state.page == logicalIndex) {
               currentWidth = dotWidth;
            } else {
               currentWidth = inactiveWidth;
            }

            int left = MathKt.roundToInt(dotLeft);
            int color;
            if (this.state.page == logicalIndex) {
               color = palette.primary;
            } else {
               color = palette.outlineVariant;
            }

            this.paint.setColor(color);
            // A radius of half the 6dp height gives each dot fully rounded ends.
            canvas.drawRoundRect((float)left, (float)dotTop, (float)left + currentWidth, (float)(dotTop + dotHeight), (float)dotHeight / 2.0F, (float)dotHeight / 2.0F, this.paint);
            dotLeft += currentWidth + gap;
         }
      }

   }

   private void dispatchBack() {
      FooterActions actions = this.actions;
      // With no actions bound, the back click is dropped.
      if (actions != null) {
         actions.getOnBack().invoke();
      }

   }

   private void dispatchNext() {
      FooterActions actions = this.actions;
      // With no actions bound, the next click is dropped.
      if (actions != null) {
         actions.getOnNext().invoke();
      }

   }
}
