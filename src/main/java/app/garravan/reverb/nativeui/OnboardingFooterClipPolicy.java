/*
 * Picks the accessibility text clip for footer views. The back and next content views are clipped
 * to their own bounds, other footer views are unclipped, and views outside the footer use the
 * window's host clips.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;

import garravan.ui.geometry.Rect;

public final class OnboardingFooterClipPolicy implements NativeTextSemanticsClipPolicy {
    public final OnboardingFooterView footer;
    public final NativeWindowTextAccessibilityOwner owner;

    public OnboardingFooterClipPolicy(OnboardingFooterView footer, NativeWindowTextAccessibilityOwner owner) {
        this.footer = footer;
        this.owner = owner;
    }

    @Override // app.garravan.reverb.nativeui.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View source) {
        if (source == this.footer.back.content || source == this.footer.next.content) {
            // The rectangle is in the source's local coordinates. For example, a 120x48 view gives
            // Rect(0, 0, 120, 48).
            return new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, source.getWidth(), source.getHeight()));
        }
        if (NativePageTextAccessibilityOwnerKt.isWithin(source, this.footer)) {
            return NativeTextSemanticsClip.Unclipped.INSTANCE;
        }
        // Views outside the footer get the same clip the window gives them elsewhere.
        return this.owner.hostClips.localClip(source);
    }
}
