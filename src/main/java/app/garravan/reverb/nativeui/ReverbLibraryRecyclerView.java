/*
 * A library list whose drawing and accessibility can be taken over by an owner through these
 * fields. With sourceOverscroll set, the list draws inside the overscroll's draw call and reports
 * its size changes to it. The accessibility functions let the owner supply the child list and hide
 * the node, and while events are bound the list's own scroll and content-change events are
 * dropped. Nested scrolling and the platform overscroll effect are off, and clipping to bounds and
 * padding is replaced by an outline that reaches 30dp past each side.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class ReverbLibraryRecyclerView extends RecyclerView {
    /**
     * When this is null the list draws normally, and when it is set, it wraps every draw and
     * receives every size change.
     */
    public NativeVerticalOverscroll sourceOverscroll;

    /**
     * Invoked on every node creation. It returns a NativeSourceAccessibilityNode whose present
     * flag decides whether the list exposes a node.
     */
    public Function0 sourceAccessibilityNode;

    /**
     * Returns a collection of views that stands in for the list's real accessibility children.
     */
    public Function0 sourceAccessibilityChildren;

    public boolean sourceAccessibilityEventsBound;

    public Function1 sourceSemanticsScrollBy;

    public ReverbLibraryRecyclerView(Context context) {
        super(context);
        // Platform overscroll effects are disabled; within this class the only overscroll drawing
        // hook is sourceOverscroll in draw.
        setOverScrollMode(OVER_SCROLL_NEVER);
        setNestedScrollingEnabled(false);
        // Turning off child and padding clipping lets rows draw past the bounds, and the outline
        // set below limits how far.
        setClipChildren(false);
        setClipToPadding(false);
        // Clip to an outline that reaches 30dp past each horizontal edge, so rows may draw there.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                View list = ReverbLibraryRecyclerView.this;
                // At density 3 the escape is 90px, so a 1080px-wide list clips to the range -90 to
                // 1170 horizontally. The width is read each time the outline is computed.
                int escape = MathKt.roundToInt(list.getResources().getDisplayMetrics().density * 30.0F);
                outline.setRect(-escape, 0, list.getWidth() + escape, list.getHeight());
            }
        });
    }

    public final void setSourceOverscroll(NativeVerticalOverscroll sourceOverscroll) {
        this.sourceOverscroll = sourceOverscroll;
    }

    public final NativeVerticalOverscroll getSourceOverscroll() {
        return sourceOverscroll;
    }

    public final void setSourceSemanticsScrollBy(Function1 sourceSemanticsScrollBy) {
        this.sourceSemanticsScrollBy = sourceSemanticsScrollBy;
    }

    public final Function1 getSourceSemanticsScrollBy() {
        return sourceSemanticsScrollBy;
    }

    public final void setSourceAccessibilityNode(Function0 sourceAccessibilityNode) {
        this.sourceAccessibilityNode = sourceAccessibilityNode;
    }

    public final Function0 getSourceAccessibilityNode() {
        return sourceAccessibilityNode;
    }

    public final void setSourceAccessibilityChildren(Function0 sourceAccessibilityChildren) {
        this.sourceAccessibilityChildren = sourceAccessibilityChildren;
    }

    public final Function0 getSourceAccessibilityChildren() {
        return sourceAccessibilityChildren;
    }

    public final void setSourceAccessibilityEventsBound(boolean sourceAccessibilityEventsBound) {
        this.sourceAccessibilityEventsBound = sourceAccessibilityEventsBound;
    }

    public final boolean getSourceAccessibilityEventsBound() {
        return sourceAccessibilityEventsBound;
    }

    // When an owner supplies the accessibility children, they replace the list's own.
    @Override
    public final void addChildrenForAccessibility(ArrayList<View> children) {
        // The field is read once into a local, so the null check and the invocation use the same
        // function.
        Function0 owned = sourceAccessibilityChildren;
        if (owned == null) {
            super.addChildrenForAccessibility(children);
            return;
        }
        // The owner's result is cast to a collection, so any other return type throws a
        // ClassCastException here.
        children.addAll((Collection<? extends View>) owned.invoke());
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        Function0 owned = sourceAccessibilityNode;
        NativeSourceAccessibilityNode resolved = owned == null
            ? null
            : (NativeSourceAccessibilityNode) owned.invoke();
        // Only an explicit present=false hides the node. A missing provider or a null result falls
        // through to the default node.
        if (resolved != null && !resolved.present) return null;
        return super.createAccessibilityNodeInfo();
    }

    @Override
    public final void draw(Canvas canvas) {
        NativeVerticalOverscroll current = sourceOverscroll;
        if (current == null) {
            super.draw(canvas);
            return;
        }
        // The overscroll gets a callback that runs the normal draw, and it decides how to wrap
        // that draw on the canvas. The callback returns Unit to satisfy the Kotlin function type.
        current.draw(canvas, c -> {
            super.draw((Canvas) c);
            return Unit.INSTANCE;
        });
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The superclass updates first, then the overscroll is told the new width and height.
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        NativeVerticalOverscroll current = sourceOverscroll;
        if (current != null) current.measured(width, height);
    }

    @Override
    public final void sendAccessibilityEventUnchecked(AccessibilityEvent event) {
        // While accessibility events are bound to the owner, the list's own scroll and
        // content-change events are suppressed.
        if (sourceAccessibilityEventsBound
            && (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
            || event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)) {
            return;
        }
        // Every other event type passes through, and when events are not bound, all events pass
        // through.
        super.sendAccessibilityEventUnchecked(event);
    }
}
