/*
 * Binds the settings screen's views to window accessibility and releases those bindings together.
 * The constructor binds the top bar's title, navigation and done controls to the window's
 * plain-text leaves, using one geometry repo for all three, and bundles their closeables into
 * topBar. The section owner, section list, list scroll and progress map sit in mutable fields, and
 * close() releases them in order: top bar, sections, list scroll, then each progress value.
 * close() runs once; it tries every release even after a failure, then rethrows the first failure
 * with the later ones attached as suppressed.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.NativeEmojiFontsLambda1;
import android.view.View;
import android.view.ViewGroup;

import garravan.ui.common.SlotHolder4;

import app.garravan.reverb.OnboardingPointerGeometry;

import java.util.IdentityHashMap;
import java.util.Iterator;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function1;

import garravan.ui.components.NativeDeterminateLinearProgress;
import garravan.ui.reverb.settings.ReverbAudioChoices;
import garravan.ui.reverb.settings.ReverbSettingsSectionListView;
import garravan.ui.scroll.NativeSourceRecyclerView;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.NativeTextSemanticsClipPolicy;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class NativeSettingsAccessibilityBinding implements AutoCloseable {
    public final NativeSettingsScreenContent content;
    public final OnboardingPointerGeometry window;
    public final Function1<View, NativeSourceAccessibilityNode> sourceNode;
    public final ReverbAudioChoices scrollEvents;
    public final Function1 admitChildren;
    public final NativeTextSemanticsClipPolicy clips;
    public final NativeSettingsAccessibilityNodeFunction availableNode;
    public final NativeEmojiFontsLambda1 topBar;
    /**
     * Keyed by view identity, so views that compare equal still get separate entries. close()
     * closes every value and then clears the map.
     */
    public final IdentityHashMap progress = new IdentityHashMap();
    public NativePageTextAccessibilityOwner sections;
    public ReverbSettingsSectionListView sectionView;
    public NativeLibraryRecyclerAccessibility listScroll;
    public NativeSourceRecyclerView listViewport;
    /**
     * Set at the start of close() so that any later call returns at once.
     */
    public boolean closed;

    public NativeSettingsAccessibilityBinding(NativeSettingsScreenContent content,
                                              OnboardingPointerGeometry window, Function1 sourceNode,
                                              ReverbAudioChoices scrollEvents, Function1 admitChildren) {
        this.content = content;
        this.window = window;
        this.sourceNode = sourceNode;
        this.scrollEvents = scrollEvents;
        this.admitChildren = admitChildren;
        this.clips = content::sourceClip;
        // Mode 0: nodes come from sourceNode only while the screen allows input; otherwise the
        // function returns an empty node.
        this.availableNode = new NativeSettingsAccessibilityNodeFunction(this, (byte) 0);
        ReverbSettingsTopBarView topBarView = content.getTopBar();
        // Mode 1 decides per view through admitsSurfaceInput, and all three top bar bindings share
        // it.
        NativeSettingsAccessibilityNodeFunction topBarNode = new NativeSettingsAccessibilityNodeFunction(this, (byte) 1);
        PlainTextAccessibilityWindowScope androidLeaves = (PlainTextAccessibilityWindowScope) window.androidLeaves;
        // The top bar bindings below share this single geometry repo.
        SlotHolder4 repo = window.geometry(
                new NativeWindowTextAccessibilityOwner$$ExternalSyntheticLambda2(content, this.clips, window, (byte) 1));
        // The source lambda reads the top bar node of the title; the ready lambda is true while
        // that node is present.
        AutoCloseable titleBinding = topBarView.getTitle().bindPlainTextAccessibility(
                androidLeaves, repo,
                () -> (NativeSourceAccessibilityNode) topBarNode.invoke(topBarView.getTitle()),
                () -> ((NativeSourceAccessibilityNode) topBarNode.invoke(topBarView.getTitle())).present);
        AutoCloseable navigationBinding = topBarView.getNavigation().bindAccessibility(androidLeaves, repo, topBarNode);
        AutoCloseable doneBinding = topBarView.getDone().bindAccessibility(androidLeaves, repo, topBarNode);
        // Closes the done, navigation and title bindings together.
        this.topBar = new NativeEmojiFontsLambda1(
                (NativeEmojiFontsLambda1) doneBinding,
                (NativeEmojiFontsLambda1) navigationBinding, titleBinding, (byte) 4);
    }

    /**
     * Walks the view tree depth first. A progress view that is also a ViewGroup is recorded and
     * its children are still visited. Recording the same view twice just overwrites its entry.
     */
    public static final void refresh$visit(IdentityHashMap bindings, View view) {
        if (view instanceof NativeDeterminateLinearProgress) {
            bindings.put(view, true);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int index = 0; index < childCount; index++) {
                View child = group.getChildAt(index);
                refresh$visit(bindings, child);
            }
        }
    }

    @Override // java.lang.AutoCloseable
    public void close() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Holds the first failure only; every later resource still gets a close attempt.
        Throwable failure = null;
        try {
            this.topBar.close();
        } catch (Throwable topBarFailure) {
            failure = topBarFailure;
        }
        try {
            NativePageTextAccessibilityOwner nativePageTextAccessibilityOwner = this.sections;
            if (nativePageTextAccessibilityOwner != null) {
                nativePageTextAccessibilityOwner.close();
            }
        } catch (Throwable sectionsFailure) {
            if (failure == null) {
                failure = sectionsFailure;
            } else if (failure != sectionsFailure) {
                ExceptionsKt.addSuppressed(failure, sectionsFailure);
            }
        }
        // The references are cleared even when close threw, so the binding keeps nothing that has
        // already been released.
        this.sections = null;
        this.sectionView = null;
        try {
            NativeLibraryRecyclerAccessibility nativeLibraryRecyclerAccessibility = this.listScroll;
            if (nativeLibraryRecyclerAccessibility != null) {
                nativeLibraryRecyclerAccessibility.close();
            }
        } catch (Throwable listFailure) {
            if (failure == null) {
                failure = listFailure;
            } else if (failure != listFailure) {
                ExceptionsKt.addSuppressed(failure, listFailure);
            }
        }
        this.listScroll = null;
        this.listViewport = null;
        // Values come out in IdentityHashMap iteration order, which is unspecified, so progress
        // bindings close in no fixed order.
        Iterable<AutoCloseable> values = this.progress.values();
        Iterator<AutoCloseable> it = values.iterator();
        while (it.hasNext()) {
            AutoCloseable autoCloseable = it.next();
            try {
                autoCloseable.close();
            } catch (Throwable progressFailure) {
                if (failure == null) {
                    failure = progressFailure;
                } else if (failure != progressFailure) {
                    ExceptionsKt.addSuppressed(failure, progressFailure);
                }
            }
        }
        // The map is cleared only after every value has had a close attempt.
        this.progress.clear();
        if (failure != null) {
            // rethrowUnchecked never returns; the throw keyword just marks this path as the end of
            // the method.
            throw rethrowUnchecked(failure);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable failure) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged,
        // checked or not.
        throw (T) failure;
    }
}
