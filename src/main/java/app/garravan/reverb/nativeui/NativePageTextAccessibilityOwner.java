/*
 * Keeps accessibility bindings for text-like views inside one page and releases them when the
 * views leave the page or the owner closes. refresh walks the page tree to find ParagraphView,
 * NativeMergedRowAccessibilityHost, described ReverbGlyphView and, on onboarding pages,
 * NativeDeterminateLinearProgress views. It then closes leases whose view was not found again,
 * recomputes paragraph screen reader focus, and binds each newly found view. The leases map is the
 * state shared by refresh and close. After close, exposed reports false and refresh no longer
 * binds.
 */
package app.garravan.reverb.nativeui;

import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.core.view.ViewCompat;
import garravan.ui.common.SlotHolder4;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.DropdownGroupLambda0;
import kotlin.jvm.functions.Function0;
import garravan.ui.components.NativeDeterminateLinearProgress;
import garravan.ui.components.NativeLinearProgressView;
import garravan.ui.reverb.ReverbGlyphView;
import garravan.ui.text.view.NativeMergedRowAccessibilityHost;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class NativePageTextAccessibilityOwner implements AutoCloseable {
    /**
     * Set once by close and never cleared, so closing is one-way.
     */
    public boolean closed;
    public final PlainTextAccessibilityWindowScope cursor;
    public final SlotHolder4 geometry;
    /**
     * Maps each bound view to the AutoCloseable lease returned by its bind call. Identity keys
     * keep distinct views apart even where their equals would match.
     */
    public final IdentityHashMap leases;
    public final ViewGroup page;
    public final Function1 sourceExposure;
    /**
     * May be null. Without it, paragraphs and glyphs bind without a source callback, and merged
     * rows use bindGeometry instead of bindSourceGeometry.
     */
    public final Function1 sourceNode;

    public NativePageTextAccessibilityOwner(ViewGroup page, PlainTextAccessibilityWindowScope cursor, SlotHolder4 geometry, Function1 sourceExposure, Function1 sourceNode) {
        Objects.requireNonNull(page);
        Objects.requireNonNull(cursor);
        Objects.requireNonNull(geometry);
        this.page = page;
        this.cursor = cursor;
        this.geometry = geometry;
        this.sourceExposure = sourceExposure;
        this.sourceNode = sourceNode;
        this.leases = new IdentityHashMap();
    }

    public static final void refresh$visit(NativePageTextAccessibilityOwner owner, IdentityHashMap found, View view) {
        // Value 4 is View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, so such a view and its
        // whole subtree are skipped, not just the view itself.
        if (view.getImportantForAccessibility() != 4) {
            // Progress bars are collected only when the page itself is an
            // OnboardingPageContentView; on other pages they are ignored.
            if ((view instanceof ParagraphView) || (view instanceof NativeMergedRowAccessibilityHost) || ((owner.page instanceof OnboardingPageContentView) && (view instanceof NativeDeterminateLinearProgress))) {
                found.put(view, Boolean.TRUE);
            } else if (view instanceof ReverbGlyphView) {
                CharSequence contentDescription = ((ReverbGlyphView) view).getContentDescription();
                // A glyph counts only when its content description is non-empty; a null or empty
                // description leaves the glyph unbound.
                if (contentDescription != null && contentDescription.length() != 0) {
                    found.put(view, Boolean.TRUE);
                }
            }
            // Descent continues below a matched view too, so a merged row and the paragraphs
            // inside it are both collected.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = viewGroup.getChildAt(i);
                    refresh$visit(owner, found, childAt);
                }
            }
        }
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        // A second close returns at once, so leases are released only once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        IdentityHashMap leases = this.leases;
        Collection values = leases.values();
        // The values are copied and the map emptied before any lease closes, so a failing lease
        // leaves no entries behind.
        Iterable list = CollectionsKt.toList(values);
        leases.clear();
        Throwable failure = null;
        for (AutoCloseable autoCloseable : (Iterable<AutoCloseable>) list) {
            try {
                FileProvider$$ExternalSyntheticOutline0.m$1(autoCloseable);
            } catch (Throwable closeFailure) {
                // The first failure becomes the thrown one and later failures are attached to it
                // as suppressed, so closing is still attempted on every lease.
                if (failure == null) {
                    failure = closeFailure;
                } else {
                    ExceptionsKt.addSuppressed(failure, closeFailure);
                }
            }
        }
        if (failure != null) {
            throw rethrowUnchecked(failure);
        }
    }

    public final boolean exposed(View view) {
        if (!this.closed) {
            // All four checks must hold: the view is attached to a window, it is shown,
            // LibrarySheetButtonKt.isWithin places it in this page, and sourceExposure accepts it.
            // The view checks run first, so sourceExposure is only called for views that pass
            // them.
            if (view.isAttachedToWindow() && view.isShown() && LibrarySheetButtonKt.isWithin(view, this.page) && ((Boolean) this.sourceExposure.invoke(view)).booleanValue()) {
                return true;
            }
        }
        return false;
    }

    public final void refresh() {
        // Refreshing after close is reported through m$1 with a message and returns without
        // touching the tree or the leases.
        if (this.closed) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("A disposed page cannot regain native text ownership");
            return;
        }
        IdentityHashMap found = new IdentityHashMap();
        refresh$visit(this, found, this.page);
        IdentityHashMap leases = this.leases;
        Iterable iterable = leases.keySet();
        ArrayList stale = new ArrayList();
        // Stale views are collected first and removed in a second loop, because removing entries
        // while iterating keySet would break that iteration.
        for (Object obj : iterable) {
            if (!found.containsKey((View) obj)) {
                stale.add(obj);
            }
        }
        Iterator it = stale.iterator();
        while (it.hasNext()) {
            // remove both detaches the lease and yields it for closing. A checked exception from
            // close is rethrown unchecked, which stops the release of the remaining stale leases
            // and skips binding.
            AutoCloseable autoCloseable = (AutoCloseable) leases.remove((View) it.next());
            if (autoCloseable != null) {
                if (autoCloseable instanceof AutoCloseable) {
                    try {
                        autoCloseable.close();
                    } catch (Exception e) {
                        throw rethrowUnchecked(e);
                    }
                } else if (autoCloseable instanceof ExecutorService) {
                    ExecutorService executorService = (ExecutorService) autoCloseable;
                    if (executorService != ForkJoinPool.commonPool()) {
                        boolean isTerminated = executorService.isTerminated();
                        if (!isTerminated) {
                            executorService.shutdown();
                            boolean interrupted = false;
                            while (!isTerminated) {
                                try {
                                    isTerminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                                } catch (InterruptedException e) {
                                    if (!interrupted) {
                                        executorService.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                } else if (autoCloseable instanceof TypedArray) {
                    ((TypedArray) autoCloseable).recycle();
                } else if (autoCloseable instanceof MediaMetadataRetriever) {
                    try {
                        ((MediaMetadataRetriever) autoCloseable).release();
                    } catch (java.io.IOException e) {
                        throw rethrowUnchecked(e);
                    }
                } else {
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$2();
                    return;
                }
            }
        }
        // Every found view, old or new, has its paragraph focus recomputed, because an ancestor
        // may have started or stopped merging since the last refresh. Only views without a lease
        // are bound afterwards.
        for (View view : (Iterable<View>) found.keySet()) {
            if (view instanceof ParagraphView) {
                ParagraphView paragraphView = (ParagraphView) view;
                ViewParent parent = view.getParent();
                View ancestor = parent instanceof View ? (View) parent : null;
                // A paragraph inside a merging row or a focusable ancestor (up to the page) is not focused on its own.
                boolean coveredByAncestor = false;
                // Example: a paragraph inside a merging row within the page gets focusable false.
                // A paragraph whose ancestors, up to and including the page, are neither merging
                // nor screen reader focusable stays focusable. The walk also ends when a parent is
                // not a View.
                while (ancestor != null) {
                    if ((ancestor instanceof NativeMergedRowAccessibilityHost) && ((NativeMergedRowAccessibilityHost) ancestor).getMergesAccessibilityDescendants()) {
                        coveredByAncestor = true;
                        break;
                    }
                    if (ViewCompat.isScreenReaderFocusable(ancestor)) {
                        coveredByAncestor = true;
                        break;
                    }
                    if (ancestor == this.page) {
                        break;
                    }
                    ViewParent nextParent = ancestor.getParent();
                    ancestor = nextParent instanceof View ? (View) nextParent : null;
                }
                paragraphView.setScreenReaderFocusable(!coveredByAncestor);
            }
            if (leases.containsKey(view)) {
                continue;
            }
            if (view instanceof ParagraphView) {
                ParagraphView paragraphView2 = (ParagraphView) view;
                // The second callback captures this owner and the paragraph. The first is built
                // only when sourceNode is non-null and captures sourceNode and the paragraph
                // instead.
                leases.put(view, paragraphView2.bindPlainTextAccessibility(this.cursor, this.geometry, this.sourceNode != null ? (Function0) new DropdownGroupLambda0(this.sourceNode, paragraphView2, (byte) 8) : null, (Function0) new DropdownGroupLambda0(this, paragraphView2, (byte) 9)));
            } else if (view instanceof NativeMergedRowAccessibilityHost) {
                if (this.sourceNode != null) {
                    // With a source function, the row binds source geometry, and its visibility
                    // callback is the id 0 lambda, which answers exposed for this view.
                    leases.put(view, (AutoCloseable) ((NativeMergedRowAccessibilityHost) view).getMergedRowAccessibility().bindSourceGeometry(this.geometry, this.sourceNode, new NativePageTextAccessibilityOwner$$ExternalSyntheticLambda2(this, view, (byte) 0))::invoke);
                } else {
                    // Without a source function, the row binds plain geometry with three nulls;
                    // the id 1 lambda gives the same exposed answer.
                    leases.put(view, (AutoCloseable) ((NativeMergedRowAccessibilityHost) view).getMergedRowAccessibility().bindGeometry(this.geometry, null, null, null, new NativePageTextAccessibilityOwner$$ExternalSyntheticLambda2(this, view, (byte) 1))::invoke);
                }
            } else if (view instanceof ReverbGlyphView) {
                ReverbGlyphView reverbGlyphView = (ReverbGlyphView) view;
                leases.put(view, reverbGlyphView.bindDescriptionAccessibility(this.cursor, this.sourceNode != null ? () -> (garravan.ui.text.view.NativeSourceAccessibilityNode) this.sourceNode.invoke(reverbGlyphView) : null, (Function0) new DropdownGroupLambda0(this, reverbGlyphView, (byte) 10)));
            } else if (view instanceof NativeDeterminateLinearProgress) {
                // Progress views reach this branch only on onboarding pages, because refresh$visit
                // collects them nowhere else.
                NativeLinearProgressView nativeLinearProgressView = (NativeDeterminateLinearProgress) view;
                leases.put(view, (AutoCloseable) nativeLinearProgressView.bindAccessibility(this.geometry, (Function0) new DropdownGroupLambda0(this, nativeLinearProgressView, (byte) 11))::invoke);
            } else {
                // refresh$visit collects only the four types above, so this branch is reached only
                // if the two lists of types disagree. It reports through m$1 and ends the refresh.
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Unexpected page accessibility binding");
                return;
            }
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Casting to T lets Java accept throwing any throwable here. The RuntimeException return
        // type lets callers write throw rethrowUnchecked(...) so their branch visibly ends.
        throw (T) thrown;
    }
}
