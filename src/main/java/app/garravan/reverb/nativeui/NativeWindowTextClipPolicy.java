/*
 * Picks the clip used for the text semantics of a view, based on where the view sits in the
 * hierarchy, and hands views outside its subtree to the root policy held by geometry. classId
 * selects one of two rule sets. With tag 0, captured holds a delegate policy. With any other tag,
 * captured holds an onboarding page and group holds a vertical viewport.
 */
package app.garravan.reverb.nativeui;

import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.OnboardingPointerGeometry;

import garravan.ui.components.NativeExpansionView;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.geometry.Rect;
import garravan.ui.scroll.NativeVerticalViewport;
import garravan.ui.text.view.NativeTextSemanticsClip;
import garravan.ui.text.view.NativeTextSemanticsClip.Rectangle;
import garravan.ui.text.view.NativeTextSemanticsClip.Unclipped;
import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

public final class NativeWindowTextClipPolicy implements NativeTextSemanticsClipPolicy {
    public final byte classId;
    public final ViewGroup group;
    public final Object captured;
    public final OnboardingPointerGeometry geometry;

    public NativeWindowTextClipPolicy(ViewGroup group, Object captured, OnboardingPointerGeometry geometry, byte b) {
        this.classId = b;
        this.group = group;
        this.captured = captured;
        this.geometry = geometry;
    }

    @Override // garravan.ui.text.view.NativeTextSemanticsClipPolicy
    public final NativeTextSemanticsClip localClip(View view) {
        switch (this.classId) {
            case 0:
                NativeTextSemanticsClipPolicy nativeTextSemanticsClipPolicy = (NativeTextSemanticsClipPolicy) this.captured;
                ViewGroup viewGroup = this.group;
                // Views inside group use the captured policy; any other view falls back to the
                // root policy.
                return LibrarySheetButtonKt.isWithin(view, viewGroup) ? nativeTextSemanticsClipPolicy.localClip(view) : ((NativeTextSemanticsClipPolicy) this.geometry.root).localClip(view);
            default:
                NativeVerticalViewport nativeVerticalViewport = (NativeVerticalViewport) this.group;
                OnboardingPageContentView onboardingPageContentView = (OnboardingPageContentView) this.captured;
                // The viewport itself, a NativeExpansionView inside the onboarding content, and
                // the first child of a NativeGroupLayout inside it each get a rectangle of their
                // own local bounds, e.g. a 200x48 view yields Rect(0,0,200,48). Other views inside
                // the content are Unclipped, and views outside it go to the root policy.
                return !(view == nativeVerticalViewport || (LibrarySheetButtonKt.isWithin(view, onboardingPageContentView) && (view instanceof NativeExpansionView))) ? !LibrarySheetButtonKt.isWithin(view, onboardingPageContentView) || !(view.getParent() instanceof NativeGroupLayout) ? LibrarySheetButtonKt.isWithin(view, onboardingPageContentView) ? NativeTextSemanticsClip.Unclipped.INSTANCE : ((NativeTextSemanticsClipPolicy) this.geometry.root).localClip(view) : ((NativeGroupLayout) view.getParent()).getChildAt(0) != view ? LibrarySheetButtonKt.isWithin(view, onboardingPageContentView) ? NativeTextSemanticsClip.Unclipped.INSTANCE : ((NativeTextSemanticsClipPolicy) this.geometry.root).localClip(view) : new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, view.getWidth(), view.getHeight())) : new NativeTextSemanticsClip.Rectangle(new Rect(0.0f, 0.0f, view.getWidth(), view.getHeight()));
        }
    }
}
