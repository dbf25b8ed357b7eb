/*
 * A clipping policy for accessibility text semantics with two modes chosen by kind. For a given
 * view it returns either no clip or a rectangle covering that view's own local bounds, from its
 * origin to its width and height.
 */
package garravan.ui.reverb;

import android.view.View;
import android.view.ViewParent;

import app.garravan.reverb.OnboardingPointerGeometry;
import app.garravan.reverb.nativeui.LibrarySheetButtonKt;

import garravan.ui.components.NativeGroupLayout;
import garravan.ui.geometry.Rect;
import garravan.ui.reverb.onboarding.OnboardingFooterView;
import garravan.ui.text.view.NativeTextSemanticsClip;
import garravan.ui.text.view.NativeTextSemanticsClip.Rectangle;
import garravan.ui.text.view.NativeTextSemanticsClip.Unclipped;
import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda0 implements NativeTextSemanticsClipPolicy {
    public final byte kind;
  public final View host;

  /**
   * Holds a scroll view for kind 0 and an OnboardingPointerGeometry for any other kind.
   * Correspondingly, host is the content root or an OnboardingFooterView.
   */
  public final Object source;

  public AboutContentAccessibilityOwner$$ExternalSyntheticLambda0(View host, Object source, byte kind) {
    this.kind = kind;
    this.host = host;
    this.source = source;
  }

  @Override
  public final NativeTextSemanticsClip localClip(View view) {
    NativeTextSemanticsClip clip = NativeTextSemanticsClip.Unclipped.INSTANCE;
    switch(this.kind) {
    case 0: {
      final View scroll = (View) source;
      // The host and the scroll view are always clipped. Any other view is clipped only when it is
      // the first child of a NativeGroupLayout.
      if (view != host && view != scroll) {
        if (!(view.getParent() instanceof NativeGroupLayout)) {
          return clip;
        }
        final ViewParent p = view.getParent();
        // Only the first child of a group layout is clipped to its own bounds.
        if (((NativeGroupLayout) p).getChildAt(0) != view) {
          return clip;
        }
      }
      clip = new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, view.getWidth(), view.getHeight()));
      return clip;
    }
    default: {
      final OnboardingFooterView footer = (OnboardingFooterView) host;
      final OnboardingPointerGeometry geometry = (OnboardingPointerGeometry) source;
      // The footer's back and next contents are clipped to their own bounds. Views that isWithin
      // places inside the footer stay unclipped, and the rest defer to the root policy held by the
      // geometry.
      if (view == footer.back.getContent$app() || view == footer.next.getContent$app()) {
        clip = new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, view.getWidth(), view.getHeight()));
      } else if (!LibrarySheetButtonKt.isWithin(view, footer)) {
        clip = ((NativeTextSemanticsClipPolicy) geometry.root).localClip(view);
      }
      return clip;
    }
    }
  }
}
