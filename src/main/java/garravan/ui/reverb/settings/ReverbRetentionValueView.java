/*
 * Lays out a retention setting as three stacked rows: a header holding a glyph and a label, a
 * value row holding the input editor and an optional unit label, and an estimate line. The
 * constructor builds the child views from the shared environment, adds them and then applies
 * typography. onMeasure stores row heights, gaps and the editor width in fields that onLayout
 * reads back, so a layout pass depends on the measure pass before it. The time flag decides
 * whether the unit label takes part. Every child is positioned through place, so the rows mirror
 * in right-to-left layouts.
 */
package garravan.ui.reverb.settings;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.nativeui.SettingsRetentionInputView;

import kotlin.math.MathKt;

import garravan.ui.components.NativeChoicesKt;
import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.NativeAndroidInteropRequests;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbGlyphView;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

public abstract class ReverbRetentionValueView extends ViewGroup implements NativeAndroidInteropHost {
   public final ReverbIcon glyph;
   public final SettingsRetentionInputView editor;
   public final ReverbGlyphView icon;
   public final ParagraphView heading;
   public final ParagraphView unit;
   public final ParagraphView estimate;
   public final NativeAndroidInteropRequests nativeInteropRequests;
   /**
    * When true, the unit label is neither measured nor placed and the editor gets the whole width;
    * it starts as true.
    */
   public boolean time;
   /**
    * Header and value row heights, both gaps and the editor width are written by onMeasure and
    * read back by onLayout.
    */
   public int headerHeight;
   public int headerGap;
   public int valueHeight;
   public int valueGap;
   public int editorWidth;
   public ReverbEnvironment environment;

   public ReverbRetentionValueView(Context context, ReverbIcon glyph, String label, String unitLabel, SettingsRetentionInputView editor, ReverbEnvironment environment) {
      super(context);
      this.glyph = glyph;
      this.editor = editor;
      this.environment = environment;
      this.nativeInteropRequests = new NativeAndroidInteropRequests();
      this.icon = new ReverbGlyphView(context, glyph, this.environment.theme.palette.onSurfaceVariant);
      this.heading = this.environment.paragraph(context, label, NativeTypographyRole.BODY_LARGE, this.environment.theme.palette.onSurfaceVariant);
      ParagraphView unitView = this.environment.paragraph(context, unitLabel, NativeTypographyRole.BODY_LARGE, this.environment.theme.palette.onSurfaceVariant);
      // Created as GONE; onMeasure and onLayout still size and place it whenever time is false.
      unitView.setVisibility(8);
      this.unit = unitView;
      this.estimate = this.environment.paragraph(context, "", NativeTypographyRole.BODY_LARGE, this.environment.theme.palette.onSurfaceVariant);
      this.time = true;
      // Both the group and the icon are set to IMPORTANT_FOR_ACCESSIBILITY_NO.
      this.setImportantForAccessibility(2);
      this.icon.setImportantForAccessibility(2);
      this.icon.setUseTextSurfaceContrast(true);
      // setLabelFor needs a real id, so an editor that still has View.NO_ID gets a generated id
      // first.
      if (editor.getId() == -1) {
         editor.setId(View.generateViewId());
      }

      this.heading.setLabelFor(editor.getId());
      // Adding order sets the drawing order only; positions come from explicit place calls in
      // onLayout.
      this.addView(this.icon);
      this.addView(this.heading);
      this.addView(editor);
      this.addView(this.unit);
      this.addView(this.estimate);
      this.bindTypography();
   }

   @Override
   public NativeAndroidInteropRequests getNativeInteropRequests() {
      return this.nativeInteropRequests;
   }

   /**
    * Shifts only the value row and the estimate by a translation, which leaves measured sizes and
    * layout positions unchanged; the header does not move.
    */
   public final void setNumericOffset$native_ui(float offset) {
      this.editor.setTranslationY(offset);
      this.unit.setTranslationY(offset);
      this.estimate.setTranslationY(offset);
   }

   /**
    * Scales by the theme density and rounds through MathKt.roundToInt; for example, 17 dp at
    * density 2 gives 34 px.
    */
   public final int dpToPixels(int dp) {
      return MathKt.roundToInt((float) dp * this.environment.theme.density.density);
   }

   /**
    * Reads environment.theme on every call, so calling it again after environment is replaced
    * reapplies typography, text colours and the glyph tint.
    */
   public final void bindTypography() {
      this.heading
         .setTypography(
            this.environment.theme.appearance.getReadoutTypography().getRetentionLabel(),
            this.environment.theme.density,
            (Pools.SimplePool) this.environment.theme.fontResolver
         );
      this.unit
         .setTypography(
            this.environment.theme.appearance.getReadoutTypography().getRetentionLabel(),
            this.environment.theme.density,
            (Pools.SimplePool) this.environment.theme.fontResolver
         );
      // The estimate uses the retentionEstimate style, while heading and unit share
      // retentionLabel.
      this.estimate
         .setTypography(
            this.environment.theme.appearance.getReadoutTypography().getRetentionEstimate(),
            this.environment.theme.density,
            (Pools.SimplePool) this.environment.theme.fontResolver
         );
      this.heading.animateTextColor(this.environment.theme.palette.onSurfaceVariant);
      this.unit.animateTextColor(this.environment.theme.palette.onSurfaceVariant);
      this.estimate.animateTextColor(this.environment.theme.palette.onSurfaceVariant);
      this.icon.bind(this.glyph, this.environment.theme.palette.onSurfaceVariant);
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Only the size part of the width spec is used here; the mode is honoured later through
      // resolveSize.
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // The icon is 17 dp square, narrowed to the available width when that is smaller.
      int iconSize = NativeChoicesKt.exact(Math.min(this.dpToPixels(17), width));
      int spec = NativeChoicesKt.exact(this.dpToPixels(17));
      this.icon.measure(iconSize, spec);
      // The gap after the icon is 8 dp, clamped to the width left over; for example, width 300 at
      // density 2 gives icon 34 and gap 16, leaving at most 250 for the heading.
      this.headerGap = Math.min(this.dpToPixels(8), width - this.icon.getMeasuredWidth() >= 0 ? width - this.icon.getMeasuredWidth() : 0);
      spec = NativeChoicesKt.atMost(width - this.icon.getMeasuredWidth() - this.headerGap >= 0 ? width - this.icon.getMeasuredWidth() - this.headerGap : 0);
      // An UNSPECIFIED height spec lets each child report its natural height.
      int amount = MeasureSpec.makeMeasureSpec(0, 0);
      this.heading.measure(spec, amount);
      // The header row is as tall as the taller of icon and heading; onLayout centres both inside
      // it.
      this.headerHeight = Math.max(this.icon.getMeasuredHeight(), this.heading.getMeasuredHeight());
      if (!this.time) {
         this.unit.measure(NativeChoicesKt.atMost(width), MeasureSpec.makeMeasureSpec(0, 0));
      }

      // With a unit, the gap between editor and unit is 7 dp, clamped to the width the unit
      // leaves; without a unit there is no gap.
      amount = !this.time ? Math.min(this.dpToPixels(7), width - this.unit.getMeasuredWidth() >= 0 ? width - this.unit.getMeasuredWidth() : 0) : 0;
      this.valueGap = amount;
      // The editor takes the width that remains and never goes below zero; for example, width 300
      // with a 40 px unit and a 14 px gap gives 246.
      amount = width - (!this.time ? this.unit.getMeasuredWidth() : 0) - this.valueGap;
      if (amount < 0) {
         amount = 0;
      }

      this.editorWidth = amount;
      amount = NativeChoicesKt.exact(amount);
      int part = MeasureSpec.makeMeasureSpec(0, 0);
      this.editor.measure(amount, part);
      amount = this.editor.getMeasuredHeight();
      int extra;
      // The unit counts 6 dp extra because onLayout lifts it 6 dp above the row bottom, so the row
      // must be tall enough for that offset.
      if (!this.time) {
         part = this.unit.getMeasuredHeight();
         extra = this.dpToPixels(6);
         part += extra;
      } else {
         part = 0;
      }

      this.valueHeight = Math.max(amount, part);
      part = NativeChoicesKt.atMost(width);
      extra = MeasureSpec.makeMeasureSpec(0, 0);
      this.estimate.measure(part, extra);
      // Width follows the spec; height adds the header, a 10 dp gap, the value row, a 3 dp gap and
      // the estimate, and resolveSize then fits the total to the spec.
      int measuredWidth = ViewGroup.resolveSize(width, widthMeasureSpec);
      part = this.headerHeight + this.dpToPixels(10) + this.valueHeight;
      extra = this.dpToPixels(3);
      amount = extra + this.estimate.getMeasuredHeight();
      int measuredHeight = ViewGroup.resolveSize(part + amount, heightMeasureSpec);
      this.setMeasuredDimension(measuredWidth, measuredHeight);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // Centres the icon in the header row using half the leftover height, rounded.
      int offset = MathKt.roundToInt((float)(this.headerHeight - this.icon.getMeasuredHeight()) / 2.0F);
      this.place(this.icon, 0, offset);
      offset = this.icon.getMeasuredWidth() + this.headerGap;
      int position = MathKt.roundToInt((float)(this.headerHeight - this.heading.getMeasuredHeight()) / 2.0F);
      this.place(this.heading, offset, position);
      // The value row starts 10 dp below the header, the same spacing that onMeasure added.
      int rowTop = this.headerHeight + this.dpToPixels(10);
      position = this.valueHeight + rowTop;
      offset = this.editor.getMeasuredHeight();
      // The editor is bottom-aligned in the value row, so a taller unit pushes the editor down.
      this.place(this.editor, 0, position - offset);
      if (!this.time) {
         // The unit sits right after the editor width plus the gap, with its bottom 6 dp above the
         // row bottom.
         offset = this.editorWidth + this.valueGap;
         position = this.valueHeight + rowTop;
         int unitTop = this.unit.getMeasuredHeight();
         unitTop = position - unitTop - this.dpToPixels(6);
         this.place(this.unit, offset, unitTop);
      }

      // The estimate goes 3 dp below the value row.
      rowTop += this.valueHeight;
      offset = this.dpToPixels(3);
      this.place(this.estimate, 0, rowTop + offset);
   }

   // Mirrors the x position in right-to-left layouts.
   public final void place(View view, int x, int y) {
      int left = x;
      // With LAYOUT_DIRECTION_RTL, a 300 px wide view placing a 34 px child at x 0 sets left to
      // 266.
      if (this.getLayoutDirection() == 1) {
         left = this.getWidth() - x - view.getMeasuredWidth();
      }

      view.layout(left, y, left + view.getMeasuredWidth(), y + view.getMeasuredHeight());
   }

   @Override
   public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
      this.getNativeInteropRequests().request(disallowIntercept);
      super.requestDisallowInterceptTouchEvent(disallowIntercept);
   }
}
