/*
 * Wires plain-text accessibility for the About content and undoes it on close. The constructor
 * first creates a shared window scope and a geometry, because the tree walk and every delegate
 * below read them. Next it walks the whole column, binding each ParagraphView. Then it installs
 * custom delegates on the repository row, the brand mark, the close glyph and the close visual.
 * Each step appends an AutoCloseable to leases, and close() releases them in the order they were
 * added.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.NativeOnboardingScreenViewLambda29;
import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class AboutContentAccessibilityOwner implements AutoCloseable {
    public final @NonNull PlainTextAccessibilityWindowScope window;
    /**
     * Raw list of AutoCloseable objects in the order they were registered; close() casts each
     * entry back.
     */
    public final @NonNull ArrayList leases;
    public final @NonNull NativePlainTextViewGeometry geometry;

    public AboutContentAccessibilityOwner(@NonNull AboutWindowRoot root, @NonNull ReverbAboutContentView content, @NonNull View container, @NonNull View oneShot, @NonNull View drawing, @NonNull AboutColumn column) {
        var anyRoot = root;
        window = new PlainTextAccessibilityWindowScope(anyRoot);
        leases = new ArrayList();
        // The geometry uses the root as its coordinate space and the Lambda0 clip policy, which
        // clips the oneShot and drawing views to their own bounds.
        geometry = new NativePlainTextViewGeometry(
            anyRoot,
            new AboutContentAccessibilityOwner$$ExternalSyntheticLambda0(oneShot, drawing),
            null,
            null
        );
        // The walk starts at the column itself. The column is passed twice: once as the source of
        // the repository row, once as the first node to visit. It must run after window and
        // geometry are assigned, since it reads both through the owner.
        AboutContentAccessibilityOwner._init_$visit(column, this, root, column);

        // The row is handled separately from the paragraph walk; its delegate gets the row
        // exposure check, the shared geometry and the system AccessibilityManager.
        AboutRepositoryRow row = column.getRepository().row;
        var rowExposed = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda1(column, root);
        var rowManager = row.getContext().getSystemService(AccessibilityManager.class);
        row.setAccessibilityDelegate(
            new AboutRepositoryAccessibilityDelegate(row, rowExposed, geometry, rowManager)
        );
        leases.add(new ClearRowDelegate(row));

        AboutBrandHeader header = column.getHeader();
        View mark = header.mark;
        var markExposed = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda2(column, root);
        // The snapshot reads the mark's content description at the time it is taken, so later
        // description changes are picked up without rebinding.
        var markAccessibility = new PlainTextAccessibility(
            mark,
            window,
            () -> new PlainTextAccessibilitySnapshot(String.valueOf(mark.getContentDescription()), () -> null, () -> null),
            markExposed,
            true
        );
        mark.setAccessibilityDelegate(
            new AboutDescriptionAccessibilityDelegate(markAccessibility, markExposed, mark, true)
        );
        leases.add(new ClearViewDelegate(mark));

        AboutCloseButton close = header.close;
        // The glyph follows the same pattern as the mark, but its description delegate is created
        // with false instead of true.
        View glyph = close.getVisual().getGlyph();
        var glyphExposed = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda3(column, root);
        var glyphAccessibility = new PlainTextAccessibility(
            glyph,
            window,
            () -> new PlainTextAccessibilitySnapshot(String.valueOf(glyph.getContentDescription()), () -> null, () -> null),
            glyphExposed,
            true
        );
        glyph.setAccessibilityDelegate(
            new AboutDescriptionAccessibilityDelegate(glyphAccessibility, glyphExposed, glyph, false)
        );
        leases.add(new ClearViewDelegate(glyph));

        var visualExposed = new AboutContentAccessibilityOwner$$ExternalSyntheticLambda4(column, root);
        AboutCloseVisual visual = close.getVisual();
        Context context = visual.getContext();
        // The role view is both registered as the visual's semantic role and added as its child
        // before the visual's delegate is installed. That delegate receives the same role
        // instance.
        var role = new AboutCloseRoleView(close, visual, geometry, visualExposed, context);
        visual.setSemanticRole(role);
        visual.addView(role);
        var visualManager = visual.getContext().getSystemService(AccessibilityManager.class);
        visual.setAccessibilityDelegate(
            new AboutCloseAccessibilityDelegate(visual, role, close, geometry, visualExposed, visualManager)
        );
        // One lease covers both the visual and its role view.
        leases.add(new ClearCloseVisualDelegate(visual, role));
    }

    // A view counts as exposed while it and every ancestor up to the root are visible and it is attached.
    public static final boolean _init_$exposed(View view, AboutWindowRoot root) {
        // Trace: a VISIBLE glyph under a VISIBLE visual under the root returns the glyph's
        // attachment state. An INVISIBLE ancestor, or a non-View parent reached before the root,
        // ends the loop and yields false.
        var anchor = view;
        while (anchor != null && anchor.getVisibility() == View.VISIBLE) {
            if (anchor == root) {
                return view.isAttachedToWindow();
            } else {
                var parent = anchor.getParent();
                if (parent instanceof View) {
                    anchor = (View) parent;
                } else {
                    anchor = null;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first and recursive: a ParagraphView that is also a ViewGroup is bound and then has
     * its children visited too. Every bound paragraph adds two leases, one for the plain-text
     * binding and one for its delegate.
     */
    public static final void _init_$visit(AboutColumn column, AboutContentAccessibilityOwner owner, AboutWindowRoot root, View view) {
        if (view instanceof ParagraphView) {
            var paragraph = (ParagraphView) view;
            // The repository row's title and label stay in the tree but are not focusable on their
            // own; every other paragraph becomes a screen-reader stop.
            paragraph.setScreenReaderFocusable(view != column.getRepository().row.getTitle$app() && view != column.getRepository().row.getLabel$app());
            owner.leases.add(
                paragraph.bindPlainTextAccessibility(
                    owner.window,
                    owner.geometry,
                    null,
                    () -> AboutContentAccessibilityOwner._init_$exposed(view, root)
                )
            );
            var visible = new NativeOnboardingScreenViewLambda29(view, root, (byte) 1);
            view.setAccessibilityDelegate(
                new AboutVisibilityAccessibilityDelegate(
                    (kotlin.jvm.functions.Function0) visible,
                    view,
                    view != column.getRepository().row.getTitle$app() && view != column.getRepository().row.getLabel$app()
                )
            );
            owner.leases.add(new ClearViewDelegateAlt(view));
        }
        if (view instanceof ViewGroup) {
            var group = (ViewGroup) view;
            for (var index = 0; index < group.getChildCount(); index++) {
                var child = group.getChildAt(index);
                AboutContentAccessibilityOwner._init_$visit(column, owner, root, child);
            }
        }
    }

    @Override public final void close() {
        // Leases close in insertion order and the list is emptied only if all succeed, so a second
        // call after success does nothing. If one lease throws, the later ones stay unclosed and
        // the list keeps every entry.
        try {
            for (var lease : leases) {
                ((AutoCloseable) lease).close();
            }
            leases.clear();
        } catch (Throwable thrown) {
            throw AboutContentAccessibilityOwner.rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any throwable, checked ones included, leaves
        // as-is; the RuntimeException return type only lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
