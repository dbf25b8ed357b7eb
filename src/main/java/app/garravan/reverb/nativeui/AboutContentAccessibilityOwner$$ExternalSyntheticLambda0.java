/*
 * Supplies the clip policy that AboutContentAccessibilityOwner passes to
 * NativePlainTextViewGeometry. It holds two views fixed at construction: the owner's oneShot and
 * drawing views. localClip chooses per view between a rectangle in the view's own coordinates and
 * no clip.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;

import garravan.ui.geometry.Rect;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda0 implements NativeTextSemanticsClipPolicy {
    public final View first;
    public final View second;

    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda0(View first, View second) {
        this.first = first;
        this.second = second;
    }

    // The two given views and the first child of a group layout are clipped to their own bounds.
    @Override public final NativeTextSemanticsClip localClip(View view) {
        // A view other than the two held views is unclipped unless its parent is a
        // ReverbGroupLayout and the view sits at index 0 there.
        if (view != this.first && view != this.second) {
            if (!(view.getParent() instanceof ReverbGroupLayout)) {
                return NativeTextSemanticsClip.Unclipped.INSTANCE;
            }
            if (((ReverbGroupLayout) view.getParent()).getChildAt(0) != view) {
                return NativeTextSemanticsClip.Unclipped.INSTANCE;
            }
        }
        // The rectangle is local: it starts at (0, 0) and spans the current size, so a 300 × 40
        // view gets Rect(0, 0, 300, 40); an unlaid-out view gets an empty one.
        return new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, (float) view.getWidth(), (float) view.getHeight()));
    }
}
