/*
 * Builds the retention settings card. A header row holds a title and a TIME/SIZE segmented
 * control, and beneath it sits a rounded surface containing a RetentionBody with the two supplied
 * value views and an error paragraph that starts hidden. The constructor hands both mode callbacks
 * to the segmented control and colors the surface from the environment palette. onMeasure records
 * headerHeight, which onLayout uses to center the title and the control vertically and to place
 * the surface 14 dp below the header. close() is forwarded to the segmented control, and the body
 * borrows dp() for its own spacing.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import garravan.ui.text.view.ParagraphView;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.NativeSettingsSectionsExternalSyntheticLambda4;
import app.garravan.reverb.R;
import app.garravan.reverb.RetentionMode;

import java.util.List;

import kotlin.collections.CollectionsKt;
import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

public final class SettingsRetentionSection extends ViewGroup implements AutoCloseable {
   public final ReverbGroupLayout surface;
   public final ParagraphView title;
   public final SettingsSegmentedControlView modes;
   public final ParagraphView error;
   /**
    * Supplies the palette and text density. dp() reads it on every call, so replacing it changes
    * all spacing from then on.
    */
   public ReverbViewEnvironment environment;
   /**
    * Written by onMeasure and read by onLayout to center the header children and position the
    * surface.
    */
   public int headerHeight;

   public SettingsRetentionSection(Context context, RetentionMode mode, ReverbViewEnvironment environment, Function0 onModeSelected, NativeSettingsSectionsExternalSyntheticLambda4 onModeAction, SettingsRetentionValueView firstValue, SettingsRetentionValueView secondValue) {
      super(context);
      this.environment = environment;
      this.title = SettingsSectionLayoutsKt.settingsSectionTitle(context, R.string.retention_mode_title, environment);
      // Segment order sets the control's order: TIME first, then SIZE.
      SettingsSegment[] segments = new SettingsSegment[]{
         new SettingsSegment(RetentionMode.TIME, context.getString(R.string.retention_time_label), null),
         new SettingsSegment(RetentionMode.SIZE, context.getString(R.string.retention_size_mode_label), null)
      };
      List segmentList = CollectionsKt.listOf(segments);
      this.modes = new SettingsSegmentedControlView(context, segmentList, mode, this.environment, onModeSelected, onModeAction);
      this.surface = new ReverbGroupLayout(context, 23.0F);
      ViewGroup body = new SettingsRetentionSection$RetentionBody(this, context, firstValue, secondValue);
      // Created with empty text and set GONE below. The body measures and places it only while its
      // visibility is not GONE.
      this.error = this.environment.paragraph(context, "", ReverbTextRole.BODY_SMALL, this.environment.getPalette().error);
      this.setImportantForAccessibility(2);
      this.error.setVisibility(8);
      body.addView(firstValue);
      body.addView(secondValue);
      // The error is added to the body after both value views, so it is the body's last child.
      body.addView(this.error);
      // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the body fills the surface's
      // content width and wraps its height.
      ReverbGroupLayout.LayoutParams params = new ReverbGroupLayout.LayoutParams(-1, -2);
      this.surface.content.addView(body, params);
      NativeColorScheme palette = this.environment.getPalette();
      this.surface.setPalette(palette.surfaceContainerLow, palette.getBorder());
      this.addView(this.title);
      this.addView(this.modes);
      this.addView(this.surface);
   }

   @Override
   public final void close() {
      // Only the segmented control is closed; the title, surface and body hold nothing that this
      // method releases.
      this.modes.close();
   }

   public final int dp(int value) {
      // Scales by the environment's text density and rounds; for example 16 dp at density 2.5
      // gives 40 px.
      return MathKt.roundToInt(value * this.environment.getTextDensity().density);
   }

   @Override
   public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
      // The title is centered in the header row; with headerHeight 48 and a 20 px title the top is
      // 14.
      SettingsSectionLayoutsKt.placeLogical(this, this.title, this.dp(16), MathKt.roundToInt((this.headerHeight - this.title.getMeasuredHeight()) / 2.0F));
      // The mode switch sits at the trailing edge of the header row.
      SettingsSectionLayoutsKt.placeLogical(this, this.modes, this.getWidth() - this.dp(16) - this.modes.getMeasuredWidth(), MathKt.roundToInt((this.headerHeight - this.modes.getMeasuredHeight()) / 2.0F));
      // The surface uses layout() directly instead of placeLogical. Its 16 dp inset is the same on
      // both sides, so it needs no mirroring.
      int surfaceTop = this.headerHeight + this.dp(14);
      this.surface.layout(this.dp(16), surfaceTop, this.getWidth() - this.dp(16), surfaceTop + this.surface.getMeasuredHeight());
   }

   @Override
   public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int size = MeasureSpec.getSize(widthMeasureSpec);
      int contentWidth = Math.max(0, size - this.dp(16) * 2);
      this.title.measure(NativeChoicesKt.atMost(contentWidth), MeasureSpec.makeMeasureSpec(0, 0));
      // The control is at most 126 dp wide and shrinks to the space left beside the title. For
      // example, contentWidth 300 with a 200 px title leaves 100 px, which is used whenever it is
      // below 126 dp.
      this.modes.measure(NativeChoicesKt.exact(Math.min(this.dp(126), Math.max(0, contentWidth - this.title.getMeasuredWidth()))), MeasureSpec.makeMeasureSpec(0, 0));
      // The header is as tall as the taller of the title and the control, which is what the
      // vertical centering in onLayout relies on.
      this.headerHeight = Math.max(this.title.getMeasuredHeight(), this.modes.getMeasuredHeight());
      this.surface.measure(NativeChoicesKt.exact(contentWidth), MeasureSpec.makeMeasureSpec(0, 0));
      // The total height is the header, a 14 dp gap, the surface, and a 12 dp bottom margin.
      int height = this.headerHeight + this.dp(14) + this.surface.getMeasuredHeight() + this.dp(12);
      // resolveSize keeps the result within what the parent's measure specs allow.
      this.setMeasuredDimension(View.resolveSize(size, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
   }
}
