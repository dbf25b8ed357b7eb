/*
 * One class that plays three unrelated roles. Each constructor stores a distinct $r8$classId, and
 * that id decides what the three Object fields hold and what close() does. Variant 0 holds the
 * copy and delete labels plus a DropdownGroup for the incidents menu, and actions() builds that
 * menu's entries. Variant 1 is a row cache: a list of rows and an 8-slot entry array, which
 * close() hands to the row-view callback and then empties. Variant 2 wires accessibility for the
 * about screen. It walks the view tree, binds paragraphs, and installs delegates on the repository
 * row and the identity mark, collecting every binding so close() can undo them.
 */
package garravan.ui.reverb;

import app.garravan.reverb.nativeui.QuickTileRowCache;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import garravan.ui.common.SlotHolder4;

import app.garravan.reverb.RenameUiCallbackGate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.common.DropdownGroup;
import garravan.ui.components.NativeSheetDragHandle;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class ReverbIncidentMenuHost implements AutoCloseable {
    // Selects which of the merged variants this instance is and how the fields are used.
    public final byte $r8$classId;
    /**
     * Variant 0: the copy label String. Variant 1: the row factory lambda. Variant 2: the
     * PlainTextAccessibilityWindowScope shared by all bindings.
     */
    public final Object copyText;
    /**
     * Variant 0: the delete label String. Variant 1: the QuickTileRowCache.Entry[8] array. Variant
     * 2: the ArrayList of closeables that close() releases.
     */
    public final Serializable deleteText;
    /**
     * Variant 0: the DropdownGroup. Variant 1: the ArrayList of row entries. Variant 2: the
     * SlotHolder4 passed to every text binding.
     */
    public final Object host;

    public final void close() {
        try {
            switch (this.$r8$classId) {
                case 0:
                    ((DropdownGroup) this.host).close();
                    return;
                case 1:
                    // Closes every cached row (each an AutoCloseable) before clearing. The array
                    // is then filled with null so no entry stays reachable from it.
                    ArrayList rows = (ArrayList) this.host;
                    int size = rows.size();
                    for (int i = 0; i < size; i++) {
                        QuickTileRowCache.Entry entry = (QuickTileRowCache.Entry) rows.get(i);
                        ((AutoCloseable) entry.row).close();
                    }
                    rows.clear();
                    QuickTileRowCache.Entry[] entries = (QuickTileRowCache.Entry[]) this.deleteText;
                    ArraysKt.fill(entries, (Object) null, 0, entries.length);
                    return;
                default:
                    // Variant 2 releases the bindings gathered by the constructor and
                    // _init_$visit, in the order they were added.
                    ArrayList closeables = (ArrayList) this.deleteText;
                    int count = closeables.size();
                    for (int index = 0; index < count; index++) {
                        AutoCloseable closeable = (AutoCloseable) closeables.get(index);
                        if (closeable instanceof AutoCloseable) {
                            closeable.close();
                        } else if (closeable instanceof ExecutorService) {
                            ExecutorService service = (ExecutorService) closeable;
                            // The shared common pool is skipped rather than shut down.
                            if (service != ForkJoinPool.commonPool()) {
                                boolean terminated = service.isTerminated();
                                if (!terminated) {
                                    service.shutdown();
                                    boolean interrupted = false;
                                    while (!terminated) {
                                        try {
                                            // Waits in one-day slices until the service ends. The
                                            // first interrupt escalates to shutdownNow, and the
                                            // interrupt flag is restored after the wait.
                                            terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                                        } catch (InterruptedException e) {
                                            if (!interrupted) {
                                                service.shutdownNow();
                                                interrupted = true;
                                            }
                                        }
                                    }
                                    if (interrupted) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            } else {
                                continue;
                            }
                        } else if (closeable instanceof TypedArray) {
                            ((TypedArray) closeable).recycle();
                        } else if (closeable instanceof MediaMetadataRetriever) {
                            ((MediaMetadataRetriever) closeable).release();
                        } else {
                            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$2();
                            return;
                        }
                    }
                    // Emptying the list once every item is closed means a second close() finds
                    // nothing to release.
                    closeables.clear();
                    return;
            }
        } catch (Throwable thrown) {
            // rethrow$ throws the caught throwable unchanged, checked or not, so callers see the
            // original exception rather than a wrapper.
            throw rethrow$(thrown);
        }
    }

    public ReverbIncidentMenuHost(ReverbTheme theme, MonotonicFrameClock clock, CoroutineScope scope, String copyText, String deleteText) {
        // Variant 0 keeps the two menu labels and builds a DropdownGroup of kind INCIDENTS on the
        // given clock and scope.
        this.$r8$classId = 0;
        this.copyText = copyText;
        this.deleteText = deleteText;
        this.host = new DropdownGroup(theme, ReverbActionMenuKind.INCIDENTS, clock, scope);
    }

    public ReverbIncidentMenuHost(kotlin.jvm.functions.Function1 copyText) {
        this.$r8$classId = 1;
        this.copyText = copyText;
        // The entry array and the row list both start with room for 8.
        this.deleteText = new QuickTileRowCache.Entry[8];
        this.host = new ArrayList(8);
    }

    public ReverbIncidentMenuHost(View root, ReverbAboutContentView contentView, View content, View repositoryTitle, View repositoryLabel, AboutColumn column, NativeSheetDragHandle dragHandle) {
        this.$r8$classId = 2;
        // The window scope, the bindings list and the SlotHolder4 are set before _init_$visit
        // runs, because the visit reads all three back through this instance.
        this.copyText = new PlainTextAccessibilityWindowScope(root);
        this.deleteText = new ArrayList();
        this.host = new SlotHolder4(root, new AboutContentAccessibilityOwner$$ExternalSyntheticLambda0(repositoryTitle, repositoryLabel, (byte) 0));
        // Walks the whole column, starting at the column itself, and binds every ParagraphView
        // found below it.
        _init_$visit(column, this, root, column);
        AboutRepositoryRow repositoryRow = (AboutRepositoryRow) column.getRepository().mark;
        AboutContentAccessibilityOwner$$ExternalSyntheticLambda1 repositoryVisibility = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda1(column, root, (byte) 0);
        AccessibilityManager systemService = repositoryRow.getContext().getSystemService(AccessibilityManager.class);
        // The repository row gets a delegate that combines its visibility check, the shared
        // SlotHolder4 and the system AccessibilityManager.
        repositoryRow.setAccessibilityDelegate(new AboutRepositoryAccessibilityDelegate(repositoryRow, repositoryVisibility, (SlotHolder4) this.host, systemService));
        ((ArrayList) this.deleteText).add(new ReverbAboutContentViewKtExternalSyntheticLambda1(repositoryRow, (byte) 1));
        ReverbIdentityMarkView identityMark = (ReverbIdentityMarkView) column.getHeader().mark;
        AboutContentAccessibilityOwner$$ExternalSyntheticLambda1 headerVisibility = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda1(column, root, (byte) 1);
        // The identity mark's description delegate reads through the same window scope as the
        // paragraphs and is gated on the header's visibility.
        AboutDescriptionAccessibilityDelegate descriptionDelegate = new AboutDescriptionAccessibilityDelegate(new RenameUiCallbackGate(identityMark, (PlainTextAccessibilityWindowScope) this.copyText, (kotlin.jvm.functions.Function0) new IncidentsHeader$$ExternalSyntheticLambda1(identityMark, (byte) 4), headerVisibility, true), headerVisibility, identityMark);
        identityMark.setAccessibilityDelegate(descriptionDelegate);
        ((ArrayList) this.deleteText).add(new ReverbAboutContentViewKtExternalSyntheticLambda1(identityMark, (byte) 0));
        // Both source-node lambdas read _init_$sourceNode over the same root, so the drag handle
        // and its mark share a single source.
        dragHandle.setSourceNode(() -> _init_$sourceNode(root, dragHandle));
        dragHandle.getMark().setSourceNode(() -> _init_$sourceNode(root, dragHandle.getMark()));
    }

    // True when every view from target up to ancestor is visible and target is attached.
    public static final boolean _init_$exposed(View ancestor, View target) {
        View current = target;
        // getVisibility() == 0 means VISIBLE. The walk climbs parents and stops at the first
        // hidden view or when the parent is not a View. For example, a visible target inside a
        // GONE parent returns false before reaching the ancestor.
        while (current != null && current.getVisibility() == 0) {
            if (current == ancestor) {
                return target.isAttachedToWindow();
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    // The view's node: present and visible while exposed under root, with its bounds on screen.
    public static final NativeSourceAccessibilityNode _init_$sourceNode(View root, View view) {
        boolean exposed = _init_$exposed(root, view);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        android.graphics.Rect bounds = exposed ? new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()) : new android.graphics.Rect();
        return new NativeSourceAccessibilityNode(exposed, false, exposed, bounds);
    }

    /**
     * A depth-first walk that handles each view before its children. A ParagraphView that is also
     * a ViewGroup gets both the paragraph binding and the descent into its children.
     */
    public static final void _init_$visit(AboutColumn column, ReverbIncidentMenuHost menuHost, View root, View view) {
        ArrayList bindings = (ArrayList) menuHost.deleteText;
        if (view instanceof ParagraphView) {
            ParagraphView paragraphView = (ParagraphView) view;
            AboutRepositoryRow repositoryRow = (AboutRepositoryRow) column.getRepository().mark;
            // The repository row's title and label are left out of screen-reader focus, presumably
            // because the row delegate set up in the constructor speaks for them; every other
            // paragraph stays focusable.
            paragraphView.setScreenReaderFocusable(view != repositoryRow.getTitle() && view != repositoryRow.getLabel());
            // The returned binding is added to the list so close() releases it. Its visibility
            // check is tied to this view and the root.
            bindings.add(paragraphView.bindPlainTextAccessibility((PlainTextAccessibilityWindowScope) menuHost.copyText, (SlotHolder4) menuHost.host, null, new AboutContentAccessibilityOwner$$ExternalSyntheticLambda4(view, root, (byte) 0)));
            AboutContentAccessibilityOwner$$ExternalSyntheticLambda4 visibility = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda4(view, root, (byte) 1);
            AboutRepositoryRow repositoryRow1 = (AboutRepositoryRow) column.getRepository().mark;
            boolean focusable = view != repositoryRow1.getTitle() && view != repositoryRow1.getLabel();
            AboutVisibilityAccessibilityDelegate visibilityDelegate = new AboutVisibilityAccessibilityDelegate(visibility, view, focusable);
            view.setAccessibilityDelegate(visibilityDelegate);
            // A second closeable per paragraph, which close() also runs.
            bindings.add(new ReverbAboutContentViewKtExternalSyntheticLambda1(view, (byte) 2));
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = viewGroup.getChildAt(i);
                _init_$visit(column, menuHost, root, childAt);
            }
        }
    }

    /**
     * Copy always comes first, and Delete is added only when request.canDelete is true. Both
     * labels are cast to String, so only variant 0 can call this without a ClassCastException.
     */
    public List<ReverbMenuAction> actions(IncidentCardMenuRequest request) {
        List<ReverbMenuAction> builder = CollectionsKt.createListBuilder();
        builder.add(new ReverbMenuAction((String) this.copyText, ReverbIcon.Copy, false, true, request.getCopy()));
        if (request.getCanDelete()) {
            builder.add(new ReverbMenuAction((String) this.deleteText, ReverbIcon.Delete, true, true, request.getDelete()));
        }
        return CollectionsKt.build(builder);
    }

    /**
     * T is inferred as an unchecked exception at the call site, so a checked throwable passes
     * through without being declared. The cast is erased at runtime, so the original object is
     * thrown as is.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
