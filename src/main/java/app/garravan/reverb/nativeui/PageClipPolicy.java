/*
 * Picks the clip for a view: views within the group get the page's clips, and any other view gets
 * the window's host clips.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;
import android.view.ViewGroup;

public final class PageClipPolicy implements NativeTextSemanticsClipPolicy {
    public final ViewGroup group;
    public final NativeTextSemanticsClipPolicy clips;
    public final NativeWindowTextAccessibilityOwner owner;

    public PageClipPolicy(ViewGroup group, NativeTextSemanticsClipPolicy clips, NativeWindowTextAccessibilityOwner owner) {
        this.group = group;
        this.clips = clips;
        this.owner = owner;
    }

    @Override // app.garravan.reverb.nativeui.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View source) {
        if (NativePageTextAccessibilityOwnerKt.isWithin(source, this.group)) {
            return this.clips.localClip(source);
        }
        // Views outside the group fall back to the window-wide policy, so this policy changes
        // clips only inside its own subtree.
        return this.owner.hostClips.localClip(source);
    }
}
