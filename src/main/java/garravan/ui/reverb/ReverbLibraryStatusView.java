/*
 * Hosts one child that fills the view: the LibraryStatusColumn on its own while the mode is
 * LOADING, otherwise the column wrapped in a NativeVerticalViewport that scrolls it. bind uses the
 * mode to decide whether to rebuild the column or only rebind it. setEnvironment pushes a new
 * environment into the column and rebuilds the viewport when the density object changes.
 * setPresentationActive is forwarded to the column's loading indicator. Every
 * ReverbLibraryStatusRetryAction given to the column reads the retry field of this view, and
 * accessibility traversal drops the viewport when its source node reports it is not present.
 */
package garravan.ui.reverb;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.NativeMainScreenView;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeCircularProgress;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.scroll.NativeVerticalNestedHost;
import garravan.ui.scroll.NativeVerticalScrollState;
import garravan.ui.scroll.NativeVerticalViewport;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.unit.DensityWithConverter;

public abstract class ReverbLibraryStatusView extends ViewGroup {

    /**
     * Starts as a placeholder set in the constructor and is replaced on every bind. Retry actions
     * look it up only when invoked, so an action created by an earlier bind still runs the newest
     * callback.
     */
    public Function0 retry;

    public NativeVerticalViewport viewport;
    public LibraryStatusColumn body;
    /**
     * Null until the first bind, so a first bind with any non-null mode always takes the rebuild
     * branch.
     */
    public LibraryBodyMode mode;
    public ReverbEnvironment environment;
    public final MonotonicFrameClock frames;
    public final CoroutineScope parentScope;
    public final NativeVerticalNestedHost nested;
    public final View nativeInputRoot;
    public final ReverbLibraryStatusLabels labels;
    public final Function0 durationScale;
    /**
     * Stored so that a column built by a later bind starts its loading indicator in the current
     * state; true from construction.
     */
    public boolean presentationActive;

    /**
     * A change of mode discards every child and builds a fresh column, plus a fresh scroll state
     * outside LOADING. The same mode keeps the existing children and scroll position and only
     * rebinds the column with the current environment. pendingPosition counts only when the new
     * mode is EMPTY: EMPTY with 240 starts the scroll at 240, while EMPTY with null, or any other
     * non-loading mode, starts at 0.
     */
    public final void bind(LibraryBodyMode mode, Integer pendingPosition, Function0 cont) {
        retry = cont;
        if (this.mode != mode) {
            // The viewport reference is cleared together with the children so getEmptyViewport and
            // getStatusViewport never hand out a viewport that is no longer attached.
            removeAllViews();
            viewport = null;

            this.mode = mode;
            Context context = getContext();
            LibraryStatusColumn body = new LibraryStatusColumn(context, environment, mode, nativeInputRoot, frames, parentScope, durationScale, labels, new ReverbLibraryStatusRetryAction(this, (byte) 0));
            // The new indicator must receive the stored flag, otherwise a
            // setPresentationActive(false) made before this bind would be lost.
            NativeCircularProgress loading = body.loading;
            if (loading != null) {
                loading.setPresentationActive(presentationActive);
            }
            this.body = body;
            if (mode == LibraryBodyMode.LOADING) {
                addView(body);
            } else {
                int initial;
                if (mode == LibraryBodyMode.EMPTY && pendingPosition != null) {
                    initial = pendingPosition;
                } else {
                    initial = 0;
                }
                NativeVerticalScrollState state = new NativeVerticalScrollState(initial);
                attachViewport(body, state);
            }
        } else {
            LibraryStatusColumn current = this.body;
            if (current != null) {
                ReverbLibraryStatusRetryAction retryAction = new ReverbLibraryStatusRetryAction(this, (byte) 1);
                current.bind(environment, retryAction);
            }
        }
        requestLayout();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is laid out, stretched over the full bounds; bind leaves exactly
        // one child in place.
        int childCount = getChildCount();
        if (childCount > 0) {
            View child = getChildAt(0);
            int right = getWidth();
            int bottom = getHeight();
            child.layout(0, 0, right, bottom);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, so an AT_MOST 1080 by 1920 spec measures
        // both this view and its child at exactly 1080 by 1920.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        if (childCount > 0) {
            int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            getChildAt(0).measure(wSpec, hSpec);
        }
        setMeasuredDimension(w, h);
    }

    public ReverbLibraryStatusView(Context context, ReverbEnvironment environment, MonotonicFrameClock frames, CoroutineScope parentScope, NativeVerticalNestedHost nested, NativeMainScreenView nativeInputRoot, ReverbLibraryStatusLabels labels, Function0 durationScale) {
        super(context);
        this.environment = environment;
        this.frames = frames;
        this.parentScope = parentScope;
        this.nested = nested;
        this.nativeInputRoot = nativeInputRoot;
        this.labels = labels;
        this.durationScale = durationScale;
        presentationActive = true;
        retry = new ReverbGlyphView$$ExternalSyntheticLambda4((byte) 10);
        // The value 2 is View.IMPORTANT_FOR_ACCESSIBILITY_NO: the container itself is not
        // reported, while its children still are.
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
    }

    /**
     * Takes the viewport's density and its onSurfaceVariant colour from the theme; this is the
     * same colour setEnvironment later passes to setGlowColor. The state passed in fixes the
     * starting scroll offset, which lets setEnvironment carry scrolling across a rebuild.
     */
    public final void attachViewport(LibraryStatusColumn content, NativeVerticalScrollState state) {
        Context context = getContext();
        ReverbTheme theme = environment.theme;
        NativeVerticalViewport viewport = new NativeVerticalViewport(context, state, (DensityWithConverter) theme.density, this.frames, parentScope, nested, ((NativeColorScheme) theme.palette).onSurfaceVariant);
        viewport.setContent(content);
        addView(viewport);
        this.viewport = viewport;
    }

    public final void setEnvironment(ReverbEnvironment next) {
        // Densities are compared by reference, so an equal but separate density object still
        // counts as a change and forces a viewport rebuild.
        DensityWithConverter old = (DensityWithConverter) environment.theme.density;
        DensityWithConverter newDensity = (DensityWithConverter) next.theme.density;
        boolean densityChanged = old != newDensity;
        environment = next;
        LibraryStatusColumn column = this.body;
        if (column != null) {
            column.bind(next, new ReverbLibraryStatusRetryAction(this, (byte) 2));
        }

        NativeVerticalViewport viewport = this.viewport;
        LibraryStatusColumn body = this.body;
        if (densityChanged && viewport != null && body != null) {
            // Density changed: rebuild the viewport around the existing body, keeping its scroll state
            viewport.removeView(body);
            removeView(viewport);
            // The body was detached from the old viewport first because an Android view can have
            // only one parent, and the old state object is reused so the scroll offset survives.
            attachViewport(body, viewport.getState());
        } else if (viewport != null) {
            viewport.setGlowColor$app(((NativeColorScheme) next.theme.palette).onSurfaceVariant);
        }
        requestLayout();
    }

    public final void setPresentationActive(boolean active) {
        presentationActive = active ? true : false;
        LibraryStatusColumn body = this.body;
        if (body != null) {
            NativeCircularProgress progress = body.loading;
            if (progress != null) {
                progress.setPresentationActive(presentationActive);
            }
        }
    }

    /**
     * Returns null unless the mode is EMPTY, a viewport exists and it has a state. Otherwise it
     * returns the current scroll value, the same kind of number bind accepts as pendingPosition.
     */
    public final Integer getEmptyScrollPosition() {
        NativeVerticalViewport emptyViewport = getEmptyViewport();
        if (emptyViewport == null) {
            return null;
        } else {
            NativeVerticalScrollState state = emptyViewport.getState();
            return state != null ? state.value : null;
        }
    }

    public final NativeVerticalViewport getEmptyViewport() {
        NativeVerticalViewport viewport = this.viewport;
        return mode == LibraryBodyMode.EMPTY ? viewport : null;
    }

    public final NativeVerticalViewport getStatusViewport() {
        return viewport;
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList<View> children) {
        // Only entries appended by super are scanned, from the end down to index before, so
        // removing at the current index never shifts an entry still to be checked. With 2 entries
        // before and 5 after, indices 4, 3 and 2 are examined and earlier entries are left alone.
        int before = children.size();
        super.addChildrenForAccessibility(children);
        if (before != children.size()) {
            NativeVerticalViewport viewport = this.viewport;
            if (viewport != null) {
                Function0 sourceAccessibilityNode = viewport.getSourceAccessibilityNode();
                if (sourceAccessibilityNode != null) {
                    NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) sourceAccessibilityNode.invoke();
                    // Without a present source node, the viewport is dropped from the newly added children
                    if (node != null && !node.present) {
                        int last = children.size() - 1;
                        if (before <= last) {
                            while (true) {
                                if (children.get(last) == viewport) {
                                    children.remove(last);
                                }
                                if (last == before) break;
                                --last;
                            }
                        }
                    }
                }
            }
        }
    }

}
