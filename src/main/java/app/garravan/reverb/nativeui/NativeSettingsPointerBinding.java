/*
 * Binds a screen's Android views to pointer hit testing. It wraps each visible view in a per-view
 * Layout, cached by identity in layouts, and owns the scroll owner for the current list viewport.
 * Two constructors set up the settings variant (0) and the library variant (1), and variant picks
 * which close path runs. In the settings variant, refresh must be called to rebuild the scroll
 * owner when the list viewport changes and to close the layouts of views that have left the
 * window. close is a no-op after the first call and gathers every failure, so one failing resource
 * does not stop the rest from being released.
 */
package app.garravan.reverb.nativeui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.common.SlotHolder4;

import app.garravan.reverb.DurablePcmPinsUnaryLambda;
import app.garravan.reverb.MainActivity$$ExternalSyntheticLambda3;
import app.garravan.reverb.OnboardingPointerGeometry;
import app.garravan.reverb.SilenceCurveView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeArcValueDial;
import garravan.ui.components.NativeDurationWheelView;
import garravan.ui.components.NativeSegmentedChoice;
import garravan.ui.graphics.NoiseTextureFunction2;
import garravan.ui.input.phase.NativeViewPhasePointerNode;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;
import garravan.ui.reverb.settings.ReverbAudioChoices;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.scroll.NativeSourceRecyclerView;
import garravan.ui.scroll.NativeVerticalViewport;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;
import garravan.ui.unit.DensityWithConverter;

/**
 * Owns the pointer layouts and scroll nodes bound to the views of a screen.
 */
public final class NativeSettingsPointerBinding implements AutoCloseable {
    /**
     * Set at the start of close; after that, later close calls and refresh return at once.
     */
    public boolean closed;
    /**
     * The viewport the current scroll owner was built for; refresh compares the screen's viewport
     * against it by reference to notice a replaced list.
     */
    public NativeSourceRecyclerView listView;
    /** Selects the behaviour: 0 for the settings screen, 1 for the library screen. */
    public final byte variant;
    public final ViewGroup content;
    public final Object geometry;
    public final Object frames;
    public final Object scope;
    public final Object parentInterested;
    public final Function1 suppressMovementConsumption;
    /**
     * Compares views by reference, not equals. children stores Layout objects here and
     * refreshToolbar$visit stores closeables from bindAccessibility; both close paths close every
     * stored value and then clear the map.
     */
    public final IdentityHashMap layouts;
    /**
     * These four fields hold different types per variant: in settings, scroll is a
     * NativeLibraryScrollOwner and scrollNodes its node list, while the library path reads scroll
     * as a SlotHolder4, scrollNodes as a NativeLibraryRecyclerAccessibility and topBarNodes as a
     * NativeVerticalViewport.
     */
    public Object scrollNodes;
    public Object topBarNodes;
    public Object layout;
    public Object scroll;

    /**
     * Library variant: scope keeps whatever bindContent returns, and closeLibrary closes that
     * object first.
     */
    public NativeSettingsPointerBinding(ReverbLibraryScreenContent content, OnboardingPointerGeometry pointerGeometry,
            Function1 suppressMovementConsumption, ReverbAudioChoices audioChoices, Object frames) {
        variant = 1;
        this.content = content;
        this.suppressMovementConsumption = suppressMovementConsumption;
        this.geometry = audioChoices;
        this.frames = frames;
        // The same clips instance goes to both bindContent and the geometry callback, so both work
        // with one clip helper.
        garravan.ui.text.view.NativeTextSemanticsClipPolicy clips = content::sourceClip;
        scope = pointerGeometry.bindContent(content, clips, suppressMovementConsumption,
                view -> children((View) view));
        parentInterested = (PlainTextAccessibilityWindowScope) pointerGeometry.androidLeaves;
        scroll = pointerGeometry.geometry(new NativeWindowTextAccessibilityOwner$$ExternalSyntheticLambda2(content, clips,
                pointerGeometry, (byte) 0));
        layouts = new IdentityHashMap<>();
    }

    /**
     * Settings variant: keeps the collaborators that refresh later hands to each new
     * NativeLibraryScrollOwner.
     */
    public NativeSettingsPointerBinding(NativeSettingsScreenContent content, NativeWindowPointerCoordinates geometry,
            MonotonicFrameClock frames, CoroutineScope scope, DurablePcmPinsUnaryLambda parentInterested) {
        variant = 0;
        this.content = content;
        this.geometry = geometry;
        this.frames = frames;
        this.scope = scope;
        this.parentInterested = parentInterested;
        // This variant takes no movement suppression function, so it builds one; Layout passes it
        // to every interop node it creates.
        suppressMovementConsumption = new NoiseTextureFunction2((byte) 4);
        layouts = new IdentityHashMap<>();
        // Stays empty until refresh finds a list viewport.
        scrollNodes = EmptyList.INSTANCE;
        // Fixed for the binding's lifetime: the top bar always answers with its touch shield node
        // alone.
        topBarNodes = CollectionsKt.listOf(content.getTopBar().getTouchShieldNode());
        layout = new OnboardingPointerGeometry.Layout(this);
    }

    /** Walks the view tree and binds accessibility for every top bar leaf found. */
    public static final void refreshToolbar$visit(Set set, NativeSettingsPointerBinding binding, View view) {
        // Top bar and icon action views are leaves: the walk binds them and does not descend into
        // their children. Any other ViewGroup is searched recursively, and plain views end the
        // branch.
        if (!(view instanceof ReverbAppTopBarView) && !(view instanceof ReverbTopBarIconAction)) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    refreshToolbar$visit(set, binding, group.getChildAt(i));
                }
            }
            return;
        }
        // Every leaf found goes into set, even when it is already bound.
        set.add(view);
        IdentityHashMap layouts = binding.layouts;
        Function1 suppressMovementConsumption = binding.suppressMovementConsumption;
        SlotHolder4 scroll = (SlotHolder4) binding.scroll;
        PlainTextAccessibilityWindowScope parentInterested = (PlainTextAccessibilityWindowScope) binding.parentInterested;
        // Binding happens once per view; a view already in layouts keeps its first closeable.
        if (!layouts.containsKey(view)) {
            ViewGroup group = (ViewGroup) view;
            AutoCloseable closeable;
            if (group instanceof ReverbAppTopBarView) {
                closeable = ((ReverbAppTopBarView) view)
                        .bindAccessibility(parentInterested, scroll, suppressMovementConsumption, null);
            } else {
                if (!(group instanceof ReverbTopBarIconAction)) {
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Unsupported toolbar leaf");
                    return;
                }
                closeable = ((ReverbTopBarIconAction) view)
                        .bindAccessibility(parentInterested, scroll, suppressMovementConsumption);
            }
            layouts.put(view, closeable);
        }
    }

    /** Returns the visible children of the view in hit order, topmost first. */
    public List children(View view) {
        // These five widget types get an interop node in Layout instead, so their children are
        // never offered for hit testing.
        if (view instanceof ViewGroup && !(view instanceof NativeDurationWheelView)
                && !(view instanceof SilenceCurveView) && !(view instanceof SettingsRetentionInputView)
                && !(view instanceof NativeSegmentedChoice) && !(view instanceof NativeArcValueDial)) {
            ViewGroup group = (ViewGroup) view;
            ArrayList list = new ArrayList<>(group.getChildCount());
            // Walks from the last child to the first because later children draw on top; children
            // A, B, C come back as C, B, A.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                // Invisible and gone children are skipped and never get a Layout.
                if (child.getVisibility() == View.VISIBLE) {
                    Object childLayout = layouts.get(child);
                    // Layouts are created on first request and reused, so repeated hit tests see
                    // the same node objects until refresh or close drops them.
                    if (childLayout == null) {
                        childLayout = new NativeSettingsPointerBinding$Layout(this, child);
                        layouts.put(child, childLayout);
                    }
                    list.add(childLayout);
                }
            }
            return list;
        }
        return EmptyList.INSTANCE;
    }

    @Override
    public final void close() {
        try {
            if (variant == 0) {
                closeSettings();
            } else {
                closeLibrary();
            }
        } catch (Throwable th) {
            // Lets a checked Throwable from the close helpers leave close unchanged and unwrapped,
            // even though close declares none.
            throw rethrowUnchecked(th);
        }
    }

    private void closeSettings() throws Throwable {
        if (closed) {
            return;
        }
        // The flag is set before anything is released, so a failure partway still leaves the
        // binding closed and a retry does nothing.
        closed = true;
        Throwable error = null;
        try {
            NativeLibraryScrollOwner scrollOwner = (NativeLibraryScrollOwner) this.scroll;
            if (scrollOwner != null) {
                scrollOwner.close();
            }
        } catch (Throwable th) {
            // A failure here is kept rather than thrown so the layouts below are still closed.
            error = th;
        }
        this.scroll = null;
        this.listView = null;
        this.scrollNodes = EmptyList.INSTANCE;
        // Each layout gets its own try; the first failure is kept and later ones are attached to
        // it as suppressed.
        for (Object value : layouts.values()) {
            NativeSettingsPointerBinding$Layout childLayout = (NativeSettingsPointerBinding$Layout) value;
            try {
                childLayout.close();
            } catch (Throwable th) {
                error = addFailure(error, th);
            }
        }
        layouts.clear();
        if (error != null) {
            // Thrown only after every resource has been released.
            throw error;
        }
    }

    private void closeLibrary() throws Throwable {
        if (closed) {
            return;
        }
        closed = true;
        NativePageTextAccessibilityOwner accessibilityOwner = (NativePageTextAccessibilityOwner) this.scope;
        Throwable error = null;
        try {
            accessibilityOwner.close();
        } catch (Throwable th) {
            error = th;
        }
        // Copies the values and clears the map before closing them, so a close that reaches back
        // into layouts finds it empty and the loop is not disturbed.
        Collection values = layouts.values();
        List closeables = CollectionsKt.toList(values);
        layouts.clear();
        for (Object value : closeables) {
            AutoCloseable closeable = (AutoCloseable) value;
            try {
                closeable.close();
            } catch (Throwable th) {
                error = addFailure(error, th);
            }
        }
        try {
            NativeLibraryRecyclerAccessibility recyclerAccessibility = (NativeLibraryRecyclerAccessibility) this.scrollNodes;
            if (recyclerAccessibility != null) {
                recyclerAccessibility.close();
            }
        } catch (Throwable th) {
            error = addFailure(error, th);
        }
        this.scrollNodes = null;
        this.listView = null;
        Function0 function = new MainActivity$$ExternalSyntheticLambda3(this, (byte) 23);
        try {
            // A failure in this callback is merged like the others, so the fields below are still
            // cleared.
            function.invoke();
        } catch (Throwable th) {
            error = addFailure(error, th);
        }
        this.layout = null;
        NativeVerticalViewport viewport = (NativeVerticalViewport) this.topBarNodes;
        if (viewport != null) {
            // Detaches the viewport's accessibility node and children before the reference is
            // dropped.
            viewport.setSourceAccessibilityNode(null);
            viewport.setSourceAccessibilityChildren(null);
        }
        this.topBarNodes = null;
        if (error != null) {
            throw error;
        }
    }

    /** Keeps the first failure and attaches later ones to it as suppressed. */
    private static Throwable addFailure(Throwable error, Throwable failure) {
        if (error == null) {
            return failure;
        }
        // Throwable does not allow an exception to suppress itself, so the same instance reported
        // twice is not added.
        if (error != failure) {
            ExceptionsKt.addSuppressed(error, failure);
        }
        return error;
    }

    /**
     * Reads density from the settings content, so it applies only to the settings variant.
     */
    public float getDensity() {
        return ((DensityWithConverter) ((NativeSettingsScreenContent) content).getPointerEnvironment().theme.density).density;
    }

    /**
     * Returns true only when input is allowed, the key is page up or page down, the view is the
     * list viewport or lies inside it, and the scroll owner reports that it handled the key.
     */
    public boolean pageKey(View fromVisual, KeyEvent key) {
        View view = fromVisual;
        if (!((NativeSettingsScreenContent) this.content).getInputAllowed()) {
            return false;
        }
        NativeSourceRecyclerView nativeSourceRecyclerView = this.listView;
        if (nativeSourceRecyclerView != null && (key.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN || key.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP)) {
            // Climbs parents until it reaches the list viewport or runs out of View parents;
            // ending at null means the key came from outside the list.
            while (view != null && view != nativeSourceRecyclerView) {
                ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
            if (view != nativeSourceRecyclerView) {
                return false;
            }
            NativeLibraryScrollOwner nativeLibraryScrollOwner = (NativeLibraryScrollOwner) this.scroll;
            // Passes the direction (true for page down), whether this is the press rather than the
            // release, and the Ctrl state.
            boolean pageKey = nativeLibraryScrollOwner != null ? nativeLibraryScrollOwner.pageKey(key.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN, key.getAction() == KeyEvent.ACTION_DOWN, key.isCtrlPressed()) : false;
            if (pageKey) {
                return true;
            }
        }
        return false;
    }

    public void refresh() {
        NativeSettingsScreenContent nativeSettingsScreenContent = (NativeSettingsScreenContent) this.content;
        if (this.closed) {
            return;
        }
        NativeSourceRecyclerView listViewport = nativeSettingsScreenContent.getListViewport();
        // On a new or removed viewport, the old owner is closed before a new one is built, so at
        // most one owner is attached.
        if (listViewport != this.listView) {
            NativeLibraryScrollOwner nativeLibraryScrollOwner = (NativeLibraryScrollOwner) this.scroll;
            if (nativeLibraryScrollOwner != null) {
                nativeLibraryScrollOwner.close();
            }
            this.listView = listViewport;
            NativeLibraryScrollOwner owner = listViewport != null ? new NativeLibraryScrollOwner(listViewport, nativeSettingsScreenContent.getPointerEnvironment(), (MonotonicFrameClock) this.frames, (CoroutineScope) this.scope, nativeSettingsScreenContent.getNestedScroll(), (Function1) this.parentInterested) : null;
            this.scroll = owner;
            // Exposed as observer node then drag node, read-only; with no viewport the list is
            // empty.
            this.scrollNodes = owner != null
                    ? Collections.unmodifiableList(CollectionsKt.listOf(new NativeViewPhasePointerNode[]{owner.getObserverNode(), owner.getDragNode()}))
                    : EmptyList.INSTANCE;
        }
        // Drop the layouts of views that have left the window.
        ArrayList detached = new ArrayList();
        // Keys are collected first and removed in a second loop, because removing while iterating
        // keySet would throw ConcurrentModificationException.
        for (Object key : layouts.keySet()) {
            if (!((View) key).isAttachedToWindow()) {
                detached.add(key);
            }
        }
        for (Object key : detached) {
            NativeSettingsPointerBinding$Layout childLayout = (NativeSettingsPointerBinding$Layout) layouts.remove((View) key);
            if (childLayout != null) {
                // Closing a removed layout cancels its click node and releases its interop node.
                childLayout.close();
            }
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is rethrown as is; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
