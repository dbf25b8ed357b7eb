/*
 * Picks the clip for a view in onboarding page content. The anchor, expansion views inside the
 * content, and the first child of a group layout inside the content are clipped to their own
 * bounds. Other views in the content are unclipped, and views outside the content use the window's
 * host clips.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeExpansionView;

import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;
import android.view.ViewParent;

import garravan.ui.geometry.Rect;

public final class ReverbGroupClipPolicy implements NativeTextSemanticsClipPolicy {
    public final View anchor;
    public final OnboardingPageContentView content;
    public final NativeWindowTextAccessibilityOwner owner;

    public ReverbGroupClipPolicy(View anchor, OnboardingPageContentView content, NativeWindowTextAccessibilityOwner owner) {
        this.anchor = anchor;
        this.content = content;
        this.owner = owner;
    }

    @Override // app.garravan.reverb.nativeui.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View source) {
        // The anchor skips every check and ends at the rectangle returned at the bottom.
        if (source != this.anchor) {
            OnboardingPageContentView content = this.content;
            boolean expansion = false;
            // An expansion view counts only if it lies within the content. An expansion view
            // outside the content falls through to the host clips.
            if (NativePageTextAccessibilityOwnerKt.isWithin(source, content) && (source instanceof NativeExpansionView)) {
                expansion = true;
            }
            if (!expansion) {
                if (NativePageTextAccessibilityOwnerKt.isWithin(source, this.content) && (source.getParent() instanceof ReverbGroupLayout)) {
                    ViewParent viewParent = source.getParent();
                    viewParent.getClass();
                    ReverbGroupLayout reverbGroupLayout = (ReverbGroupLayout) viewParent;
                    // Only the child at index 0 is clipped here. The second child of the same
                    // group falls through to the unclipped case below.
                    if (reverbGroupLayout.getChildAt(0) == source) {
                        return new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, source.getWidth(), source.getHeight()));
                    }
                }
                if (NativePageTextAccessibilityOwnerKt.isWithin(source, this.content)) {
                    return NativeTextSemanticsClip.Unclipped.INSTANCE;
                }
                return this.owner.hostClips.localClip(source);
            }
        }
        // Local bounds from (0,0) to the view's size. For example, a 200x48 view gives Rect(0, 0,
        // 200, 48).
        return new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, source.getWidth(), source.getHeight()));
    }
}
