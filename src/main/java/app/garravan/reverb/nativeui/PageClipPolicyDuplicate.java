/*
 * Picks the clip for a view in the same way as PageClipPolicy. Views within the group use the
 * given clips, and the rest use the window's host clips.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;
import android.view.ViewGroup;

public final class PageClipPolicyDuplicate implements NativeTextSemanticsClipPolicy {
    public final ViewGroup group;
    public final NativeTextSemanticsClipPolicy clips;
    public final NativeWindowTextAccessibilityOwner owner;

    public PageClipPolicyDuplicate(ViewGroup group, NativeTextSemanticsClipPolicy clips, NativeWindowTextAccessibilityOwner owner) {
        this.group = group;
        this.clips = clips;
        this.owner = owner;
    }

    @Override // app.garravan.reverb.nativeui.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View source) {
        if (NativePageTextAccessibilityOwnerKt.isWithin(source, this.group)) {
            return this.clips.localClip(source);
        }
        // Views outside the group fall back to the window-wide policy. Only the group's subtree is
        // affected by the clips passed in.
        return this.owner.hostClips.localClip(source);
    }
}
