/*
 * Connects one window root view to per-page text accessibility owners and to a single scroll-event
 * listener. bindContent builds a page owner whose clip policy sends views inside the content root
 * to the page's clips and all other views to the window's host clips. It wraps that policy in
 * geometry shared with the window root, the root content clip and the transform policy, then
 * refreshes the owner once before returning it. All page owners share one cursor scope built from
 * the window root. openScrollEvents hands out at most one events object at a time, tracked by a
 * token object.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.text.view.NativeTextSemanticsClipPolicy;

import garravan.ui.text.view.NativeTextSemanticsClip;

import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.NativeWindowScrollAccessibilityEvents;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class NativeWindowTextAccessibilityOwner {
    public final ViewGroup windowRoot;
    public final NativeTextSemanticsClipPolicy hostClips;
    public final Function0 rootContentClip;
    public final NativeTextSemanticsTransformPolicy transformPolicy;
    public final PlainTextAccessibilityWindowScope cursor;
    public Object scrollEventsToken;

    public NativeWindowTextAccessibilityOwner(ViewGroup windowRoot, NativeTextSemanticsClipPolicy hostClips, Function0 rootContentClip, NativeTextSemanticsTransformPolicy transformPolicy) {
        this.windowRoot = windowRoot;
        this.hostClips = hostClips;
        this.rootContentClip = rootContentClip;
        this.transformPolicy = transformPolicy;
        this.cursor = new PlainTextAccessibilityWindowScope(windowRoot);
    }

    public final NativePageTextAccessibilityOwner bindContent(ViewGroup contentRoot, NativeTextSemanticsClipPolicy pageClips, Function1 earlySemantics, Function1 lateSemantics) {
        Objects.requireNonNull(contentRoot);
        // The page owner's constructor takes lateSemantics before earlySemantics, so the two
        // callbacks swap places relative to this method's parameters.
        NativePageTextAccessibilityOwner owner = new NativePageTextAccessibilityOwner(contentRoot, this.cursor, geometry(new NativeTextSemanticsClipPolicy() {
            @Override // app.garravan.reverb.nativeui.NativeTextSemanticsClipPolicy
            public final NativeTextSemanticsClip localClip(View source) {
                NativeTextSemanticsClipPolicy owner = NativePageTextAccessibilityOwnerKt.isWithin(source, contentRoot) ? pageClips : NativeWindowTextAccessibilityOwner.this.hostClips;
                return owner.localClip(source);
            }
        }), lateSemantics, earlySemantics);
        // The refresh runs once here, before the owner is handed back to the caller.
        owner.refresh();
        return owner;
    }

    /**
     * The caller supplies only the clip policy. The window root, root content clip and transform
     * policy are the same for every geometry built by this owner.
     */
    public final NativePlainTextViewGeometry geometry(NativeTextSemanticsClipPolicy clipPolicy) {
        return new NativePlainTextViewGeometry(this.windowRoot, clipPolicy, this.rootContentClip, this.transformPolicy);
    }

    public final NativeWindowScrollAccessibilityEvents openScrollEvents(CoroutineScope scope, Function0 afterScroll, Function0 afterStateChange) {
        Objects.requireNonNull(scope);
        // Only one scroll-event owner per window; the token is released when it closes or fails to open.
        if (this.scrollEventsToken == null) {
            // A fresh object is used so that its identity tells this opening apart from any later
            // one.
            final Object token = new Object();
            this.scrollEventsToken = token;
            try {
                return new app.garravan.reverb.NativeWindowScrollAccessibilityEvents(this.windowRoot, scope, afterScroll, afterStateChange, new Function0() {
                    @Override // kotlin.jvm.functions.Function0
                    public final Object invoke() {
                        // The field is cleared only if it still holds this opening's token, so a
                        // stale close cannot release a token taken by a newer owner.
                        if (NativeWindowTextAccessibilityOwner.this.scrollEventsToken == token) {
                            NativeWindowTextAccessibilityOwner.this.scrollEventsToken = null;
                        }
                        return Unit.INSTANCE;
                    }
                });
            } catch (Throwable th) {
                // If construction throws, the token is released under the same identity check and
                // the original failure is rethrown to the caller.
                if (this.scrollEventsToken == token) {
                    this.scrollEventsToken = null;
                }
                throw th;
            }
        }
        // Reached only while another scroll-event owner still holds the token. No new events
        // object is created.
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("This native window already has a scroll-event owner");
        return null;
    }
}
