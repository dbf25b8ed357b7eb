/*
 * Connects the home scaffold view and its descendants to pointer hit-testing by handing out one
 * NativeViewPointerHitLayout per view. layoutFor prefers a layout from the customLayout function,
 * defers to nested pointer roots, and otherwise caches a NativeHomePointerBinding$Layout per view
 * instance. The home view itself contributes a node feeding the shared vertical drag plus a shield
 * node, but only while gestureEnabled returns true. refresh is meant to run as the hierarchy or
 * the flag changes: it resets the drag on a flag flip and prunes layouts whose views left the home
 * subtree. close cancels everything and empties the cache.
 */
package garravan.ui.reverb.home;

import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda4;
import android.view.View;
import android.view.ViewParent;

import app.garravan.reverb.NativeMainScreenView$$ExternalSyntheticLambda8;
import app.garravan.reverb.nativeui.ReverbHomeScaffoldView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import garravan.ui.common.NativeAxisDrag$State;
import garravan.ui.common.NativeVerticalDrag;
import garravan.ui.input.phase.NativeClickPhaseNode;
import app.garravan.reverb.NativeDragPointerEvent;
import garravan.ui.input.phase.NativeNestedPointerRoot;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

public final class NativeHomePointerBinding implements AutoCloseable {
    /**
     * Both lists are built once in the constructor and returned by the home view's layout: shield
     * alone when disabled, and the drag node followed by the shield when enabled.
     */
    public final List disabledHomeNodes;
    public final List enabledHomeNodes;
    public final NativeWindowPointerCoordinates geometry;
    public final NativeMainScreenView$$ExternalSyntheticLambda8 gestureEnabled;
    public final NativeMainScreenView$$ExternalSyntheticLambda8 density;
    public final NativeMainScreenViewExternalSyntheticLambda4 customLayout;
    /**
     * Keyed by view identity, so two distinct views always get separate layouts even if they
     * compare equal.
     */
    public final IdentityHashMap layouts;
    public final NativeVerticalDrag vertical;
    public final ReverbHomeScaffoldView home;
    /**
     * The flag value seen at the last refresh, seeded in the constructor, so refresh can detect a
     * flip.
     */
    public boolean wasEnabled;

    public NativeHomePointerBinding(ReverbHomeScaffoldView homeScaffoldView,
            NativeWindowPointerCoordinates geometry,
            NativeMainScreenView$$ExternalSyntheticLambda8 density,
            NativeVerticalDrag vertical,
            NativeMainScreenView$$ExternalSyntheticLambda8 homeEnabled,
            NativeMainScreenViewExternalSyntheticLambda4 customLayout) {
        geometry.getClass();
        this.home = homeScaffoldView;
        this.geometry = geometry;
        this.density = density;
        this.vertical = vertical;
        this.gestureEnabled = homeEnabled;
        this.customLayout = customLayout;
        this.layouts = new IdentityHashMap();
        this.wasEnabled = ((Boolean) homeEnabled.invoke()).booleanValue();
        // The same shield instance sits in both lists, so it stays in place whether the gesture is
        // on or off.
        final PermissionContent$shield$1 shieldNode = new PermissionContent$shield$1(
                this, (byte) 13);
        // While the gesture is enabled, the home view also feeds the vertical drag.
        this.enabledHomeNodes = CollectionsKt.listOf(new NativeViewPhasePointerNode[]{
                new NativeViewPhasePointerNode() {
                    @Override
                    public final void dispatch(NativeDragPointerEvent event,
                            NativePointerPass pass) {
                        event.getClass();
                        NativeHomePointerBinding.this.vertical.dispatch(event, pass);
                    }

                    @Override
                    public final View getView() {
                        return NativeHomePointerBinding.this.home;
                    }

                    @Override
                    public final boolean getAttached() {
                        // Reports detached when the gesture is off, even while the home view is on
                        // screen.
                        return NativeHomePointerBinding.this.home.isAttachedToWindow() &&
                                ((Boolean) NativeHomePointerBinding.this.gestureEnabled.invoke())
                                .booleanValue();
                    }

                    @Override
                    public final void cancel() {
                        NativeVerticalDrag vertical = NativeHomePointerBinding.this.vertical;
                        // The state is captured before restart so onCancel fires only if a drag
                        // was in progress at cancel time.
                        boolean dragging = vertical.state == NativeAxisDrag$State.DRAG;
                        vertical.restart();
                        if (dragging) {
                            vertical.onCancel.invoke();
                        }
                    }
                },
                shieldNode});
        this.disabledHomeNodes = CollectionsKt.listOf(shieldNode);
    }

    public final NativeViewPointerHitLayout layoutFor(View view) {
        NativeViewPointerHitLayout layout = (NativeViewPointerHitLayout)
                this.customLayout.invoke(view);
        if (layout != null) {
            return layout;
        }
        if (view instanceof NativeNestedPointerRoot) {
            ((NativeNestedPointerRoot) view).geometry.beginFromParent_szfHCVE(
                    this.geometry.windowPositionInScreen);
            return ((NativeNestedPointerRoot) view).ownedLayout;
        }
        IdentityHashMap layouts = this.layouts;
        Object existing = layouts.get(view);
        // The first lookup creates and caches the layout; later lookups return the same instance,
        // so its click node persists between hit tests.
        if (existing == null) {
            existing = new NativeHomePointerBinding$Layout(this, view);
            layouts.put(view, existing);
        }
        return (NativeHomePointerBinding$Layout) existing;
    }

    public final void refresh() {
        boolean enabled = ((Boolean) this.gestureEnabled.invoke()).booleanValue();
        // Restarts the drag only on a change. For example, going from true to false resets it
        // once, not on every later refresh.
        if (enabled != this.wasEnabled) {
            this.vertical.restart();
            this.wasEnabled = enabled;
        }
        IdentityHashMap layouts = this.layouts;
        Iterable keys = layouts.keySet();
        keys.getClass();
        // Collect views that are no longer inside the home view.
        ArrayList detached = new ArrayList();
        loop1: for (Object key : keys) {
            View current = (View) key;
            // Walks up the parents: reaching the home view, including the key itself being home,
            // keeps the entry. Running out of View parents marks it detached.
            while (current != null) {
                if (current == this.home) {
                    continue loop1;
                }
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            detached.add(key);
        }
        int size = detached.size();
        int i = 0;
        while (i < size) {
            Object key = detached.get(i);
            i++;
            NativeHomePointerBinding$Layout layout = (NativeHomePointerBinding$Layout) layouts.remove(
                    (View) key);
            if (layout != null) {
                // Each cached layout holds at most one click node, which is cancelled before the
                // layout is dropped.
                NativeClickPhaseNode node = (NativeClickPhaseNode) CollectionsKt
                        .firstOrNull(layout.clickNodes);
                if (node != null) {
                    node.cancel();
                }
            }
        }
    }

    @Override
    public final void close() {
        // Resets the drag, cancels every cached click node and clears the cache. layoutFor can
        // still build new layouts afterwards.
        this.vertical.restart();
        IdentityHashMap layouts = this.layouts;
        Iterable values = layouts.values();
        values.getClass();
        Iterator iterator = values.iterator();
        while (iterator.hasNext()) {
            NativeClickPhaseNode node = (NativeClickPhaseNode) CollectionsKt.firstOrNull(((NativeHomePointerBinding$Layout) iterator.next()).clickNodes);
            if (node != null) {
                node.cancel();
            }
        }
        layouts.clear();
    }
}
