/*
 * Shows one retention value. An icon and heading sit in a top row, an editor sits below with an
 * optional MiB unit label beside it, and an estimate line comes last. bind switches between time
 * and size mode: it hides the unit in time mode, fills the estimate from the quantity of the other
 * mode, re-applies typography and requests layout. onMeasure stores the header height, the gaps,
 * the editor width and the value-row height in fields that onLayout reuses, and place mirrors x
 * positions in right-to-left layouts. Requests to stop intercepting touches are recorded on the
 * interop request object before being passed up the view tree.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.NativeAndroidInteropRequests;
import app.garravan.reverb.R;
import app.garravan.reverb.RetentionMode;

import java.util.Arrays;
import java.util.Locale;

import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class SettingsRetentionValueView extends ViewGroup implements NativeAndroidInteropHost {
   public final NativeAndroidInteropRequests nativeInteropRequests;
   public final SettingsRetentionInputView editor;
   public final OnboardingIconView icon;
   public final ReverbIcon glyph;
   public final ParagraphView heading;
   public final ParagraphView unit;
   public final ParagraphView estimate;
   /**
    * Chooses between the time and size layouts. When true, the unit label is neither measured nor
    * placed, and the editor takes the full width.
    */
   public boolean time;
   public ReverbViewEnvironment environment;
   public int headerHeight;
   public int valueHeight;
   public int headerGap;
   public int valueGap;
   /**
    * Stored by onMeasure so that onLayout can put the unit label right after the editor.
    */
   public int editorWidth;

   public SettingsRetentionValueView(Context context, ReverbIcon glyph, String gateLabel, SettingsRetentionInputView editor, ReverbViewEnvironment environment) {
      super(context);
      this.glyph = glyph;
      this.editor = editor;
      this.environment = environment;
      this.nativeInteropRequests = new NativeAndroidInteropRequests();
      this.icon = new OnboardingIconView(context, glyph, environment.getPalette().onSurfaceVariant);
      this.heading = this.environment.paragraph(context, gateLabel, ReverbTextRole.BODY_LARGE, this.environment.getPalette().onSurfaceVariant);
      String unitLabel = context.getString(R.string.retention_mib_unit);
      this.unit = this.environment.paragraph(context, unitLabel, ReverbTextRole.BODY_LARGE, this.environment.getPalette().onSurfaceVariant);
      this.estimate = this.environment.paragraph(context, "", ReverbTextRole.BODY_LARGE, this.environment.getPalette().onSurfaceVariant);
      // Time mode is assumed until bind supplies the real mode.
      this.time = true;
      this.setImportantForAccessibility(2);
      this.icon.setImportantForAccessibility(2);
      this.addView(this.icon);
      this.addView(this.heading);
      this.addView(editor);
      this.addView(this.unit);
      this.addView(this.estimate);
      // Typography is first applied with the constructor's environment; bind applies it again with
      // whatever environment it receives.
      this.bindTypography();
   }

   public final void bind(RetentionMode mode, double sizeMiB, long timeSeconds, ReverbViewEnvironment environment) {
      this.environment = environment;
      this.time = mode == RetentionMode.TIME;
      // The value 8 is GONE and 0 is VISIBLE; the MiB unit is shown only in size mode.
      this.unit.setVisibility(this.time ? 8 : 0);
      String estimateText;
      if (this.time) {
         // In time mode the estimate shows size: a negative size is clamped to 0 and rounded to
         // whole MiB, so 12.6 becomes "13".
         estimateText = this.getContext().getString(R.string.retention_size_estimate, new Object[]{String.valueOf(MathKt.roundToLong(sizeMiB < 0.0 ? 0.0 : sizeMiB))});
      } else {
         // In size mode the estimate shows minutes. For example, 120 s gives "2", 90 s gives
         // "1.5", and 0 or a negative value gives "0". Locale.US keeps the decimal separator a
         // period.
         estimateText = this.getContext().getString(R.string.retention_time_estimate, new Object[]{timeSeconds <= 0L ? "0" : (timeSeconds % 60L == 0L ? String.valueOf(timeSeconds / 60L) : String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(timeSeconds / 60.0)}, 1)))});
      }

      this.estimate.setText(estimateText);
      this.bindTypography();
      // Unit visibility and the estimate text both change measured sizes, so a new layout pass is
      // needed.
      this.requestLayout();
   }

   public final void bindTypography() {
      // The heading and the unit share the label style, while the estimate is given the estimate
      // style below.
      TextStyle style = SettingsRetentionValueViewKt.getRetentionValueLabelStyle();
      ParagraphView paragraph = this.heading;
      DensityWithConverter textDensity = this.environment.getTextDensity();
      PlatformFontResolver fontResolver = this.environment.getSharedFontResolver();
      paragraph.setTypography(style, textDensity, fontResolver);
      paragraph = this.unit;
      textDensity = this.environment.getTextDensity();
      fontResolver = this.environment.getSharedFontResolver();
      paragraph.setTypography(style, textDensity, fontResolver);
      style = SettingsRetentionValueViewKt.getRetentionValueEstimateStyle();
      paragraph = this.estimate;
      textDensity = this.environment.getTextDensity();
      fontResolver = this.environment.getSharedFontResolver();
      paragraph.setTypography(style, textDensity, fontResolver);
      this.heading.setTextColor(this.environment.getPalette().onSurfaceVariant);
      this.unit.setTextColor(this.environment.getPalette().onSurfaceVariant);
      this.estimate.setTextColor(this.environment.getPalette().onSurfaceVariant);
      int iconColor = this.environment.getPalette().onSurfaceVariant;
      // The icon is rebound with the same glyph so it picks up the current palette's color.
      this.icon.bind(this.glyph, iconColor);
   }

   @Override
   public NativeAndroidInteropRequests getNativeInteropRequests() {
      return this.nativeInteropRequests;
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int size = MeasureSpec.getSize(widthMeasureSpec);
      // The icon is a 17 dp square, though its width is capped at the available width.
      this.icon.measure(NativeChoicesKt.exact(Math.min(this.dp(17), size)), NativeChoicesKt.exact(this.dp(17)));
      // An 8 dp gap between the icon and the heading, clamped so the two together never exceed the
      // available width.
      this.headerGap = Math.min(this.dp(8), Math.max(0, size - this.icon.getMeasuredWidth()));
      this.heading.measure(NativeChoicesKt.atMost(Math.max(0, size - this.icon.getMeasuredWidth() - this.headerGap)), MeasureSpec.makeMeasureSpec(0, 0));
      this.headerHeight = Math.max(this.icon.getMeasuredHeight(), this.heading.getMeasuredHeight());
      if (!this.time) {
         this.unit.measure(NativeChoicesKt.atMost(size), MeasureSpec.makeMeasureSpec(0, 0));
      }

      // The unit gap is 7 dp in size mode, clamped to the width the unit leaves free, and 0 in
      // time mode.
      this.valueGap = this.time ? 0 : Math.min(this.dp(7), Math.max(0, size - this.unit.getMeasuredWidth()));
      // For example, at density 2.5 with size 200, a 40 px unit and an 18 px gap, the editor gets
      // 142 px. In time mode it gets all 200.
      this.editorWidth = Math.max(0, size - (this.time ? 0 : this.unit.getMeasuredWidth()) - this.valueGap);
      this.editor.measure(NativeChoicesKt.exact(this.editorWidth), MeasureSpec.makeMeasureSpec(0, 0));
      // The unit's height is padded by 6 dp, matching the 6 dp that onLayout lifts it above the
      // row's bottom edge.
      this.valueHeight = Math.max(this.editor.getMeasuredHeight(), this.time ? 0 : this.unit.getMeasuredHeight() + this.dp(6));
      this.estimate.measure(NativeChoicesKt.atMost(size), MeasureSpec.makeMeasureSpec(0, 0));
      // The total height is the header, a 10 dp gap, the value row, a 3 dp gap and the estimate.
      int height = this.headerHeight + this.dp(10) + this.valueHeight + this.dp(3) + this.estimate.getMeasuredHeight();
      this.setMeasuredDimension(View.resolveSize(size, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      this.place(this.icon, 0, MathKt.roundToInt((float)(this.headerHeight - this.icon.getMeasuredHeight()) / 2.0F));
      this.place(this.heading, this.icon.getMeasuredWidth() + this.headerGap, MathKt.roundToInt((float)(this.headerHeight - this.heading.getMeasuredHeight()) / 2.0F));
      int valueTop = this.headerHeight + this.dp(10);
      // The editor is bottom-aligned within the value row.
      this.place(this.editor, 0, valueTop + this.valueHeight - this.editor.getMeasuredHeight());
      if (!this.time) {
         // The unit starts right after the editor and gap, and sits 6 dp above the bottom of the
         // value row.
         this.place(this.unit, this.editorWidth + this.valueGap, valueTop + this.valueHeight - this.unit.getMeasuredHeight() - this.dp(6));
      }

      this.place(this.estimate, 0, valueTop + this.valueHeight + this.dp(3));
   }

   @Override
   public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
      // The request is recorded on the interop object first and then still passed to the parent
      // through super.
      this.getNativeInteropRequests().request(disallowIntercept);
      super.requestDisallowInterceptTouchEvent(disallowIntercept);
   }

   // Mirrors the horizontal position in right-to-left layouts.
   public final void place(View child, int x, int y) {
      // The value 1 is LAYOUT_DIRECTION_RTL; for example a 40 px child at x 0 in a 300 px view
      // lands at left 260.
      int logicalLeft = this.getLayoutDirection() == 1 ? this.getWidth() - x - child.getMeasuredWidth() : x;
      child.layout(logicalLeft, y, logicalLeft + child.getMeasuredWidth(), y + child.getMeasuredHeight());
   }

   public final int dp(int value) {
      // Uses the same density rounding as the section, but with this view's own environment, which
      // bind may replace.
      return MathKt.roundToInt(value * this.environment.getTextDensity().density);
   }
}
