/*
 * Clip policy that sends views inside group to the source clip of the NativeSettingsScreenContent
 * held by clips, and every other view to the root policy from geometry.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.OnboardingPointerGeometry;

import garravan.ui.text.view.NativeTextSemanticsClip;
import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

public final class NativeWindowTextSourcePolicy implements NativeTextSemanticsClipPolicy {
    public final byte classId;
    public final ViewGroup group;
    public final NativeIncidentsScreenView$mount$clips$1 clips;
    public final OnboardingPointerGeometry geometry;

    public NativeWindowTextSourcePolicy(ViewGroup group, NativeIncidentsScreenView$mount$clips$1 clips, OnboardingPointerGeometry geometry, byte b) {
        this.classId = b;
        this.group = group;
        this.clips = clips;
        this.geometry = geometry;
    }

    @Override // garravan.ui.text.view.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View view) {
        // Both classId branches apply the same rule, so the tag does not change the result; $tmp0
        // must hold a NativeSettingsScreenContent or the cast throws ClassCastException.
        switch (this.classId) {
            case 0:
                return LibrarySheetButtonKt.isWithin(view, this.group) ? ((NativeSettingsScreenContent) this.clips.$tmp0).sourceClip$1(view) : ((NativeTextSemanticsClipPolicy) this.geometry.root).localClip(view);
            default:
                return LibrarySheetButtonKt.isWithin(view, this.group) ? ((NativeSettingsScreenContent) this.clips.$tmp0).sourceClip$1(view) : ((NativeTextSemanticsClipPolicy) this.geometry.root).localClip(view);
        }
    }
}
