/*
 * Lays out the body of the retention card: two value views side by side inside 20 dp padding, with
 * the owner's error paragraph below them unless it is GONE. onMeasure works out the column widths,
 * the gap and the row height and stores them in fields, and onLayout reads those fields, so a
 * layout pass relies on a measure pass having run first. All padding and spacing goes through the
 * owner's dp conversion, so it follows the owner's current environment density.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class SettingsRetentionSection$RetentionBody extends ViewGroup {
   public final SettingsRetentionValueView first;
   public final SettingsRetentionValueView second;
   public final SettingsRetentionSection owner;
   public int firstWidth;
   public int secondWidth;
   public int gap;
   public int rowHeight;

   public SettingsRetentionSection$RetentionBody(SettingsRetentionSection owner, Context context, SettingsRetentionValueView first, SettingsRetentionValueView second) {
      super(context);
      this.owner = owner;
      this.first = first;
      this.second = second;
      // The value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so accessibility services skip this
      // container itself while still reaching its children.
      this.setImportantForAccessibility(2);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      SettingsSectionLayoutsKt.placeLogical(this, this.first, this.owner.dp(20), this.owner.dp(20));
      // The second column starts after the first column's width plus the gap, shifted by the same
      // 20 dp leading padding as the first.
      SettingsSectionLayoutsKt.placeLogical(this, this.second, this.firstWidth + this.gap + this.owner.dp(20), this.owner.dp(20));
      // The value 8 is View.GONE, so only a GONE error is skipped. Otherwise its top sits 12 dp
      // below the taller value view, and the row itself starts 20 dp down.
      if (this.owner.error.getVisibility() != 8) {
         SettingsSectionLayoutsKt.placeLogical(this, this.owner.error, this.owner.dp(20), this.rowHeight + this.owner.dp(20) + this.owner.dp(12));
      }

   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int size = MeasureSpec.getSize(widthMeasureSpec);
      // Width left after 20 dp of padding on each side, clamped to 0 so a very narrow parent can't
      // produce a negative width.
      int columnWidth = Math.max(0, size - this.owner.dp(20) * 2);
      // The gap is capped at the available width, so columnWidth - gap is never negative.
      this.gap = Math.min(this.owner.dp(24), columnWidth);
      // Split the remaining width in two; any odd pixel goes to the first column.
      int half = MathKt.roundToInt((float)(columnWidth - this.gap) / 2.0F);
      int remainder = columnWidth - this.gap - half * 2;
      // The remainder is clamped to -1..1 and secondWidth takes whatever firstWidth leaves. The
      // two columns plus the gap therefore always add up to exactly columnWidth; for example 100
      // px split with no remainder gives 50 and 50.
      this.firstWidth = half + RangesKt.coerceIn(remainder, -1, 1);
      this.secondWidth = columnWidth - this.gap - this.firstWidth;
      // Each value view gets an exact column width and an UNSPECIFIED height (mode 0), so it
      // reports its natural height.
      this.first.measure(NativeChoicesKt.exact(this.firstWidth), MeasureSpec.makeMeasureSpec(0, 0));
      this.second.measure(NativeChoicesKt.exact(this.secondWidth), MeasureSpec.makeMeasureSpec(0, 0));
      // The row is as tall as the taller of the two value views, and onLayout uses this height to
      // push the error below both.
      this.rowHeight = Math.max(this.first.getMeasuredHeight(), this.second.getMeasuredHeight());
      if (this.owner.error.getVisibility() != 8) {
         // The error may wrap within the full content width rather than a single column.
         this.owner.error.measure(NativeChoicesKt.atMost(columnWidth), MeasureSpec.makeMeasureSpec(0, 0));
      }

      // The height adds 20 dp of padding above and below, plus 12 dp and the error's height only
      // when the error is not GONE.
      int height = this.rowHeight + this.owner.dp(20) * 2 + (this.owner.error.getVisibility() == 8 ? 0 : this.owner.dp(12) + this.owner.error.getMeasuredHeight());
      this.setMeasuredDimension(size, height);
   }
}
